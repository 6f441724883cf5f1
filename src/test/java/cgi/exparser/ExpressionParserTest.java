/*
 * Builds an integer arithmetic parser and checks that operators of equal priority group from left
 * to right, and that toString adds parentheses only where they are needed. It also checks that a
 * parse stored under a key is reused for any text given with that key. Parser error messages are
 * checked for the reporting class, the reason, the position and the expression text.
 */
package cgi.exparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.ParserException;
import cgi.exparser.lang.operators.BinaryOperator;
import cgi.exparser.lang.variables.NamedVariable;

import java.util.Map;
import java.util.function.IntBinaryOperator;

import org.junit.jupiter.api.Test;

class ExpressionParserTest {
    static final Map<String, Integer> VALUES = Map.of("a", 10, "b", 3, "c", 2);

    final ExpressionParser<Map<String, Integer>> parser;

    /**
     * Integer arithmetic: + and - of priority 5, * and / of priority 6; variables a, b and c are
     * read from the map given as context.
     */
    ExpressionParserTest() {
        // Both caches are switched on; parsesAreCachedByKey depends on the cacheable expressions.
        ParserContext<Map<String, Integer>> context = new ParserContextBuilder<Map<String, Integer>>()
                .setCacheableExpressions(true).setUseEvaluatableCache(true).build();
        context.registerOperator("+", operator(5, (x, y) -> x + y));
        context.registerOperator("-", operator(5, (x, y) -> x - y));
        context.registerOperator("*", operator(6, (x, y) -> x * y));
        context.registerOperator("/", operator(6, (x, y) -> x / y));
        // Each variable looks up its own name in the map passed to evaluate, so VALUES supplies
        // a=10, b=3, c=2.
        for (String name : VALUES.keySet()) {
            context.registerVariable(name, new NamedVariable<>() {
                @Override
                public Object evaluate(Map<String, Integer> values) {
                    return values.get(getName());
                }
            });
        }
        parser = context.getParser();
    }

    static BinaryOperator<Map<String, Integer>> operator(int priority, IntBinaryOperator function) {
        return new BinaryOperator<>() {
            @Override
            public Object compute(Map<String, Integer> values, Evaluatable<Map<String, Integer>> argument1,
                    Evaluatable<Map<String, Integer>> argument2) {
                // Both operands are evaluated against the same context, cast to Integer and
                // combined as ints, so / truncates.
                return function.applyAsInt((Integer) argument1.evaluate(values), (Integer) argument2.evaluate(values));
            }

            @Override
            public int getPriority() {
                return priority;
            }
        };
    }

    @Test
    void equalPrioritiesGroupLeftToRight() {
        String[] formulas = {"10-3-2", "a-b-c", "a - b + c", "100/10/2", "8/2*4", "2-3*4-5", "a*b-c*a/b+c", "a-(b-c)"};
        // Worked values: 10-3-2 is (10-3)-2=5, not 10-(3-2)=9; 8/2*4 is (8/2)*4=16; 2-3*4-5 is
        // 2-12-5=-15; a*b-c*a/b+c is 30-(20/3)+2=30-6+2=26.
        int[] values = {5, 5, 9, 5, 16, -15, 26, 9};
        for (int i = 0; i < formulas.length; i++) {
            assertEquals(values[i], parser.parse(formulas[i]).evaluate(VALUES), formulas[i]);
        }
        // Parentheses stay only where dropping them would change the grouping: a right operand of
        // equal priority, or a lower-priority operand under * or /.
        assertEquals("a - (b - c)", parser.parse("a-(b-c)").toString());
        assertEquals("a - b - c", parser.parse("(a-b)-c").toString());
        assertEquals("(a - b) * c", parser.parse("(a-b)*c").toString());
        assertEquals("a / (b * c) - a * b", parser.parse("a/(b*c)-a*b").toString());
    }

    @Test
    void parsesAreCachedByKey() {
        // The text "a+b" is stored under "key", so the parse of "c" with the same key returns that
        // cached expression and gives 13, not 2.
        assertEquals(13, parser.parse("a+b", "key").evaluate(VALUES));
        assertEquals(13, parser.parse("c", "key").evaluate(VALUES));
        // Without a key, "c" is parsed as written and adds a second cache entry beside the keyed
        // one.
        assertEquals(2, parser.parse("c").evaluate(VALUES));
        assertEquals(2, parser.getCache().size());
    }

    @Test
    void errorsNameTheShortClassOnce() {
        // The message holds the short class name of the reporter, the reason, and the position:
        // index 2 points at the second number in "1 2", and index 4 is the end of "(a+b".
        assertEquals("ExpressionParser: Invalid token. End of expression expected. at 2: 1 2",
                assertThrows(ParserException.class, () -> parser.parse("1 2")).getMessage());
        assertEquals("ExpressionParser: Invalid token. End of group expected. at 4: (a+b",
                assertThrows(ParserException.class, () -> parser.parse("(a+b")).getMessage());
        // A ParserException made here names this test class and fills each {} with the next
        // argument in order.
        assertEquals("ExpressionParserTest: 1 is not 2", new ParserException("{} is not {}", 1, 2).getMessage());
    }
}

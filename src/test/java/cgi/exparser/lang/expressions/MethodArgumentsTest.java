/*
 * Checks that a registered method receives its arguments unevaluated and that each argument is
 * evaluated at most once per call, however often the method reads it. Variables record every
 * evaluation in the log list passed as context, so the log shows which arguments were read and how
 * many times.
 */
package cgi.exparser.lang.expressions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cgi.exparser.ExpressionParser;
import cgi.exparser.ParserContext;
import cgi.exparser.ParserContextBuilder;
import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.methods.NamedMethod;
import cgi.exparser.lang.variables.NamedVariable;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MethodArgumentsTest {

    /**
     * twice(x, y) reads x twice, once through evaluate and once through its recalculatable, and
     * never reads y. Variables log their name in the context list and give its new size.
     */
    @Test
    void argumentsAreEvaluatedLazilyAtMostOncePerCall() {
        ParserContext<List<String>> context = new ParserContextBuilder<List<String>>().build();
        context.registerMethod("twice", new NamedMethod<>() {
            @Override
            public Object execute(List<String> log, MethodArguments<List<String>> arguments) {
                // Both reads of argument 0 must give the same number, so x is evaluated once and
                // its value is reused.
                return (Integer) arguments.evaluate(0, log) + (Integer) arguments.getRecalculatable(0).evaluate(log);
            }
        });
        for (String name : new String[] {"x", "y"}) {
            context.registerVariable(name, new NamedVariable<>() {
                @Override
                public Object evaluate(List<String> log) {
                    log.add(getName());
                    return log.size();
                }
            });
        }
        ExpressionParser<List<String>> parser = context.getParser();
        Evaluatable<List<String>> call = parser.parse("twice(x, y)");
        List<String> log = new ArrayList<>();
        // First call: x logs once, making the size 1, so the sum is 1+1=2; second call: the size
        // becomes 2, giving 2+2=4.
        assertEquals(2, call.evaluate(log));
        assertEquals(4, call.evaluate(log));
        // Two entries of "x" and none of "y" show one evaluation of x per call and none of the
        // unread y.
        assertEquals(List.of("x", "x"), log);
        assertEquals("twice(x, y)", call.toString());
    }
}

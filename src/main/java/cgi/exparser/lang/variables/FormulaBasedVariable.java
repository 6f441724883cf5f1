/*
 * Named variable that stores formula text and a parser, and parses the formula only on the first
 * evaluate or getEvaluatable call. The parsed evaluatable is kept and its result cached until
 * recalculate. getEvaluatable offers the parser context either the parsed evaluatable, when it
 * already recalculates, or this variable.
 */
package cgi.exparser.lang.variables;

import cgi.exparser.ParserContext;
import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.HasEvaluatable;
import cgi.exparser.lang.Recalculatable;
import cgi.exparser.lang.parsers.EvaluatableParser;
import cgi.exparser.util.StringProgressor;

/**
 * Similar to {@link CalculatedVariable}, but the evaluatable is stored as formula and a EvaluatableParser.
 * The evaluatable will be created only when used in calculation
 */
public class FormulaBasedVariable<C> extends NamedVariable<C> implements Recalculatable<C>, HasEvaluatable<C> {

    /**
     * The same sentinel object as in CalculatedVariable, distinct from null so a null result is
     * cached too.
     */
    private static final Object NOT_A_VALUE = CalculatedVariable.class;

    private String formula;
    private EvaluatableParser<C> evaluatableParser;
    private Evaluatable<C> evaluatable;
    private Object value = NOT_A_VALUE;

    public FormulaBasedVariable(String name, String formula, EvaluatableParser<C> evaluatableParser) {
        setName(name);
        this.formula = formula;
        this.evaluatableParser = evaluatableParser;
    }

    @Override
    public void recalculate() {
        value = NOT_A_VALUE;
    }

    @Override
    public Object evaluate(C executionContext) {
        // Parsing, when still needed, happens here with no execution context; only the evaluation
        // uses it.
        if (value == NOT_A_VALUE) {
            value = getEvaluatableInternal().evaluate(executionContext);
        }

        return value;
    }

    @Override
    public Evaluatable<C> getEvaluatable(ParserContext<C> parserContext) {
        Evaluatable<C> evaluatable = getEvaluatableInternal();

        if (evaluatable instanceof Recalculatable) {
            return parserContext.reuse(evaluatable);
        }

        return parserContext.reuse(this);
    }

    private Evaluatable<C> getEvaluatableInternal() {
        if (evaluatable == null) {
            // If parse throws, the formula and the parser stay set, so the next call tries again;
            // after a successful parse both are dropped and the formula is never parsed again.
            evaluatable = evaluatableParser.parse(new StringProgressor(formula));
            formula = null;
            evaluatableParser = null;
        }

        return evaluatable;
    }
}

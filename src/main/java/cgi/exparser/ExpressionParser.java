package cgi.exparser;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.ParserException;
import cgi.exparser.lang.Recalculatable;
import cgi.exparser.lang.parsers.EvaluatableParser;
import cgi.exparser.lang.variables.CalculatedVariable;
import cgi.exparser.lang.variables.FormulaBasedVariable;
import cgi.exparser.util.EvaluatableCache;
import cgi.exparser.util.StringProgressor;

/**
 * Front end that parses formulas with one root parser and evaluates the result against a
 * caller-supplied context of type C.
 */
public class ExpressionParser<C> {

    private final EvaluatableCache<C> cache;
    private final EvaluatableParser<C> rootParser;
    private final ParserContext<C> parserContext;

    public ExpressionParser(EvaluatableParser<C> rootParser, EvaluatableCache<C> cache, ParserContext<C> parserContext) {
        super();
        this.cache = cache;
        this.rootParser = rootParser;
        this.parserContext = parserContext;
    }

    public Object execute(C executionContext, String formula) {
        return this.execute(executionContext, formula, formula);
    }

    /**
     * Parses on every call; formulaKey is passed to parse but the parse shown does not use it, so
     * the cache is not consulted here.
     */
    public Object execute(C executionContext, String formula, Object formulaKey) {
        return this.parse(formula, formulaKey).evaluate(executionContext);
    }

    public Evaluatable<C> parse(String formula) {
        return this.parse(formula, formula);
    }

    /**
     * Wraps a ParserException with the position reached by the progressor and the full formula,
     * e.g. "Unexpected token at 4: a + * b".
     */
    public Evaluatable<C> parse(String formula, Object formulaKey) {
        Evaluatable<C> evaluatable = null;
        StringProgressor stringProgressor = new StringProgressor(formula);

        try {
            evaluatable = rootParser.parse(stringProgressor);
        } catch (ParserException e) {
            String parsingErrorMessage = String.format("%s at %s: %s", e.getMessage(), stringProgressor.getPosition(),
                    formula);
            // The new exception carries only the message, so the original stack trace is dropped.
            throw new ParserException(parsingErrorMessage);
        }
        return evaluatable;
    }

    public Object execute(C executionContext, Evaluatable<C> evaluatable) {
        return evaluatable.evaluate(executionContext);
    }

    /**
     * The formula is passed with the root parser rather than parsed here, so syntax errors surface
     * later, not at creation.
     */
    public Recalculatable<C> createRecalculatableVariable(String name, String formula) {
        return new FormulaBasedVariable<>(name, formula, rootParser);
    }

    public Recalculatable<C> createRecalculatableVariable(Evaluatable<C> evaluatable) {
        return CalculatedVariable.createFrom(evaluatable);
    }

    public ParserContext<C> getParserContext() {
        return this.parserContext;
    }

    public EvaluatableCache<C> getCache() {
        return this.cache;
    }
}

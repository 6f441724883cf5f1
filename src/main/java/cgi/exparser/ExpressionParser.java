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
     * Parses the formula unless the cache already holds a parse under formulaKey.
     */
    public Object execute(C executionContext, String formula, Object formulaKey) {
        return this.parse(formula, formulaKey).evaluate(executionContext);
    }

    public Evaluatable<C> parse(String formula) {
        return this.parse(formula, formula);
    }

    /**
     * Returns the parse cached under formulaKey, or parses the formula and caches the result.
     * Wraps a ParserException with the position reached by the progressor and the full formula,
     * e.g. "ExpressionParser: Invalid token. End of expression expected. at 2: 1 2".
     */
    public Evaluatable<C> parse(String formula, Object formulaKey) {
        Evaluatable<C> evaluatable = cache.get(formulaKey);
        if (evaluatable != null) {
            return evaluatable;
        }
        StringProgressor stringProgressor = new StringProgressor(formula);

        try {
            evaluatable = rootParser.parse(stringProgressor);
        } catch (ParserException e) {
            // The new exception puts its own class name in front, so the original's is left out.
            String parsingErrorMessage = String.format("%s at %s: %s",
                    e.getMessage().substring(e.getClassShortName().length() + 2), stringProgressor.getPosition(),
                    formula);
            // The new exception carries only the message, so the original stack trace is dropped.
            throw new ParserException(parsingErrorMessage);
        }
        cache.add(formulaKey, evaluatable);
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

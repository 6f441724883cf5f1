/*
 * Parses a complete expression by delegating to the operator-expression parser, then insists that
 * something was recognised and that the whole input was consumed. A result that implements
 * HasEvaluatable is swapped for the evaluatable it hands out for the stored parser context.
 */
package cgi.exparser.lang.parsers.impl;

import cgi.exparser.ParserContext;
import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.HasEvaluatable;
import cgi.exparser.lang.ParserException;
import cgi.exparser.util.StringProgressor;

public class RootExpressionParser<C> extends OperatorExpressionParser<C>{

    /**
     * Passed as is to getEvaluatable, so it is null unless setParserContext was called before
     * parse.
     */
    private ParserContext<C> parserContext;

    /**
     * Main entry. Checks end of expression at the end (not only the main entry!)
     */
    @Override
    public Evaluatable<C> parse(StringProgressor progressor) {
        Evaluatable<C> result = super.parse(progressor);

        if (result == null){
            throw new ParserException("No recognizeable expression found");
        }

        // Without this check, trailing text that the operator parser stopped at would be silently
        // ignored.
        if (!progressor.eol()){
            throw new ParserException("Invalid token. End of expression expected.");
        }

        if (result instanceof HasEvaluatable) {
            final HasEvaluatable<C> hasEval = (HasEvaluatable<C>) result;
            return hasEval.getEvaluatable(parserContext);
        }

        return result;
    }

    public void setParserContext(ParserContext<C> parserContext) {
        this.parserContext = parserContext;
    }
}

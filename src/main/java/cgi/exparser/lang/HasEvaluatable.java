/*
 * Parse-time nodes that can hand back their final evaluatable once a parser context is available.
 */
package cgi.exparser.lang;

import cgi.exparser.ParserContext;

public interface HasEvaluatable <C> {
	Evaluatable <C> getEvaluatable(ParserContext<C> parserContext);
}

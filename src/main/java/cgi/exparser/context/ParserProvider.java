/*
 * For one context type C, hands out the parser for each grammar element (expressions, groups,
 * lists and list items, named expressions and constants) plus the shared parser configuration, so
 * parsers can reach one another through a single provider.
 */
package cgi.exparser.context;

import cgi.exparser.lang.parsers.EvaluatableParser;
import cgi.exparser.lang.parsers.impl.ListItemParser;
import cgi.exparser.lang.parsers.impl.ListParser;

public interface ParserProvider <C> {
	EvaluatableParser<C>	getRootExpressionParser    ();
	EvaluatableParser<C>	getOperandExpressionParser ();
	EvaluatableParser<C>	getGroupParser             ();
	ListParser<C>			getListParser              ();
	ListItemParser<C>		getListItemParser          ();
	EvaluatableParser<C>	getNamedExpressionParser   ();
	EvaluatableParser<C>	getConstantParser          ();
	EvaluatableParser<C>	getStringConstantParser    ();
	EvaluatableParser<C>	getNumericConstantParser   ();
	ParserConfig getParserConfig();
}

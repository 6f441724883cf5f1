/*
 * Parses one list element with the inherited operator-expression parsing, unchanged.
 */
package cgi.exparser.lang.parsers.impl;

public class ListItemParser<C> extends OperatorExpressionParser<C> {
}

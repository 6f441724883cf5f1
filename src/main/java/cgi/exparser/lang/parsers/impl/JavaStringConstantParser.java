/*
 * Reads a quoted string literal in which a backslash makes the next character literal, and wraps
 * the resulting text as a constant.
 */
package cgi.exparser.lang.parsers.impl;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.ParserException;
import cgi.exparser.lang.expressions.ConstantReference;
import cgi.exparser.lang.parsers.EvaluatableParser;
import cgi.exparser.lang.variables.Constant;
import cgi.exparser.util.StringProgressor;

public class JavaStringConstantParser<C> extends StringConstantParser<C> implements EvaluatableParser<C> {

	@Override
	public Evaluatable<C> parse(StringProgressor progressor) {
		char quote = progressor.probe();
		// Either quote kind opens a literal and only the same kind closes it, so 'a"b' keeps the
		// double quote as text.
		if (quote != DOUBLE_QUOTE && quote != SINGLE_QUOTE) {
			return null;
		}
		progressor.move(1);
		StringBuilder stringBuilder = new StringBuilder(20);
		char c;
		while ((c = progressor.progress()) != quote) {
			if (c == StringProgressor.EOL_CHAR) {
				throw new ParserException("Unexpected end of expression");
			} else if (c == '\\') {
				// The escaped character is copied as is: \n yields n, not a newline, and an
				// escaped quote does not end the string.
				stringBuilder.append(progressor.progress());
			} else {
				stringBuilder.append(c);
			}
		}
		return new ConstantReference<>(new Constant<C>(stringBuilder.toString()));
	}

}

/*
 * Reads a quoted string literal in which the quote character is written twice to include it, with
 * no backslash escapes, and wraps the text as a constant.
 */
package cgi.exparser.lang.parsers.impl;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.ParserException;
import cgi.exparser.lang.expressions.ConstantReference;
import cgi.exparser.lang.parsers.EvaluatableParser;
import cgi.exparser.lang.variables.Constant;
import cgi.exparser.util.StringProgressor;

public class PascalStringConstantParser<C> extends StringConstantParser<C> implements EvaluatableParser<C> {

	@Override
	public Evaluatable<C> parse(StringProgressor progressor) {
		char quote = progressor.probe();
		if (quote != DOUBLE_QUOTE && quote != SINGLE_QUOTE) {
			return null;
		}
		progressor.move(1);
		StringBuilder stringBuilder = new StringBuilder(20);
		while (true) {
			char c = progressor.progress();
			// Only the opening quote kind can end the string; for example, 'it''s' yields it's,
			// and a single quote followed by anything else closes the literal.
			if (c == quote) {
				// a doubled quote stands for the quote character itself
				if (!progressor.progressOnMatch(quote)) {
					return new ConstantReference<C>(new Constant<C>(stringBuilder.toString()));
				}
			} else if (c == StringProgressor.EOL_CHAR) {
				throw new ParserException("Unexpected end of expression");
			}
			// Reached both for ordinary characters and for the second quote of a doubled pair,
			// which is appended only once.
			stringBuilder.append(c);
		}
	}

}

/*
 * Parses a bracketed sub-expression. After the configured start character, it reuses the inherited
 * operator-expression parsing for the contents and then requires the end character. It returns
 * null when the start character is absent, and throws on an empty group or a missing end
 * character.
 */
package cgi.exparser.lang.parsers.impl;

import cgi.exparser.context.LangRegistry;
import cgi.exparser.context.ParserProvider;
import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.ParserException;
import cgi.exparser.util.StringProgressor;

public class GroupParser<C> extends OperatorExpressionParser<C> {

	private char startChar;

	private char endChar;

	@Override
	public <T extends ParserProvider<C> & LangRegistry<C>> void init(T context) {
		super.init(context);
		// Both delimiters come from the parser config, so init must run before parse.
		this.startChar = context.getParserConfig().getGroupStartChar();
		this.endChar = context.getParserConfig().getGroupEndChar();
	}

	@Override
	public Evaluatable<C> parse(StringProgressor progressor) {
		if (progressor.progressOnMatch(startChar)) {
			Evaluatable<C> result = super.parse(progressor);
			// An empty group such as "()" reaches here, because the inner parse returns null when
			// no operand follows.
			if (result == null) {
				throw new ParserException("Group expression can't be empty");
			}
			if (!progressor.progressOnMatch(endChar)) {
				throw new ParserException("Invalid token. End of group expected.");
			}
			return result;
		}
		return null;
	}

}

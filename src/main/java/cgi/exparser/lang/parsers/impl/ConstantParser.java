/*
 * Parses a literal by trying the string-constant parser first and falling back to the numeric one,
 * returning null when neither recognizes the input. init must run before parse, because it fetches
 * both delegates from the provider.
 */
package cgi.exparser.lang.parsers.impl;

import cgi.exparser.context.ParserProvider;
import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.parsers.AbstractParser;
import cgi.exparser.lang.parsers.EvaluatableParser;
import cgi.exparser.util.StringProgressor;

public class ConstantParser<C> extends AbstractParser implements EvaluatableParser<C> {
	private EvaluatableParser<C> stringConstantParser;

	private EvaluatableParser<C> numericConstantParser;

	public <T extends ParserProvider<C>> void init(T context) {
		numericConstantParser = context.getNumericConstantParser();
		stringConstantParser = context.getStringConstantParser();
	}

	@Override
	public Evaluatable<C> parse(StringProgressor progressor) {
		// The string parsers shown return null without moving the progressor, so the numeric
		// parser then sees the same first character.
		Evaluatable<C> evaluatable = stringConstantParser.parse(progressor);
		if (evaluatable == null) {
			evaluatable = numericConstantParser.parse(progressor);
		}
		return evaluatable;
	}

}

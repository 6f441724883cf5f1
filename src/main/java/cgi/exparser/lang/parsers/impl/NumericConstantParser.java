/*
 * Parses a number literal that begins with a decimal digit and wraps the resulting Number as a
 * constant; anything else yields null without consuming input.
 */
package cgi.exparser.lang.parsers.impl;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.ParserException;
import cgi.exparser.lang.expressions.ConstantReference;
import cgi.exparser.lang.parsers.AbstractParser;
import cgi.exparser.lang.parsers.EvaluatableParser;
import cgi.exparser.lang.variables.Constant;
import cgi.exparser.util.Converter;
import cgi.exparser.util.StringProgressor;

public class NumericConstantParser<C> extends AbstractParser implements EvaluatableParser<C> {

	@Override
	public Evaluatable<C> parse(StringProgressor progressor) {
		char firstNumberChar = progressor.probe();
		if (firstNumberChar < '0' || '9' < firstNumberChar) {
			return null;
		}
		// The first digit is consumed and handed over as its value, for example '7' - '0' = 7,
		// with the progressor now placed after it.
		progressor.move(1);
		Number result = Converter.parseNumber(firstNumberChar - '0', progressor);
		// Because a digit has already been consumed, a null from the converter is reported as a
		// format error instead of returning null.
		if (result != null) {
			return new ConstantReference<C>(new Constant<C>(result));
		} else {
			throw new ParserException("Invalid number format");
		}
	}

}

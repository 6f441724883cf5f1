/*
 * Parses a single operand: a named expression, a constant or a group, optionally preceded by unary
 * prefix operators and followed by unary suffix operators. The alternatives are tried in that
 * fixed order. When none matches, a prefix operator is extracted and the loop retries, linking the
 * prefixes into a chain. Suffixes wrap the operand first and the prefix chain is applied
 * afterwards, so suffixes bind tighter than prefixes. It returns null when neither an operand nor
 * a prefix starts at the current position.
 */
package cgi.exparser.lang.parsers.impl;

import cgi.exparser.context.LangRegistry;
import cgi.exparser.context.OperatorRegistry;
import cgi.exparser.context.ParserProvider;
import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.expressions.UnaryOperatorExpression;
import cgi.exparser.lang.operators.UnaryPrefixOperator;
import cgi.exparser.lang.operators.UnarySuffixOperator;
import cgi.exparser.lang.parsers.AbstractParser;
import cgi.exparser.lang.parsers.EvaluatableParser;
import cgi.exparser.util.StringProgressor;

public class OperandExpressionParser<C> extends AbstractParser implements EvaluatableParser<C> {

	private OperatorRegistry<UnaryPrefixOperator<C>> unaryPrefixOperatorRegistry;

	private OperatorRegistry<UnarySuffixOperator<C>> unarySuffixOperatorRegistry;

	private EvaluatableParser<C> groupParser;

	private EvaluatableParser<C> namedExpressionParser;

	private EvaluatableParser<C> constantParser;

	public <T extends ParserProvider<C> & LangRegistry<C>> void init(T context) {
		groupParser = context.getGroupParser();
		namedExpressionParser = context.getNamedExpressionParser();
		constantParser = context.getConstantParser();
		unaryPrefixOperatorRegistry = context.getUnaryPrefixOperatorRegistry();
		unarySuffixOperatorRegistry = context.getUnarySuffixOperatorRegistry();
	}

	@Override
	public Evaluatable<C> parse(StringProgressor progressor) {
		Evaluatable<C> result = null;
		UnaryPrefixOperatorRep<C> lastUnaryPrefixOperatorRep = null;
		do {
			if ((result = namedExpressionParser.parse(progressor)) == null) {
				if ((result = constantParser.parse(progressor)) == null) {
					if ((result = groupParser.parse(progressor)) == null) {
						UnaryPrefixOperator<C> unaryPrefixOperator = unaryPrefixOperatorRegistry.extract(progressor);
						if (unaryPrefixOperator == null) {
							// This path is also taken when prefixes were read but no operand
							// follows; the prefixes collected so far are discarded and null is
							// returned.
							return null;
						} else {
							// Each new prefix links back to the previous one, so for prefixes p1
							// p2 before x, the rep for p2 holds the rep for p1.
							lastUnaryPrefixOperatorRep = new UnaryPrefixOperatorRep<C>(unaryPrefixOperator, lastUnaryPrefixOperatorRep);
						}
					}
				}
			}
			// Whitespace is skipped after each operand or prefix, so the next prefix, suffix or
			// binary operator starts on a non-blank character.
			progressor.skipWhiteSpace();
		} while (result == null);
		// now lets check if we can extract some unary suffix operators
		UnarySuffixOperator<C> unarySuffixOperator;
		// Each suffix wraps the current result, so x followed by suffixes s1 s2 becomes s2(s1(x)).
		while ((unarySuffixOperator = unarySuffixOperatorRegistry.extract(progressor)) != null) {
			result = new UnaryOperatorExpression<C>(unarySuffixOperator, result);
			progressor.skipWhiteSpace();
		}
		if (lastUnaryPrefixOperatorRep != null) {
			return lastUnaryPrefixOperatorRep.applyOperator(result);
		}
		return result;
	}

}

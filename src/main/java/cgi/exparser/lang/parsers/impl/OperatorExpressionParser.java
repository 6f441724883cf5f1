/*
 * Parses operands joined by binary operators into a single expression tree that respects operator
 * priority. It alternates between reading an operand and trying to read a binary operator. Each
 * operator, together with its left and right operands, becomes a BinaryOperatorNode that is merged
 * into the tree by priority. The tree is turned into expressions once no further operator follows.
 */
package cgi.exparser.lang.parsers.impl;

import cgi.exparser.context.LangRegistry;
import cgi.exparser.context.OperatorRegistry;
import cgi.exparser.context.ParserProvider;
import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.ParserException;
import cgi.exparser.lang.operators.BinaryOperator;
import cgi.exparser.lang.parsers.AbstractParser;
import cgi.exparser.lang.parsers.EvaluatableParser;
import cgi.exparser.util.StringProgressor;

public class OperatorExpressionParser<C> extends AbstractParser implements EvaluatableParser<C> {

	private OperatorRegistry<BinaryOperator<C>> binaryOperatorRegistry;

	private EvaluatableParser<C> operandExpressionParser;

	public <T extends ParserProvider<C> & LangRegistry<C>> void init(T context) {
		binaryOperatorRegistry = context.getBinaryOperatorRegistry();
		operandExpressionParser = context.getOperandExpressionParser();
	}

	@Override
	public Evaluatable<C> parse(StringProgressor progressor) {
		BinaryOperatorNode<C> topOperationNode = null;
		Evaluatable<C> currEvaluatable = null;
		Evaluatable<C> prevEvaluatable = null;
		BinaryOperator<C> currOperator;
		BinaryOperatorNode<C> currOperationNode;
		progressor.skipWhiteSpace();
		while (true) {
			currOperator = null;
			if (currEvaluatable != null) {
				// When no operator follows an operand, the expression ends here; the rest of the
				// text, such as a closing group or list character, is left for the caller.
				if ((currOperator = binaryOperatorRegistry.extract(progressor)) == null) {
					if (topOperationNode != null) {
						return topOperationNode.getOperatorEvaluatable();
					}
					return currEvaluatable;
				}
				prevEvaluatable = currEvaluatable;
				progressor.skipWhiteSpace();
			}
			currEvaluatable = operandExpressionParser.parse(progressor);
			if (currEvaluatable == null) {
				// An operator with nothing after it, as in "1 +", is an error, while input with no
				// operand at all simply yields null.
				if (currOperator != null) {
					throw new ParserException("Expression or Unary operator is expected");
				}
				return null;
			}
			if (currOperator != null) {
				// The previous operand also becomes the new node's left argument; if addToSubTree
				// later gives this node the existing tree as its left child, that child takes the
				// argument's place.
				currOperationNode = new BinaryOperatorNode<C>(currOperator, prevEvaluatable, currEvaluatable);
				// For a+b*c with + lower than *, node (+,a,b) stays on top and (*,b,c) becomes its
				// right child, replacing b, so the result is a+(b*c).
				topOperationNode = topOperationNode != null ? topOperationNode.addToSubTree(currOperationNode) : currOperationNode;
			}
		}
	}

}

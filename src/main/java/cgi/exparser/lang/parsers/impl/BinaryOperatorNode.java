package cgi.exparser.lang.parsers.impl;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.expressions.BinaryOperatorExpression;
import cgi.exparser.lang.operators.BinaryOperator;

/**
 * Tree node used while a chain of binary operators is read left to right; priority decides where
 * each new node goes.
 */
class BinaryOperatorNode<C> {
	private final BinaryOperator<C> operator;
	private Evaluatable<C> arg1;
	private Evaluatable<C> arg2;
	private BinaryOperatorNode<C> child1;
	private BinaryOperatorNode<C> child2;

	BinaryOperatorNode(BinaryOperator<C> operator, Evaluatable<C> arg1, Evaluatable<C> arg2) {
		this.operator = operator;
		this.arg1 = arg1;
		this.arg2 = arg2;
	}

	BinaryOperatorNode<C> addToSubTree(BinaryOperatorNode<C> node) {
		// A node with lower priority stays on top and the new one sinks into the right side; on a
		// tie the new node takes the tree as its left operand, so a-b-c becomes (a-b)-c.
		if (operator.getPriority() < node.operator.getPriority()) {
			child2 = child2 == null ? node : child2.addToSubTree(node);
			return this;
		} else {
			// The new node binds as loosely or more loosely, so it becomes the root and the old tree
			// becomes its left operand.
			node.setChild1(this);
			return node;
		}
	}

	private void setChild1(BinaryOperatorNode<C> child1) {
		this.child1 = this.child1 == null ? child1 : this.child1.addToSubTree(child1);
	}

	/**
	 * Builds the expression tree from this node down, then drops all links so a second call finds
	 * no operands.
	 */
	Evaluatable<C> getOperatorEvaluatable() {
		BinaryOperatorExpression<C> operatorExpression = new BinaryOperatorExpression<C>(operator);
		operatorExpression.setSource1(child1 == null ? arg1 : child1.getOperatorEvaluatable());
		operatorExpression.setSource2(child2 == null ? arg2 : child2.getOperatorEvaluatable());
		child2 = null;
		child1 = null;
		arg2 = null;
		arg1 = null;
		return operatorExpression;
	}
}

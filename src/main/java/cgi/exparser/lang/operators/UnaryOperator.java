/*
 * Base for one-operand operators: subclasses compute a result and render the operand, and the hash
 * and equality helpers cover the operator plus its operand for structural comparison.
 */
package cgi.exparser.lang.operators;

import cgi.exparser.lang.Evaluatable;

public abstract class UnaryOperator<C> extends Operator {

	public abstract Object compute(C context, Evaluatable<C> argument);

	public abstract String toString(Object source);

	public int expressionHashCode(Evaluatable<C> argument) {
		final int prime = 31;
		return prime * getClass().hashCode() + argument.hashCode();
	}

	public boolean equals(Evaluatable<?> argument, UnaryOperator<?> other, Evaluatable<?> otherArgument) {
		return equals(other) && argument.equals(otherArgument);
	}
}

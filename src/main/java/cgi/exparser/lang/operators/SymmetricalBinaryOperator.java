/*
 * Base for binary operators whose operands may be swapped without changing the meaning: hashing
 * and equality ignore operand order, so a op b matches b op a.
 */
package cgi.exparser.lang.operators;

import cgi.exparser.lang.Evaluatable;

public abstract class SymmetricalBinaryOperator<C> extends BinaryOperator<C> {
	@Override
	public int expressionHashCode(Evaluatable<C> argument1, Evaluatable<C> argument2) {
		final int prime = 31;
		int result = 1;
		result = prime * result + getClass().hashCode();
		// Adding the two operand hashes makes the result independent of order, which keeps it
		// consistent with the equals below.
		result = prime * result + argument1.hashCode() + argument2.hashCode();
		return result;
	}

	@Override
	public boolean equals(Evaluatable<?> argument1, Evaluatable<?> argument2, BinaryOperator<?> other, Evaluatable<?> otherArgument1, Evaluatable<?> otherArgument2) {
		return equals(other) && (
			argument1.equals(otherArgument1) && argument2.equals(otherArgument2) ||
			argument1.equals(otherArgument2) && argument2.equals(otherArgument1)
		);
	}
}

/*
 * Base for two-operand operators: subclasses compute a result from two evaluatables in a context
 * and supply a priority that the expression parser uses to decide nesting. The class adds text
 * rendering, a constant test, and hash and equality helpers over an operator together with its
 * operands, so expressions can be compared by structure. Equality also accepts a mirrored form,
 * where the other operator names this class as its inverse and the operands are swapped. The
 * heavy-optimization flag is only stored here and is set from outside.
 */
package cgi.exparser.lang.operators;

import cgi.exparser.lang.Evaluatable;

public abstract class BinaryOperator<C> extends Operator {
	private boolean useHeavyOptimization = false;

	public abstract Object compute(C context, Evaluatable<C> argument1, Evaluatable<C> argument2);

	/**
	 * Lower values bind more loosely: the parse tree keeps a lower-priority node above a higher
	 * one, so if + has a lower priority than *, a+b*c becomes a+(b*c).
	 */
	public abstract int getPriority();

	public String toString(Object argument1, Object argument2) {
		// A null operand prints as <null>; for example, operands 1 and 2 with the name + give "1 +
		// 2".
		StringBuilder stringBuilder = new StringBuilder(24);
		stringBuilder.append(argument1 == null ? "<null>" : argument1.toString());
		stringBuilder.append(" ").append(getName()).append(" ");
		stringBuilder.append(argument2 == null ? "<null>" : argument2.toString());
		return stringBuilder.toString();
	}

	// Marker for an argument that is not a constant value
	public static final Object IS_A_VARIABLE = new Object();

	/**
	 * Compared by identity with the marker, so any other object, null included, counts as
	 * constant.
	 */
	public boolean isConstant(Object argument1, Object argument2) {
		return argument1 != IS_A_VARIABLE && argument2 != IS_A_VARIABLE;
	}

	public boolean isUseHeavyOptimization() {
		return useHeavyOptimization;
	}

	public void setUseHeavyOptimization(boolean heavyOptimization) {
		this.useHeavyOptimization = heavyOptimization;
	}

	public int expressionHashCode(Evaluatable<C> argument1, Evaluatable<C> argument2) {
		final int prime = 31;
		int result = 1;
		// The class hash is mixed in so different operators on the same operands hash apart, and
		// operand order matters here.
		result = prime * result + getClass().hashCode();
		result = prime * result + argument1.hashCode();
		result = prime * result + argument2.hashCode();
		return result;
	}

	public boolean equals(Evaluatable<?> argument1, Evaluatable<?> argument2, BinaryOperator<?> other, Evaluatable<?> otherArgument1, Evaluatable<?> otherArgument2) {
		if (equals(other)) {
			if (argument1.equals(otherArgument1) && argument2.equals(otherArgument2)) {
				return true;
			}
		}
		// Mirrored match: a op1 b equals b op2 a when op2 reports op1's class as its inverted
		// operator.
		return getClass() == other.getInvertedOperator() &&
			argument1.equals(otherArgument2) && argument2.equals(otherArgument1);
	}

	/**
	 * Class of the operator that is equivalent to this one with swapped arguments, or <code>null</code> if there is none.
	 */
	public Class<?> getInvertedOperator() {
		return null;
	}
}

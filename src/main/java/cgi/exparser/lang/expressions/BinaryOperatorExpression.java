/*
 * Tree node applying a binary operator to two operand evaluatables. The parser builds it with the
 * operator, sets both operands and then calls getEvaluatable, which resolves reference operands
 * and may fold the node into a Constant. evaluate passes both operand evaluatables, not their
 * values, to the operator. Printing, hashing and equality also defer to the operator.
 */
package cgi.exparser.lang.expressions;

import cgi.exparser.ParserContext;
import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.HasEvaluatable;
import cgi.exparser.lang.Immutable;
import cgi.exparser.lang.operators.BinaryOperator;
import cgi.exparser.lang.variables.Constant;

public final class BinaryOperatorExpression<C> implements Evaluatable<C>, HasEvaluatable<C> {

	/**
	 * Cleared together with both operands once the node folds into a constant, so a folded node is
	 * left without an operator and is not used again.
	 */
	private BinaryOperator<C> binaryOperator;
	private Evaluatable <C> source1, source2;

	public BinaryOperatorExpression (BinaryOperator<C> binaryOperator) {
		this.binaryOperator = binaryOperator;
	}

	@Override
	public Object evaluate(C executionContext) {
		return binaryOperator.compute(executionContext, source1, source2);
	}

	/**
	 * Both operands must be set before getEvaluatable or evaluate is called.
	 */
	public void setSource1(Evaluatable<C> source1) {
		this.source1 = source1;
	}

	public void setSource2(Evaluatable<C> source2) {
		this.source2 = source2;
	}

	@Override
	public Evaluatable<C> getEvaluatable(ParserContext<C> parserContext) {

		/* HasEvaluatable operand (like VariableReference) */
		if (source1 instanceof HasEvaluatable) {
			@SuppressWarnings("unchecked")
			HasEvaluatable<C> hasEval1 = (HasEvaluatable<C>) source1; 
			source1 = hasEval1.getEvaluatable(parserContext);
		}
		if (source2 instanceof HasEvaluatable) {
			@SuppressWarnings("unchecked")
			HasEvaluatable<C> hasEval2 = (HasEvaluatable<C>) source2; 
			source2 = hasEval2.getEvaluatable(parserContext);
		}

		// Fold to a constant if at least one operand is immutable
		// and the heavily optimized operator reports a constant result
		if (binaryOperator.isUseHeavyOptimization()) {
			// Only the immutable side is evaluated now, with a null context. The other side is
			// passed as the IS_A_VARIABLE marker, letting the operator judge whether one known
			// operand already fixes the result.
			final boolean source1immutable = source1 instanceof Immutable;
			final boolean source2immutable = source2 instanceof Immutable;
			if (source1immutable || source2immutable) {
				final Object argument1 = source1immutable ? source1.evaluate(null) : BinaryOperator.IS_A_VARIABLE;
				final Object argument2 = source2immutable ? source2.evaluate(null) : BinaryOperator.IS_A_VARIABLE;
				if (binaryOperator.isConstant(argument1, argument2)){
					// The whole node, including any non-immutable operand, is evaluated with a
					// null context here, relying on the operator's constant verdict.
					Object value = this.evaluate(null);
					binaryOperator = null;
					source1        = null;
					source2        = null;
					return parserContext.reuse(new Constant<>( value));
				}
			}
		} 
		// Fold to a constant if both operands are immutable
		else if (source1 instanceof Immutable && source2 instanceof Immutable) {
			// For example, when both operands are Constants the node becomes a single Constant
			// holding the operator's result.
			Object value = this.evaluate(null);
			binaryOperator = null;
			source1        = null;
			source2        = null;
			return parserContext.reuse(new Constant<>(value));
		}

		// Otherwise the node keeps its resolved operands and the caller takes whatever reuse
		// returns.
		return parserContext.reuse(this);
	}

	@Override
	public String toString() {
		// Example: with this node at priority 2, a left child at priority 1 prints in parentheses
		// and a left child at priority 2 does not, while a right child at priority 2 also gets
		// parentheses.
		Object src1;
		// Lower-priority operands are wrapped in parentheses, and so is a right operand of equal
		// priority, as equal priorities group left to right; the printed text parses back to the
		// same tree.
		if (source1 instanceof BinaryOperatorExpression
				&& ((BinaryOperatorExpression<C>) source1).getPriority() < getPriority()) 
			src1 = "(" + source1 + ")";
		else src1 = source1;
		Object src2;
		if (source2 instanceof BinaryOperatorExpression
				&& ((BinaryOperatorExpression<C>) source2).getPriority() <= getPriority()) 
			src2 = "(" + source2 + ")";
		else src2 = source2;

		return binaryOperator.toString(src1, src2);
	}

	private int getPriority() {
		return binaryOperator.getPriority();
	}

	/**
	 * hashCode and equals both defer to the operator with the operands, so the operator decides
	 * when two nodes count as the same expression.
	 */
	@Override
	public int hashCode() {
		return binaryOperator.expressionHashCode(source1, source2);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		BinaryOperatorExpression<?> other = (BinaryOperatorExpression<?>) obj;

		return binaryOperator.equals (source1, source2, other.binaryOperator, other.source1, other.source2);
	}
}

/*
 * Node applying a unary operator to one operand. getEvaluatable first resolves a reference operand
 * and then folds to a Constant when the operand is immutable. Otherwise evaluate hands the operand
 * evaluatable to the operator on every call.
 */
package cgi.exparser.lang.expressions;

import cgi.exparser.ParserContext;
import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.HasEvaluatable;
import cgi.exparser.lang.Immutable;
import cgi.exparser.lang.operators.UnaryOperator;
import cgi.exparser.lang.variables.Constant;

public class UnaryOperatorExpression <C> implements Evaluatable <C>, HasEvaluatable <C> {

	private final UnaryOperator<C> unaryOperator;
	/**
	 * Not final because getEvaluatable replaces a reference operand with what it resolves to.
	 */
	private Evaluatable <C> source;
	
	public UnaryOperatorExpression (UnaryOperator<C> unaryOperator, Evaluatable<C> source) {
		this.unaryOperator = unaryOperator;
		this.source        = source;
	}
	
	@Override
	public Evaluatable<C> getEvaluatable(ParserContext<C> parserContext) {
		//Replace HasEvaluatable object by evaluatable body
		if (source instanceof HasEvaluatable) {
			@SuppressWarnings("unchecked")
			HasEvaluatable <C> hasEval = (HasEvaluatable <C>)source;
			source = hasEval.getEvaluatable(parserContext);
		}

		// Improve expression if source is immutable
		if (source instanceof Immutable) {
			// No operator consent is asked: any immutable operand makes the whole node evaluate
			// once with a null context and become a Constant.
			Object value = this.evaluate(null);
			return parserContext.reuse(new Constant<>(value));
		}
		
		return parserContext.reuse (this);
	}
	
	@Override
	public Object evaluate(C executionContext) {
		return unaryOperator.compute(executionContext, source);
	}
	
	@Override
	public String toString() {
		// A binary operand is parenthesized whatever its priority, so an operand printing as a+b
		// appears as (a+b).
		if (source instanceof BinaryOperatorExpression) return unaryOperator.toString("("+source+")");
		return unaryOperator.toString(source);
	}
	
	@Override
	public int hashCode() {
		return unaryOperator.expressionHashCode(source);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		UnaryOperatorExpression<?> other = (UnaryOperatorExpression<?>) obj;
		return unaryOperator.equals (source, other.unaryOperator, other.source);
	}
}

/*
 * Parse-time placeholder for an immutable constant. getEvaluatable swaps in the constant itself
 * through the parser context, so the placeholder should never be evaluated.
 */
package cgi.exparser.lang.expressions;

import cgi.exparser.ParserContext;
import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.HasEvaluatable;
import cgi.exparser.lang.Immutable;
import cgi.exparser.lang.ParserException;

public class ConstantReference <C> implements Evaluatable <C>, HasEvaluatable <C> {
	private final Immutable <C> constant;
	
	public ConstantReference (Immutable<C> constant) {
		this.constant = constant;
	}
	
	@Override
	public Evaluatable<C> getEvaluatable(ParserContext<C> parserContext) {
		return parserContext.reuse(constant);
	}
	
	/**
	 * Reaching this means the tree was evaluated before getEvaluatable replaced this placeholder.
	 */
	@Override
	public Object evaluate(C executionContext) {
		throw new ParserException ("Failed to remove the constant reference");
	}
	
	@Override
	public String toString() {
		return constant.toString();
	}
	
	/**
	 * Hash and equality follow the wrapped constant, so two references to equal constants are
	 * equal.
	 */
	@Override
	public int hashCode() {
		return constant == null ? 0 : constant.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		ConstantReference<?> other = (ConstantReference<?>) obj;
		return (constant == null ? other.constant == null : constant.equals(other.constant));
	}
}

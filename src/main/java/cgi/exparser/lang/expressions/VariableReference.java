/*
 * Parse-time wrapper around a variable evaluatable. getEvaluatable unwraps it, resolving one more
 * level when the variable is itself a HasEvaluatable, and passes the result through the parser
 * context's reuse.
 */
package cgi.exparser.lang.expressions;

import cgi.exparser.ParserContext;
import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.HasEvaluatable;
import cgi.exparser.lang.ParserException;

public class VariableReference <C> implements Evaluatable <C>, HasEvaluatable<C> {
	private final Evaluatable <C> variable;

	public VariableReference (Evaluatable<C> variable) {
		this.variable = variable;
	}
	
	/**
	 * The wrapper itself must never be evaluated; the tree has to pass through getEvaluatable
	 * first.
	 */
	@Override
	public Object evaluate(C executionContext) {
		throw new ParserException ("Failed to calculate the variable reference");
	}

	@Override
	public Evaluatable<C> getEvaluatable(ParserContext<C> parserContext) {
		Evaluatable<C> result = variable;
		// Only one level is resolved; whatever the variable's own getEvaluatable returns is not
		// unwrapped again.
		if (result instanceof HasEvaluatable) {
			@SuppressWarnings("unchecked")
			HasEvaluatable <C> hasEval = (HasEvaluatable <C>)result;
			result = hasEval.getEvaluatable(parserContext);
		}
		return parserContext.reuse(result);
	}

	@Override
	public String toString() {
		return variable.toString();
	}
	
	/**
	 * Hash and equality follow the wrapped variable.
	 */
	@Override
	public int hashCode() {
		return variable == null ? 0 : variable.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		VariableReference<?> other = (VariableReference<?>) obj;
		return variable == null ? other.variable == null : variable.equals(other.variable);
	}
}

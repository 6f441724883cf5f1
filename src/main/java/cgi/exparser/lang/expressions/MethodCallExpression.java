/*
 * Node calling a method with a list of argument evaluatables wrapped in MethodArguments.
 * getEvaluatable builds the arguments against the parser context and may replace the call with a
 * constant. evaluate recalculates the same arguments object on each call and then executes the
 * method with it.
 */
package cgi.exparser.lang.expressions;

import cgi.exparser.ParserContext;
import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.HasEvaluatable;
import cgi.exparser.lang.methods.Method;
import cgi.exparser.lang.variables.Constant;

import java.util.List;

public class MethodCallExpression <C> implements Evaluatable<C>, HasEvaluatable<C> {
	
	private Method<C> method;
	private MethodArguments <C> methodArguments;
	
	public MethodCallExpression (Method <C> method, List <Evaluatable<C>> arguments) {
		this.method          = method;
		this.methodArguments = new MethodArguments <>(arguments);
	}
	
	@Override
	public Object evaluate (C executionContext) {
		// The one MethodArguments instance is reused across calls and recalculated before every
		// execution.
		methodArguments.recalculate();
		return method.execute(executionContext, methodArguments);
	}
	
	@Override
	public Evaluatable <C> getEvaluatable (ParserContext<C> parserContext) {
		
		// Create constant if all arguments are immutables 
		if (methodArguments.build(parserContext)) {
			// Folding needs a consistent method that is not heavily optimized; a heavily optimized
			// method is never folded here, even when build succeeds. The value is computed with a
			// null context, and the method and arguments are then dropped, leaving this node
			// unusable.
			if (!method.isUseHeavyOptimization() && method.isConsistent()) {
				Object value = evaluate (null);
				methodArguments = null;
				method          = null;
				return parserContext.reuse(new Constant<>(value));
			}
		}
		// build has already run at this point, so the kept node holds arguments prepared against
		// the parser context.
		return parserContext.reuse (this);
	}
	
	@Override
	public String toString() {
		return method.toString(methodArguments);
	}
	
	@Override
	public int hashCode() {
		// Usual 31-based combination. A null method or null arguments, as left after folding, hash
		// as 0, and equals treats them the same way.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((method == null) ? 0 : method.hashCode());
		result = prime * result + ((methodArguments == null) ? 0 : methodArguments.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		MethodCallExpression<?> other = (MethodCallExpression<?>) obj;
		boolean sameMethod = (method == null ? other.method == null : method.equals(other.method));
		if (!sameMethod) return false;
		boolean sameArgs = (methodArguments == null ? other.methodArguments == null : methodArguments.equals(other.methodArguments));
		if (!sameArgs) return false;
		return true;
	}

}

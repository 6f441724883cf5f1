/*
 * Node calling a method with no arguments, always passing one shared, prebuilt empty
 * MethodArguments. getEvaluatable folds the call into a Constant when the method is consistent.
 */
package cgi.exparser.lang.expressions;

import cgi.exparser.ParserContext;
import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.HasEvaluatable;
import cgi.exparser.lang.methods.Method;
import cgi.exparser.lang.variables.Constant;

import java.util.ArrayList;

public class NoArgsMethodCallExpression <C> implements Evaluatable <C>, HasEvaluatable <C> {

	/**
	 * Shared by every instance whatever C is; being empty, it carries no values of any type.
	 */
	private static final MethodArguments <Object> EMPTY_ARGUMENT_LIST = new MethodArguments <> (new ArrayList<>(0));
	static {
		// Built once at class load with a null parser context, so neither evaluate nor toString
		// has to build it.
		EMPTY_ARGUMENT_LIST.build(null);
	}
	private final Method <C> method;

	public NoArgsMethodCallExpression (Method <C> method) {
		this.method = method;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object evaluate (C executionContext) {
		MethodArguments <C> methodArguments = (MethodArguments <C>) EMPTY_ARGUMENT_LIST;
		return method.execute(executionContext, methodArguments);
	}

	@Override
	public Evaluatable <C> getEvaluatable (ParserContext<C> parserContext) {

		// Create constant if the method is consistent
		if (method.isConsistent()) {
			Object value = evaluate (null);
			return parserContext.reuse(new Constant<>(value));
		}

		return parserContext.reuse (this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public String toString() {
		MethodArguments <C> methodArguments = (MethodArguments <C>) EMPTY_ARGUMENT_LIST;
		return method.toString(methodArguments);
	}

	@Override
	public int hashCode() {
		return method == null ? 0 : method.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		NoArgsMethodCallExpression<?> other = (NoArgsMethodCallExpression<?>) obj;
		return (method == null ? other.method == null : method.equals(other.method));
	}
}

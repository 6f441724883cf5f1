/*
 * Contract for a callable method: run with a context and arguments, render itself, report two
 * flags.
 */
package cgi.exparser.lang.methods;

import cgi.exparser.lang.expressions.MethodArguments;

public interface Method<C> {
	Object execute(C context, MethodArguments<C> arguments);

	String toString(MethodArguments<C> arguments);

	boolean isConsistent();

	boolean isUseHeavyOptimization();
}

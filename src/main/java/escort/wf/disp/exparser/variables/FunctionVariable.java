/*
 * Lets an expression read a Method as a plain variable: each evaluate call runs the wrapped method
 * against the current DispContext with one shared empty argument list.
 */
package escort.wf.disp.exparser.variables;

import cgi.exparser.lang.expressions.MethodArguments;
import cgi.exparser.lang.methods.Method;
import cgi.exparser.lang.variables.NamedVariable;

import escort.wf.disp.driver.context.DispContext;

import java.util.ArrayList;

/**
 *
 * This class allows a method to be referenced as a variable.
 *
 */
public class FunctionVariable extends NamedVariable<DispContext> {
    private static final MethodArguments<DispContext> METHOD_ARGUMENTS = new MethodArguments<>(new ArrayList<>(0));

    static {
        // Runs once at class load, so the shared empty argument list is built before any instance
        // can evaluate.
        METHOD_ARGUMENTS.build(null);
    }

    private final Method<DispContext> method;

    public FunctionVariable(Method<DispContext> method) {
        this.method = method;
    }

    @Override
    public Object evaluate(DispContext executionContext) {
        return method.execute(executionContext, METHOD_ARGUMENTS);
    }
}

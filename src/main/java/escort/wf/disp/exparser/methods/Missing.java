package escort.wf.disp.exparser.methods;

import cgi.exparser.lang.expressions.MethodArguments;
import cgi.exparser.lang.methods.NamedMethod;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.exparser.variables.UnassignedDiagramVariableValue;

/**
 * The implementation of Missing() method.
 */
public class Missing extends NamedMethod<DispContext> {

    @Override
    public Object execute(DispContext executionContext, MethodArguments<DispContext> arguments) {
        // Exactly one argument is required. The value itself decides the result.
        if (arguments.size() == 1) {
            return verifyNullity(arguments.evaluate(0, executionContext));
        } else {
            throw new DispException("Evaluation exception: invalid number of arguments");
        }
    }

    /**
     * Specifies whether the argument's value should be checked for null or for not null.
     * @param value  the value to be verified
     * @return true if the value missing, false otherwise
     */
    protected boolean verifyNullity(Object value) {
        // The class must match exactly, so subclasses of UnassignedDiagramVariableValue are not
        // treated as missing.
        return value == null || value.getClass() == UnassignedDiagramVariableValue.class;
    }
}

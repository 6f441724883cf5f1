/*
 * Implements the Length(string) method: it evaluates its single argument and returns the string's
 * character count. A null argument gives 0, and any other type or argument count raises a
 * DispException.
 */
package escort.wf.disp.exparser.methods;

import cgi.exparser.lang.expressions.MethodArguments;
import cgi.exparser.lang.methods.NamedMethod;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;

/**
 * Returns length of the argument specified (string).
 * Length(string)
 */
public class Length extends NamedMethod<DispContext> {

    @Override
    public Object execute(DispContext executionContext, MethodArguments<DispContext> arguments) {
        if (arguments.size() == 1) {
            Object sourceObj = arguments.evaluate(0, executionContext);
            if (sourceObj == null) {
                // Null counts as an empty string rather than an error, so Length of an unset value
                // is 0.
                return 0;
            }
            if (sourceObj instanceof String) {
                // Counts UTF-16 char units, so a character outside the Basic Multilingual Plane
                // adds 2.
                return sourceObj.toString().length();
            } else {
                throw new DispException("Length evaluation exception: the argument is not a string object");
            }
        } else {
            throw new DispException("Length evaluation exception: invalid number of arguments");
        }
    }
}

/*
 * Implements Now(), which takes no arguments and returns a new java.util.Date for the current
 * instant.
 */
package escort.wf.disp.exparser.methods;

import cgi.exparser.lang.expressions.MethodArguments;
import cgi.exparser.lang.methods.NamedMethod;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;

/**
 * Returns current date and time.
 */
public class Now extends NamedMethod<DispContext> {

    @Override
    public Object execute(DispContext executionContext, MethodArguments<DispContext> arguments) {
        if (arguments.size() == 0) {
            return new java.util.Date();
        } else {
            throw new DispException("Now evaluation exception: invalid number of arguments");
        }
    }

    /**
     * Returns false, as the other methods here whose result depends on when or where they run do,
     * since two calls yield different dates.
     */
    @Override
    public boolean isConsistent() {
        return false;
    }
}

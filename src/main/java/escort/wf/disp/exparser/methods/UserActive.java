/*
 * Checks that there is exactly one argument and that it is a String, then always fails with a
 * not-implemented DispException, so any expression calling it stops. A wrong argument count, or a
 * non-String value including null, is reported first with its own message.
 */
package escort.wf.disp.exparser.methods;

import cgi.exparser.lang.expressions.MethodArguments;
import cgi.exparser.lang.methods.NamedMethod;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;

public class UserActive extends NamedMethod<DispContext>
{
    @Override
    public Object execute(DispContext executionContext, MethodArguments<DispContext> arguments)
    {
        if (arguments.size() != 1)
            throw new DispException("UserActive evaluation exception: invalid number of arguments");

        Object user = arguments.evaluate(0, executionContext);

        if (!(user instanceof String))
        {
            String typeUser = (user == null) ? "null" : user.getClass().getName();
            throw new DispException(String.format("UserActive evaluation exception: invalid type of arguments: %1$s", typeUser));
        }
        throw new DispException("UserActive is not implemented as it is regarded as \"not-in-use\"");
    }
}

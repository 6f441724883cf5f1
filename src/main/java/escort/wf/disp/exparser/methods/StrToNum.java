/*
 * Implements StrToNum(string): it evaluates one argument, returns null for null, and otherwise
 * parses the argument's toString() text with Converter.parseNumber.
 */
package escort.wf.disp.exparser.methods;

import cgi.exparser.lang.expressions.MethodArguments;
import cgi.exparser.lang.methods.NamedMethod;
import cgi.exparser.util.Converter;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;

/**
 * StrToNum(string) converts a string to a number
 */
public class StrToNum extends NamedMethod<DispContext> {

    @Override
    public Object execute(DispContext executionContext, MethodArguments<DispContext> arguments) {
        if (arguments.size() == 1) {
            Object sourceObj = arguments.evaluate(0, executionContext);
            if (sourceObj == null) {
                return null;
            }
            // Any type is accepted, not only String, because toString() is what gets parsed; a
            // Number argument goes through its text form.
            return Converter.parseNumber(sourceObj.toString());
        } else {
            throw new DispException("StrToNum evaluation exception: invalid number of arguments {}", arguments.size());
        }
    }
}

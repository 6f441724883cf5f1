/*
 * Implements Position(source, toFind): it returns the one-based index of the first occurrence of
 * toFind's text in source's text. A result of 0 means the text was not found or an argument was
 * null.
 */
package escort.wf.disp.exparser.methods;

import cgi.exparser.lang.expressions.MethodArguments;
import cgi.exparser.lang.methods.NamedMethod;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;

/**
 * Position(source, toFind) finds the position of substring toFind in the string source. Nulls are allowed.
 */
public class Position extends NamedMethod<DispContext> {

    @Override
    public Object execute(DispContext executionContext, MethodArguments<DispContext> arguments) {
        if (arguments.size() == 2) {
            Object sourceObj = arguments.evaluate(0, executionContext);
            if (sourceObj == null) {
                // The second argument is not evaluated when the source is null.
                return 0;
            }
            Object subStr = arguments.evaluate(1, executionContext);
            if (subStr == null) {
                return 0;
            }
            String sourceStr = sourceObj.toString();
            String pattern = subStr.toString();
            // indexOf returns -1 when the text is absent, so adding 1 maps that to 0; for example
            // Position('abc','c') gives 3, and an empty toFind gives 1.
            return sourceStr.indexOf(pattern)+1;
        } else {
            throw new DispException("Position evaluation exception: invalid number of arguments {}", arguments.size());
        }
    }
}

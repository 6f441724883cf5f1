package escort.wf.disp.exparser.methods;

import cgi.exparser.lang.expressions.MethodArguments;
import cgi.exparser.lang.methods.NamedMethod;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;

/**
 * SubStr(fullString, from [, length]) clears all blank characters in the beginning and end of the string extracted from
 * the fullString. The substring extracted is limited by length or fullString length, if length is bigger. If the from
 * is greater than the fullString length, empty string is returned. One based extraction.
 */
public class SubStr extends NamedMethod<DispContext> {

    @Override
    public Object execute(DispContext executionContext, MethodArguments<DispContext> arguments) {
        int argumentCount = arguments.size();
        if (argumentCount >= 2) {
            Object sourceObj = arguments.evaluate(0, executionContext);
            if (sourceObj == null) {
                return null;
            }
            Object startPos = arguments.evaluate(1, executionContext);
            if (startPos instanceof Number) {
                // The start position is one-based in the expression and converted to zero-based
                // here.
                int startPosInt = ((Number) startPos).intValue() - 1;
                String sourceString = sourceObj.toString();
                int sourceStringLength = sourceString.length();
                // A start at or beyond the end returns an empty string, not an error.
                if (sourceStringLength <= startPosInt) {
                    return "";
                } else if (argumentCount == 2) {
                    return sourceString.substring(startPosInt).trim();
                } else {
                    Object length = arguments.evaluate(2, executionContext);
                    if (length instanceof Number) {
                        // The end is clamped to the string length. Example: SubStr(' abc ', 2, 2)
                        // takes indexes 1..2 and gives "ab", and the result is trimmed.
                        int endPosInt = startPosInt + ((Number) length).intValue();
                        if (endPosInt > sourceStringLength) {
                            endPosInt = sourceStringLength;
                        }
                        return sourceString.substring(startPosInt, endPosInt).trim();
                    } else {
                        throw new DispException("SubStr evaluation exception: invalid substring length");
                    }
                }
            } else {
                throw new DispException("SubStr evaluation exception: invalid start position");
            }
        } else {
            throw new DispException("SubStr evaluation exception: invalid number of arguments");
        }
    }
}

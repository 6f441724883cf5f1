/*
 * Converts an expression value to a boolean for the logical operators: null is false, a Boolean
 * passes through, strings are matched case-insensitively against yes/no words (empty counts as no)
 * or parsed as numbers, and numbers count by whether their int value is non-zero.
 */
package escort.wf.disp.exparser.util;

import cgi.exparser.util.Converter;

import escort.wf.disp.driver.DispException;

public class BooleanUtils {
    public static boolean getBoolean(Object value) {
        if (value == null) { 
            return false;
        }
        if (value.getClass() == Boolean.class) {
            return ((Boolean)value).booleanValue();
        }
        if (value.getClass() == String.class) {
            String valueStr = value.toString().toLowerCase();
            if (valueStr.equals("true") || valueStr.equals("yes") || valueStr.equals("t") || valueStr.equals("y")) {
                return true;
            }
            if (valueStr.equals("false") || valueStr.equals("no") || valueStr.equals("f") || valueStr.equals("n")
                   || valueStr.isEmpty()) {
                return false;
            }
            Number valueNumber = Converter.parseNumber(valueStr);
            if (valueNumber != null) {
                // Truth is judged on intValue, so "0.5" truncates to 0 and counts as false.
                return valueNumber.intValue() != 0;
            }
        } else if (value instanceof Number) {
            return (((Number)value).intValue() != 0);
        }
        // Reached by unrecognised strings and by types that are neither Boolean, String nor
        // Number.
        throw new DispException("Conversion to boolean: Invalid data type '{}' = '{}'", 
                value.getClass().getName(),  value.toString());
    }
}

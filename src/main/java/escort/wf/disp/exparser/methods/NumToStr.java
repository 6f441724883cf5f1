/*
 * Implements NumToStr(number): it evaluates the one argument, passes null through, and renders any
 * Number as text. Finite Double and BigDecimal values are put in plain decimal form first, and
 * other types or argument counts raise a DispException.
 */
package escort.wf.disp.exparser.methods;

import cgi.exparser.lang.expressions.MethodArguments;
import cgi.exparser.lang.methods.NamedMethod;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;

import java.math.BigDecimal;

/**
 * NumToStr(number) converts a number to string
 */
public class NumToStr extends NamedMethod<DispContext> {

    @Override
    public Object execute(DispContext executionContext, MethodArguments<DispContext> arguments) {
        if (arguments.size() == 1) {
            Object sourceObj = arguments.evaluate(0, executionContext);
            // Null is returned, not the text "null", so a missing number stays missing for the
            // caller.
            if (sourceObj == null) { // nullable numbers
                return null;
            } else if (sourceObj instanceof Number) {
                // Strips trailing zeros and avoids exponent notation, e.g. 1.50 gives "1.5" and
                // 100.0 gives "100". Other Number types, NaN and infinity use their own
                // toString().
                if (sourceObj instanceof Double && Double.isFinite((Double) sourceObj)) {
                    Double doubleValue = (Double) sourceObj;
                    // BigDecimal.valueOf goes through Double.toString, so 0.1 gives "0.1" rather
                    // than the long binary expansion that new BigDecimal(0.1) would print.
                    sourceObj = BigDecimal.valueOf(doubleValue).stripTrailingZeros().toPlainString();
                } else if (sourceObj instanceof BigDecimal) {
                    BigDecimal bigDecimal = (BigDecimal) sourceObj;
                    // A value like 1000.00 strips to 1E+3, and toPlainString turns that back into
                    // "1000".
                    sourceObj = bigDecimal.stripTrailingZeros().toPlainString();
                }
                // Integer, Long and similar use their own toString; by here sourceObj may already
                // be the String built above.
                return sourceObj.toString();
            } else {
                throw new DispException("NumToStr evaluation exception: invalid argument: {}", arguments.get(0));
            }
        } else {
            throw new DispException("NumToStr evaluation exception: invalid number of arguments {}", arguments.size());
        }
    }
}

/*
 * Implements StrToDate(string, format): it turns the format into a Java pattern via DateUtils,
 * builds a DateFormat in the client's time zone, and parses the first argument's text into a Date.
 * A null string yields null, while a null format, a wrong argument count or unparseable text
 * raises a DispException.
 */
package escort.wf.disp.exparser.methods;

import cgi.exparser.lang.expressions.MethodArguments;
import cgi.exparser.lang.methods.NamedMethod;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.exparser.util.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;

/**
 * StrToDate(string, format) method converts the string value (first argument) to a date using the format (second).
 */
public class StrToDate extends NamedMethod<DispContext> {

    @Override
    public Object execute(DispContext executionContext, MethodArguments<DispContext> arguments) {
        if (arguments.size() != 2) {
            throw new DispException("StrToDate evaluation exception: invalid number of arguments {}", arguments.size());
        }
        Object sourceObj = arguments.evaluate(0, executionContext);
        // The format is not checked when the source is null, so StrToDate(null, null) returns
        // null.
        if (sourceObj == null) {
            return null;
        }
        Object format = arguments.evaluate(1, executionContext);
        String formatText = format != null ? format.toString() : null;
        if (formatText == null) {
            throw new DispException("StrToDate evaluation exception: invalid date format specification");
        }
        String dateFormatText = DateUtils.adjustToJavaDateFormatString(formatText);
        DateFormat dateFormat = DateUtils.createDateFormat(dateFormatText, executionContext.getClientContext().getTimeZone());
        try {
            // DateFormat.parse reads from the start of the text and may ignore trailing characters
            // after a match.
            return dateFormat.parse(sourceObj.toString());
        } catch (ParseException e) {
            throw new DispException("StrToDate evaluation exception: {}", e.getMessage());
        }
    }

    /**
     * Returns false because the parsed result depends on the client's time zone.
     */
    @Override
    public boolean isConsistent() {
        return false;
    }
}

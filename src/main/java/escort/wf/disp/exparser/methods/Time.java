/*
 * Parses a time of day, given as text or as a Date, into the number of seconds since midnight. A
 * Date is first formatted as HH:mm in the client time zone and then parsed like any text. The text
 * is read left to right as hour digits, an optional colon, minute digits and an optional AM or PM
 * word, and any other trailing characters are rejected. The hour and minute fields are then split,
 * shifted for AM/PM and range-checked, so "1:30 PM" gives (13 * 60 + 30) * 60 = 48600.
 */
package escort.wf.disp.exparser.methods;

import cgi.exparser.lang.expressions.MethodArguments;
import cgi.exparser.lang.methods.NamedMethod;
import cgi.exparser.util.StringProgressor;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.exparser.util.DateUtils;

import java.text.DateFormat;

/**
 * Supports the following time formats:
 *  0:0             -- will throw 
 *  0:00            -- 0:00
 *  1:30Am          -- 1:30AM
 *  00:09           -- 0:09
 *  17:07           -- 17:07
 *  99:1            -- will throw 
 *  01:09           -- 1:09
 *  1:30            -- 1:30
 *  1:59 Pm         -- 13:59
 *  1:90            -- will throw 
 *  9:10 aM         -- 9:10AM
 *  9:10            -- 9:10
 *  9:9:9           -- will throw 
 *  9:99            -- will throw 
 *  12:9            -- will throw 
 *  999:9           -- will throw 
 *  9AM             -- will throw 
 *  900             -- 9:00
 *  005             -- 0:05
 *  05              -- will throw 
 */
public class Time  extends NamedMethod<DispContext>
{
    @Override
    public Object execute(DispContext executionContext, MethodArguments<DispContext> arguments)
    {
        if (arguments.size() != 1)
            throw new DispException("Time evaluation exception: invalid number of arguments");

        Object sourceObj = arguments.evaluate(0, executionContext);

        if (sourceObj == null)
            return null;

        if (sourceObj instanceof java.util.Date)
        {
            // Formatting in the client time zone means a Date showing 17:07 local time is parsed
            // as "17:07", giving 61620 seconds.
            DateFormat dateFormat = DateUtils.createDateFormat("HH:mm", 
                    executionContext.getClientContext().getTimeZone());
            
            sourceObj = dateFormat.format((java.util.Date) sourceObj);
        }

        StringProgressor progressor = new StringProgressor(sourceObj.toString());

        progressor.skipWhiteSpace();

        // Digits, colon and digits are read in this order, so without a colon every digit lands in
        // hourStr, e.g. "900" gives hourStr "900".
        String hourStr = progressor.next(DIGIT_CHAR_TESTER);
        boolean colonPresent = progressor.progressOnMatch(':');
        String minuteStr = progressor.next(DIGIT_CHAR_TESTER);

        progressor.skipWhiteSpace();
        
        String ampm = progressor.next(ALPHA_CHAR_TESTER);

        progressor.skipWhiteSpace();

        // Anything left over, such as the ":9" in "9:9:9" or text after the AM/PM word, makes the
        // value invalid.
        if (!progressor.eol())
            throw new DispException("Invalid time specification: {}", sourceObj);

        int hourDigits = hourStr.length();
        
        if (colonPresent == false)
        {
            // Only 3 or 4 digits are accepted without a colon, so "05" and "9AM" are rejected
            // here.
            if ( hourDigits < 3 || hourDigits > 4)
                throw new DispException("Invalid time specification, count digits in 'HHMM': {}", sourceObj);
            
            // The last two digits are minutes: "900" splits into "9" and "00", "2359" into "23"
            // and "59", and "005" into "0" and "05".
            minuteStr = hourStr.substring(Math.min(hourDigits - 2, 2), hourDigits);
            hourStr = hourStr.substring(0, hourDigits - 2);
        }
        else
        {
            // With a colon the hour has one or two digits and the minute exactly two, so "0:0",
            // "12:9" and "999:9" fail here.
            if ( hourDigits < 1 || hourDigits > 2 || minuteStr.length() != 2)
                throw new DispException("Invalid time specification, count digits in 'HH:MM': {}", sourceObj);
        }
        
        int hours = Integer.parseInt(hourStr);
        int minutes = Integer.parseInt(minuteStr);
        
        // 12 AM maps to hour 0, so "12:30 AM" becomes 0:30. PM adds 12 to hours below 12, so
        // "1:59 PM" becomes 13:59.
        if (ampm.isEmpty() == false)
        {
            if ("AM".equalsIgnoreCase(ampm))
            {
                if (hours == 12)
                    hours = 0;
            }
            else 
            {
                // Any letter run other than AM or PM, in any case, is rejected.
                if ("PM".equalsIgnoreCase(ampm))
                {
                    if (hours < 12)
                        hours += 12;
                }
                else
                    throw new DispException("Invalid time specification, invalid AM/PM syntax: {}", sourceObj);
            }
        }
        
        // Checked after the AM/PM shift, so "1:59 PM" is tested as hour 13, while "25:00" fails
        // here.
        if (hours < 0 || hours > 23)
            throw new DispException("Invalid time specification, check hours: {}", sourceObj);
        
        if (minutes < 0 || minutes > 59)
            throw new DispException("Invalid time specification, check minutes: {}", sourceObj);
        
        // Seconds since midnight as an int, e.g. "9:10" gives (9 * 60 + 10) * 60 = 33000.
        return (hours * 60 + minutes) * 60;
    }
    
    /**
     * Only ASCII digits count, so any other character ends the hour or minute run.
     */
    private static final StringProgressor.CharTester DIGIT_CHAR_TESTER = (ch) ->
    {
        return '0' <= ch && ch <= '9';
    };
    
    /**
     * Only ASCII letters are taken for the AM/PM word; any other character is left for the
     * end-of-input check.
     */
    private static final StringProgressor.CharTester ALPHA_CHAR_TESTER = (ch) ->
    {
        return 'a' <= ch && ch <= 'z' || 'A' <= ch && ch <= 'Z';
    };

    /**
     * Reports the method as not consistent, as Today and TrackProperty also do.
     */
    @Override
    public boolean isConsistent()
    {
        return false;
    }
}

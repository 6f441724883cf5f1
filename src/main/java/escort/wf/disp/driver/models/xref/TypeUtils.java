/*
 * Static helpers for null-tolerant equality, date text for dumps, and picking the first non-null
 * value.
 */
package escort.wf.disp.driver.models.xref;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TypeUtils {

    public static String formatDate(java.util.Date date) {
        // A new formatter per call, since SimpleDateFormat instances are not thread-safe.
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return dateFormat.format(date);
    }

    static boolean isStringsEqual(String string1, String string2) {
        return (string1 == null ? string2 == null : string1.equals(string2));
    }

    static boolean isDatesEqual(Date date1, Date date2) {
        return (date1 == null ? date2 == null : date1.equals(date2));
    }

    static boolean isNumbersEqual(Number number1, Number number2) {
        return (number1 == null ? number2 == null : number1.equals(number2));
    }

    /**
     * Uses the default time zone and drops trailing zero parts: 9:05 with zero seconds and
     * milliseconds gives 09:05, while 7 milliseconds gives 09:05:00.007. A null date appends the
     * text null.
     */
    public static void appendDate(Date date, StringBuilder stringBuilder) {
        if (date != null) {
            Calendar cal = new GregorianCalendar();
            cal.setTime(date);
            stringBuilder.append(cal.get(Calendar.YEAR));
            int month = cal.get(Calendar.MONTH) + 1;
            stringBuilder.append("-").append(month < 10 ? "0" : "").append(month);
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            stringBuilder.append("-").append(dayOfMonth < 10 ? "0" : "").append(dayOfMonth);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            stringBuilder.append(" ").append(hour < 10 ? "0" : "").append(hour);
            int minute = cal.get(Calendar.MINUTE);
            stringBuilder.append(":").append(minute < 10 ? "0" : "").append(minute);
            int second = cal.get(Calendar.SECOND);
            int millisecond = cal.get(Calendar.MILLISECOND);
            if (second != 0 || millisecond != 0) {
                stringBuilder.append(":").append(second < 10 ? "0" : "").append(second);
                if (millisecond != 0)
                    stringBuilder
                            .append(".")
                            .append(millisecond < 10 ? "00" : (millisecond < 100 ? "0" : ""))
                            .append(millisecond);
            }
        } else {
            stringBuilder.append((String) null);
        }
    }

    /**
     * Returns the first non-null argument, or null when all are null or none are given.
     */
    @SafeVarargs
    public static <T> T coalesce(T... values) {
        for (T value : values) {
            if (value != null)
                return value;
        }

        return null;
    }

}

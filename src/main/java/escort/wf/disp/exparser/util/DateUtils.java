package escort.wf.disp.exparser.util;

import escort.wf.disp.driver.DispException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date utilities.
 */
public class DateUtils {

    /** The UTC timezone */
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /** Number of milliseconds in a day */
    static final long MS_PER_DAY = (60*60*24*1000);

    /** The 0 date in UTC millisecond format (Monday 1951-01-01 00:00:00.000)*/
    private static final long UTC_MONDAY_ZERO_MS = calcUtcMondayZero();

    /**
     * Converts format string to java date format
     * Input format letters 'YMDHmis'
     * @param dateFormatStr the input date format string
     * @return the converted date format string
     */
    public static String adjustToJavaDateFormatString(String dateFormatStr)
    {
        // Letters are mapped to SimpleDateFormat letters by phase: 0 date, 1 time, 2 milliseconds.
        // Phases only advance, so for "YYYY-mm-DD hh:ii:SS.sss" the result is "yyyy-MM-dd
        // HH:mm:ss.SSS".
        StringBuilder resultBuilder = new StringBuilder(dateFormatStr.length());

        int phase = 0;
        int pos = 0;
        int len = dateFormatStr.length();
        while (pos < len) {
            char ch = dateFormatStr.charAt(pos);

            // Date part
            if (phase == 0) {
                // Unknown letters and separators are copied unchanged, so a letter with no mapping
                // keeps its SimpleDateFormat meaning.
                if (ch == 'D') {
                    ch = 'd';
                } else if (ch == 'Y') {
                    ch = 'y';
                } else if (ch == 'm') {
                    ch = 'M';
                } else if ((ch == ' ') || (ch == 'T') || (ch == 'h') || (ch == 'H')) {
                    // The separator itself still falls into the time block below, so a leading 'h'
                    // or 'H' is converted there to 'H'.
                    ++phase;  // switch to time part
                }
            }
            // Time part
            if (phase == 1) {
                if (ch == 'h') {
                    ch = 'H';
                } else if (ch == 'M') {
                    ch = 'm';
                } else if (ch == 'i') {
                    ch = 'm';
                } else if (ch == 'I') {
                    ch = 'm';
                } else if (ch == 'S') {
                    ch = 's';
                } else if (ch == '.') {
                    // Only the first '.' after the time part starts milliseconds; with no time
                    // separator before it, a '.' stays in the date phase.
                    ++phase;  // ms time part
                }
            }
            // Milliseconds
            if (phase == 2) {
                // In phase 2 only 's' becomes 'S'; an upper 'S' is left as is.
                if (ch == 's') {
                    ch = 'S';
                }
            }

            resultBuilder.append(ch);
            ++pos;
        }

        return resultBuilder.toString();
    }

    /**
     * Setup of the millisecond offset for the calculation from zero Monday 1951-01-01.
     * @return the milliseconds of the 0 date
     */
    private static long calcUtcMondayZero() {
        // 1951-01-01 00:00:00.000
        DateFormat format = createDateFormat("yyyy-MM-dd HH:mm:ss.SSS", UTC);

        Date zeroDate;
        try {
            // The pattern and the text are fixed, so a parse failure here means the class cannot
            // initialize at all.
            zeroDate = format.parse("1951-01-01 00:00:00.000");
        } catch (ParseException ex) {
            throw new RuntimeException("Failed to initialize: " + ex.getMessage());
        }

        return zeroDate.getTime();
    }

    /**
     * Count days passed since 01.01.1951
     * @param date the date to calculate
     * @param timeZone the timezone
     * @return amount of days passed since 1951 for a given date
     */
    public static int getDaysSinceMondayZero(final Date date, final TimeZone timeZone) {
        // The offset of the given zone is added first, so the day count follows that zone's
        // calendar rather than UTC midnight.
        final long dateTime = gmtTimeMilliseconds(date, timeZone);

        final long diff = (dateTime - UTC_MONDAY_ZERO_MS);

        // Integer division truncates toward zero, so any moment before the zero date within its
        // first day gives 0, and earlier days count up from -1 only after a full day. For example
        // 1951-01-02 12:00 local gives 1.
        return (int) (diff / MS_PER_DAY);
    }

    /**
     * Retrieve the time part of the given date (milliseconds since midnight)
     * @param sourceDate the source date to extract from
     * @return the time part of the source date as milliseconds
     */
    public static long extractDateMilliseconds(final Date sourceDate) {
        // Works on the raw UTC milliseconds with no zone offset. For dates before 1970 getTime()
        // is negative and the remainder is negative too.
        return (sourceDate.getTime() % MS_PER_DAY);
    }

    /**
     * Truncates date to day precision
     */
    public static Date truncateDate(ZonedDateTime zonedDateTime)
    {
        ZonedDateTime truncatedTo = zonedDateTime.truncatedTo(ChronoUnit.DAYS);
        return new Date(truncatedTo.toInstant().toEpochMilli());
    }

    /**
     * Adds days to date
     * @param source date
     * @param days count of days to add. Can be negative
     * @return adjusted date
     */
    public static Date addDays(Date source, int days)
    {
        // Instant days are fixed 86400000 ms blocks, so across a daylight saving change the local
        // wall clock time shifts by the offset difference.
        Instant instant = Instant.ofEpochMilli(source.getTime());

        instant = instant.plus(days, ChronoUnit.DAYS);

        return new Date(instant.toEpochMilli());
    }

    /**
     * Creates date format to parse/format dates.
     */
    public static DateFormat createDateFormat(String format, TimeZone timeZone) {
        // SimpleDateFormat is not thread-safe; each call returns a new instance, so do not share
        // the result between threads.
        DateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(timeZone);
        return dateFormat;
    }

    /**
     * Shifts the date milliseconds since 1970 by the offset of the given timezone.
     * @param date the date object
     * @param timeZone the timezone whose offset is applied
     * @return milliseconds since 1970 including the timezone offset
     */
    public static long gmtTimeMilliseconds(final Date date, final TimeZone timeZone) {
        long dateMs = date.getTime();

        // Apply the timezone offset
        dateMs += timeZone.getOffset(dateMs);

        return dateMs;
    }

    /**
     * zoneId is used only for Instant input; LocalDateTime and LocalDate are taken as they are,
     * and ZonedDateTime keeps its own zone. A null temporal throws NullPointerException when the
     * error message is built.
     */
    public static LocalDateTime toLocalDateTime(Temporal temporal, ZoneId zoneId)
    {
        if (temporal instanceof Instant)
        {
            return LocalDateTime.ofInstant((Instant)temporal, zoneId);
        }
        else if (temporal instanceof LocalDateTime)
        {
            return (LocalDateTime)temporal;
        }
        else if (temporal instanceof LocalDate)
        {
            return ((LocalDate)temporal).atStartOfDay();
        }
        else if (temporal instanceof ZonedDateTime)
        {
            return ((ZonedDateTime)temporal).toLocalDateTime();
        }

        throw new DispException("Temporal '{}' conversion to LocalDateTime is not supported",
                temporal.getClass().getCanonicalName());
    }

    /**
     * zoneId is applied to local values only; Instant and ZonedDateTime already fix a point in
     * time. In a daylight saving gap or overlap, atZone picks the offset java.time prefers.
     */
    public static Instant toInstant(Temporal temporal, ZoneId zoneId)
    {
        if (temporal instanceof Instant)
        {
            return (Instant)temporal;
        }
        else if (temporal instanceof LocalDateTime)
        {
            ZonedDateTime zonedDateTime = ((LocalDateTime) temporal).atZone(zoneId);
            return zonedDateTime.toInstant();
        }
        else if (temporal instanceof LocalDate)
        {
            ZonedDateTime zonedDateTime = ((LocalDate) temporal).atStartOfDay(zoneId);
            return zonedDateTime.toInstant();
        }
        else if (temporal instanceof ZonedDateTime)
        {
            return ((ZonedDateTime) temporal).toInstant();
        }

        throw new DispException("Temporal '{}' conversion to Instant is not supported",
                temporal.getClass().getCanonicalName());
    }
}

/*
 * Converts text to numbers and dates. Number parsing reads digits from a shared StringProgressor,
 * first as an int, then as a long once the next digit could overflow an int, and finally as a
 * double when a non-zero fraction follows. parseDate accepts only a fixed month/day/year layout,
 * while parseDateTimeRelaxed works out the field order from dividers and lengths and takes an
 * optional time. That time comes back from parseTimeRelaxed packed into one long. Most failures
 * return null rather than throwing.
 */
package cgi.exparser.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.GregorianCalendar;

public class Converter {

    /**
     * Equals 214748364; an int at or above this can overflow when multiplied by 10 and a digit
     * added.
     */
    private static final int MAX_SUB_INT = Integer.MAX_VALUE / 10;

    /**
     * Consumes nothing and returns null unless the current character is a digit; signs are not
     * handled here.
     */
    public static Number parseNumber(StringProgressor progressor) {

        char ch = progressor.probe();
        if (ch >= '0' && '9' >= ch) {
            progressor.move(1);
            return parseNumber(ch - '0', progressor);
        }
        return null;
    }

    public static Number parseNumber(int result, StringProgressor progressor) {

        char ch;

        while (true) {

            ch = progressor.probe();
            if (ch < '0' || '9' < ch) {
                break;
            }
            progressor.move(1);

            // Checked before the digit is appended, so after the nine digits 214748364 the tenth
            // continues as a long; "2147483647" therefore yields a Long even though it fits an
            // int.
            if (result >= MAX_SUB_INT) {
                return parseLong(result  * 10L + (ch - '0'), progressor);
            }

            result = result * 10 + (ch - '0');
        }

        // is decimal dot?
        if (ch == '.') {
            progressor.move(1);
            return parseDouble(result, progressor);
        }

        return result;
    }

    private static Number parseLong(long result, StringProgressor progressor) {
        char ch;

        while (true) {
            ch = progressor.probe();
            if (ch < '0' || '9' < ch) {
                break;
            }
            progressor.move(1);

            result = result * 10L + (ch - '0');
        }

        // is decimal dot?
        if (ch == '.') {
            progressor.move(1);
            return parseDouble(result, progressor);
        }
        return result;
    }

    /**
     * The fraction is gathered as an integer and decLength tracks the matching power of ten, so
     * "1.05" gives decimals 5 and decLength 100, and the result is 1 + 5/100 = 1.05.
     */
    private static Number parseDouble(long roundLong, StringProgressor progressor) {

        char ch = progressor.probe();

        long decimals = 0;
        long decLength = 1L;

        while ('0' <= ch && ch <= '9') {
            decimals = decimals * 10 + (ch - '0');
            decLength *= 10;
            progressor.move(1);

            ch = progressor.probe();
        }

        // Non zero decimals found
        if (decimals != 0) {
            return roundLong + (double) decimals / decLength;
        }

        if (roundLong > Integer.MAX_VALUE) {
            return roundLong;
        }
        return (int) roundLong;
    }

    public static Number parseNumber(String source) {

        StringProgressor progressor = new StringProgressor(source);

        boolean negativeSign = false;

        // Any run of '+' and '-' signs, with whitespace between them, is accepted, and each '-'
        // flips the sign, so "- -5" gives 5.
        search:
        while (true) {
            progressor.skipWhiteSpace();
            char ch = progressor.probe();
            switch (ch) {
                // number start with - or +:
                case '-':
                    negativeSign = !negativeSign;
                    progressor.move(1);
                    continue;
                case '+':
                    progressor.move(1);
                    continue;
                default:
                    break search;
            }
        }

        Number n = parseNumber(progressor);

        // Whitespace after the number is not skipped, so "5 " returns null.
        if (progressor.eol()) {
            // A null n means no digits followed the signs, and null is returned whatever the sign.
            if (!negativeSign || n == null) {
                return n;
            } else if (n instanceof Integer) {
                return -n.intValue();
            } else if (n instanceof Double) {
                return -n.doubleValue();
            } else {
                return -n.longValue();
            }
        }
        return null;
    }

    public static Date parseDate(String source) {

        // Date should be in format:   mm/dd/yy mm/dd/yyyy
        int length = source.length();
        // Length and slash positions are checked before any field is read, so the fixed indexes
        // below are always inside the string.
        if ((length != 8 && length != 10) || (source.charAt(2) != '/') || source.charAt(5) != '/') {
            return null;
        }

        Integer month = nextNumber(source, 0, 1);
        if (month == null || 1 > month || 12 < month) {
            return null;
        }

        Integer day = nextNumber(source, 3, 4);
        if (day == null || 1 > day || 31 < day) {
            return null;
        }

        Integer year = nextNumber(source, 6, length - 1);
        if (year == null) {
            return null;
        }

        // Two-digit years pivot at 40: 41 becomes 1941 and 40 becomes 2040.
        if (year < 100) {
            if (year > 40) {
                year = 1900 + year;
            } else {
                year = 2000 + year;
            }
        }

        // Calendar months are zero-based, hence month - 1; the time of day is midnight.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    private static final StringProgressor.CharTester DIGIT_CHAR_TESTER = ch -> '0' <= ch && ch <= '9';

    /**
     * Relaxed date parser.
     * Date is in one of the following formats:
     * - mm/dd/yyyy
     * - yyyy/mm/dd
     * - yyyy-mm-dd
     *
     * Some twist in the format and the parser might be successful.
     * Dates in other formats might fail.
     *
     * Optionally the date is followed by a time part in the format hh:mm:ss with an optional AM/PM.
     */
    public static Date parseDateRelaxed(String source) {

        LocalDateTime localDateTime = parseDateTimeRelaxed(source);

        if (localDateTime == null) {
            return null;
        }

        // The local date-time is read in the JVM's default time zone.
        Instant instant = localDateTime.atZone(ZoneId.systemDefault()).toInstant();
        return Date.from(instant);
    }

    public static LocalDateTime parseDateTimeRelaxed(String source) {

        int hour = 0;
        int minute = 0;
        int second = 0;
        int nanoSecond = 0;

        StringProgressor progressor = new StringProgressor(source);

        String part1 = progressor.next(DIGIT_CHAR_TESTER);

        int part1Length = part1.length();

        if (part1Length > 4 || part1Length == 0) {
            return null;
        }

        // progress consumes one character and returns EOL_CHAR at the end, which fails the divider
        // test.
        char divider1 = progressor.progress();
        if (divider1 != '/' && divider1 != '-') {
            return null;
        }

        String part2 = progressor.next(DIGIT_CHAR_TESTER);

        // should be 2 digits
        if (part2.length() > 2 || part2.isEmpty()) {
            return null;
        }

        char divider2 = progressor.progress();
        // Both dividers must be the same character, so mixing '/' and '-' is rejected.
        if (divider2 != divider1) {
            return null;
        }

        String part3 = progressor.next(DIGIT_CHAR_TESTER);
        int part3Length = part3.length();
        if (part3Length > 4 || part3Length == 0) {
            return null;
        }

        // Separator?
        if (progressor.skipWhiteSpace() > 0) {

            // Also done parsing?
            if (!progressor.eol()) {

                // Time follows
                long time = parseTimeRelaxed(progressor);

                if (time == -1) {
                    return null;
                }

                // Unpacks the layout built by parseTimeRelaxed: hour in bits 48 and up, minute
                // from bit 40, second from bit 32; the low 32 bits are zero, so nanoSecond is 0.
                hour = (int) (time >> 48) & 0xFF;
                minute = (int) (time >> 40) & 0xFF;
                second = (int) (time >> 32) & 0xFF;
                nanoSecond = (int) time;
            }
        } else if (!progressor.eol()) {
            // Text joined to the date is not a time part
            return null;
        }

        int year;
        int month;
        int day;

        // Parsed 3 numbers. Figure which one is year and reorder
        if (divider1 == '-' || part1Length > 2) {
            if (part3Length > 2) {
                return null;
            }

            year = Integer.parseInt(part1);
            month = Integer.parseInt(part2);
            day = Integer.parseInt(part3);
        } else {
            year = Integer.parseInt(part3);
            month = Integer.parseInt(part1);
            day = Integer.parseInt(part2);
        }

        if (year < 100) {
            year += year > 40 ? 1900 : 2000;
        }

        // LocalDateTime.of throws DateTimeException for an out-of-range month or day, such as 13
        // or 32, rather than returning null.
        return LocalDateTime.of(year, month, day, hour, minute, second, nanoSecond);
    }

    /**
     * Returns -1 on failure; success values are non-negative, so they never equal -1. For example,
     * 13:05:09 packs as (13<<16)+(5<<8)+9 = 853257, shifted left by 32.
     */
    private static long parseTimeRelaxed(StringProgressor progressor) {

        int second = 0;

        // The hour must start right at the current position; a fraction such as "9.5" is truncated
        // to 9 by intValue.
        Number parsedNum = parseNumber(progressor);
        int hour = parsedNum != null ? parsedNum.intValue() : -1;

        if (hour < 0 || hour >= 24) {
            return -1;
        }

        char timeDivider = progressor.progress();
        if (timeDivider != ':') {
            return -1;
        }

        parsedNum = parseNumber(progressor);
        int minute = parsedNum != null ? parsedNum.intValue() : -1;
        if (minute < 0 || minute >= 60) {
            return -1;
        }

        if (!progressor.eol()) {

            // One character is consumed here: a ':' introduces seconds, after which the next
            // character is consumed the same way, and a space lets any further whitespace be
            // skipped.
            timeDivider = progressor.progress();
            if (timeDivider == ':') {

                parsedNum = parseNumber(progressor);
                second = parsedNum != null ? parsedNum.intValue() : -1;

                if (second < 0 || second >= 60) {
                    return -1;
                }
                timeDivider = progressor.progress();
            }

            if (timeDivider == ' ') {
                progressor.skipWhiteSpace();
            }

            if (!progressor.eol()) {

                // Only the uppercase markers "AM" and "PM" are accepted.
                char ap = progressor.progress();
                if (ap != 'A' && ap != 'P') {
                    return -1;
                }

                char m = progressor.progress();
                if (m != 'M') {
                    return -1;
                }

                // 12 AM becomes hour 0 and PM adds 12 to hours 1 to 11; 12 PM and hours 13 to 23
                // stay as they are.
                if (ap == 'A') {
                    if (hour == 12) {
                        hour = 0;
                    }
                } else if (ap == 'P' && hour < 12) {
                    hour += 12;
                }
            }

            if (!progressor.eol()) {
                return -1;
            }
        }

        // hour, minute and second packed into the upper 32 bits
        return (long) ((hour << 16) + (minute << 8) + second) << 32;
    }


    /**
     * Reads the digits from index through lastIndex inclusive, for the fixed-width fields of
     * parseDate, and returns null at the first non-digit.
     */
    private static Integer nextNumber(String source, int index, int lastIndex) {

        int result= 0;

        while (index <= lastIndex) {

            char ch = source.charAt(index++);
            if (!DIGIT_CHAR_TESTER.isAcceptable(ch)) {
                return null;
            }
            result = result * 10 + (ch - '0');
        }

        return result;
    }
}

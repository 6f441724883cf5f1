package escort.server.util;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses time span settings such as "1500", "100ms", "4s", "15m", "1h" or "1d".
 */
public final class TimeSpan {

    /**
     * Whole number with an optional unit; "ms" is tried before "m".
     */
    private static final Pattern SPAN_PATTERN = Pattern.compile("\\s*(\\d+)\\s*(ms|s|m|h|d)?\\s*",
            Pattern.CASE_INSENSITIVE);

    private TimeSpan() {
    }

    /**
     * A number without a unit is taken as milliseconds.
     *
     * @return the span in milliseconds, or defaultMillis if the text is null, malformed or too large
     */
    public static long asMillis(String spec, long defaultMillis) {
        if (spec == null) {
            return defaultMillis;
        }
        Matcher matcher = SPAN_PATTERN.matcher(spec);
        // Whitespace around the number and the unit is allowed. Signs, fractions and unknown units
        // give the default.
        if (!matcher.matches()) {
            return defaultMillis;
        }
        try {
            // A digit string too long for a long throws NumberFormatException, which gives the
            // default.
            long amount = Long.parseLong(matcher.group(1));
            // Lower-cased with the root locale so that "MS" or "H" match under any default locale.
            String unit = matcher.group(2);
            // For example, "15m" gives 15 × 60000 = 900000. An overflowing product throws
            // ArithmeticException and gives the default.
            return Math.multiplyExact(amount, unitMillis(unit == null ? "ms" : unit.toLowerCase(Locale.ROOT)));
        } catch (NumberFormatException | ArithmeticException e) {
            return defaultMillis;
        }
    }

    private static long unitMillis(String unit) {
        switch (unit) {
            case "s":
                return TimeUnit.SECONDS.toMillis(1);
            case "m":
                return TimeUnit.MINUTES.toMillis(1);
            case "h":
                return TimeUnit.HOURS.toMillis(1);
            case "d":
                return TimeUnit.DAYS.toMillis(1);
            default:
                // Reached only for "ms", which also covers a number given without a unit.
                return 1;
        }
    }
}

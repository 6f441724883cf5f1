package escort.wf.disp.exparser.methods;

import cgi.exparser.lang.expressions.MethodArguments;
import cgi.exparser.lang.methods.NamedMethod;
import cgi.exparser.util.Converter;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.exparser.util.DateUtils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.Temporal;

/**
 * PrevNextDate(date, daySpecification, direction) returns the start of the nearest day before or after the date
 * (1 arg) that falls on the day of week given by daySpecification (2 arg), as chosen by direction (3 arg).
 * A date already on that day of week moves by a whole week.
 * Direction is defined by one of these characters: N F + > ) ] } as next and P B - < ( [ { as before.
 */
public class PrevNextDate extends NamedMethod<DispContext> {

    /**
     * Direction is defined by one of these characters: N F + > ) ] } as next and P B - < ( [ { as before.
     */
    private static final String DIRECTION = "PNBF-+<>()[]{}";

    /**
     * This is the list of all identifiers of days of week sorted.
     */
    private static final String DAYS_OF_WEEK = "MONTUEWEDTHUFRISATSUN";

    @Override
    public Object execute(DispContext executionContext, MethodArguments<DispContext> arguments) {
        if (arguments.size() != 3) {
            throw new DispException("PrevNextDate evaluation exception: invalid number of arguments");
        }
        ZoneId zoneId = executionContext.getClientContext().getZoneId();
        // Dates are interpreted in the client's zone, both when read here and when converted back
        // below.
        LocalDateTime localDateTime = getLocalDateTime(arguments.evaluate(0, executionContext), zoneId);
        if (localDateTime == null) {
            throw new DispException("PrevNextDate evaluation exception: invalid 1st argument, date expected");
        }
        LocalDate localDate = localDateTime.toLocalDate();
        int sourceDayOfWeek = localDate.getDayOfWeek().getValue();
        int targetDayOfWeek = getDayOfWeek(arguments.evaluate(1, executionContext));
        // Example: a Wednesday (3) with target Monday (1) gives -2. With direction next this
        // becomes 5, and with previous it stays -2. When source and target are the same day, next
        // adds 7 and previous subtracts 7.
        int daysToAdd = targetDayOfWeek - sourceDayOfWeek;
        int direction = getDirection(arguments.evaluate(2, executionContext));
        if (direction > 0) {
            if (daysToAdd <= 0) {
                daysToAdd += 7;
            }
        } else if (direction < 0) {
            if (daysToAdd >= 0) {
                daysToAdd -= 7;
            }
        } else {
            daysToAdd = 0; // same day
        }
        // The time of day is dropped, so the result is always midnight in the client's zone.
        localDateTime = localDate.plusDays(daysToAdd).atStartOfDay();

        // start of day taken in the client's zone
        Instant instant = localDateTime.atZone(zoneId).toInstant();
        return java.util.Date.from(instant);
    }

    private LocalDateTime getLocalDateTime(Object dateObj, ZoneId zoneId) {
        if (dateObj == null) {
            return null;
        }
        if (dateObj instanceof java.util.Date) {
            java.util.Date date = (java.util.Date) dateObj;
            return LocalDateTime.ofInstant(date.toInstant(), zoneId);
        }
        if (dateObj instanceof Temporal) {
            return DateUtils.toLocalDateTime((Temporal)dateObj, zoneId);
        }
        if (dateObj.getClass() == String.class) {
            LocalDateTime localDateTime = Converter.parseDateTimeRelaxed(dateObj.toString());
            if (localDateTime != null) {
                return localDateTime;
            }
        }
        throw new DispException("PrevNextDate evaluation error, invalid date: {} ({})", dateObj,
                dateObj.getClass().getCanonicalName());
    }

    private int getDayOfWeek(Object arg) {
        if (arg == null) {
            throw new DispException("PrevNextDate evaluation error, day of week is null");
        }
        String dayOfWeekText = arg.toString().toUpperCase().trim();
        int dayOfWeekTextLength = dayOfWeekText.length();
        if (dayOfWeekTextLength == 1) {
            char dayOfWeekChar = dayOfWeekText.charAt(0);
            // A single digit maps directly, e.g. '3' becomes 3, with 1 as Monday and 7 as Sunday,
            // matching DayOfWeek.getValue().
            if ('1' <= dayOfWeekChar && '7' >= dayOfWeekChar) {
                return dayOfWeekChar - '1' + 1;
            }
            throw new DispException("PrevNextDate evaluation error, invalid day of week number, " +
                    "expected 1..7 (MON-SUN)");
        } else if (dayOfWeekTextLength == 3) {
            int indexOfDayOfWeek = DAYS_OF_WEEK.indexOf(dayOfWeekText);
            // Names start at every third character, so 'ONT' and the like are no day.
            if (indexOfDayOfWeek < 0 || indexOfDayOfWeek % 3 != 0) {
                throw new DispException("PrevNextDate evaluation error, invalid day of week, " +
                        "expected MON TUE WED THU FRI SAT SUN");
            }
            return indexOfDayOfWeek / 3 + 1;
        } else {
            throw new DispException("PrevNextDate evaluation error, invalid day of week, " +
                    "expected 1..7 or MON TUE WED THU FRI SAT SUN");
        }
    }

    private int getDirection(Object dirArg) {
        if (dirArg == null) {
            throw new DispException("PrevNextDate evaluation exception, direction is null");
        }
        // Only the first character counts, case-insensitive, so 'next' reads as N.
        char input = dirArg.toString().substring(0, 1).toUpperCase().charAt(0);
        int directionIdentPos = DIRECTION.indexOf(input);
        if (directionIdentPos < 0) {
            throw new DispException("PrevNextDate evaluation exception, direction is invalid, " +
                            "expected one of these characters " + DIRECTION
            );
        }
        // Even positions in DIRECTION mean previous and odd positions mean next, e.g. P at 0 gives
        // -1 and N at 1 gives 1. The characters therefore must stay in previous/next pairs.
        return (directionIdentPos & 0x01) == 0 ? -1 : 1;
    }

    @Override
    public boolean isConsistent() {
        // Needs the client's zone, so it is never folded at parse time
        return false;
    }
}

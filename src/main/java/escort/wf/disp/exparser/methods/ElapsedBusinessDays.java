package escort.wf.disp.exparser.methods;

import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.xref.DispXrefTrack;
import escort.wf.disp.driver.models.xref.XrefEvent;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

/**
 * ElapsedBusinessDays() is similar to ElapsedDays with the difference that this function accounts for business days only.
 * The function returns number of business days between the current date and event date.
 * If date of the event is the same then always returns "0".
 */
public final class ElapsedBusinessDays extends EventProperty {
  /**
   * Depends on the current date, so results change over time.
   */
  @Override
  public boolean isConsistent() {
    return false;
  }

  @Override
  protected Object getEventPropertyValue(XrefEvent event, DispXrefTrack track, DispContext dispContext) {
    java.util.Date eventDate = event.getEventDate();

    // A missing event date counts as zero business days.
    if (eventDate == null) {
      return 0;
    }

    ZoneId zoneId = dispContext.getClientContext().getZoneId();
    LocalDate localDate1 = LocalDateTime.ofInstant(eventDate.toInstant(), zoneId).toLocalDate();
    LocalDate localDate2 = LocalDateTime.now(zoneId).toLocalDate();

    return businessDaysBetween(localDate1, localDate2);
  }

  private static final LocalDate MONDAY_ZERO = LocalDate.of(1951, 1, 1);

  @SuppressWarnings("unused")
  protected static int businessDaysBetween_OLD(LocalDate date1, LocalDate date2) {
    int days1 = (int) ChronoUnit.DAYS.between(MONDAY_ZERO, date1);
    int days2 = (int) ChronoUnit.DAYS.between(MONDAY_ZERO, date2);
    return businessDaysBetween(days1, days2);
  }

  private static int businessDaysBetween(int date1Day, int date2Day) {
    if (date1Day >= date2Day) {
      return 0;
    }
    int mondayBeforeDay1 = date1Day / 7 * 7;
    int mondayBeforeDay2 = date2Day / 7 * 7;

    int mondayToDay1Days = date1Day - mondayBeforeDay1;
    if (mondayToDay1Days > 5) {
      mondayToDay1Days = 5;
    }
    int mondayToDay2Days = date2Day - mondayBeforeDay2;
    if (mondayToDay2Days > 5) {
      mondayToDay2Days = 5;
    }
    int businessDaysBetweenMondays = (mondayBeforeDay2 - mondayBeforeDay1) / 7 * 5;

    return businessDaysBetweenMondays + mondayToDay2Days - mondayToDay1Days;
  }

  protected static int businessDaysBetween(LocalDate date1, LocalDate date2) {
    // Weekend start or end days are first moved onto Friday. Whole weeks then count five days
    // each, and two days are removed when the remainder wraps over a weekend. For example, Friday
    // to Monday gives 3 days, remainder 3, minus 2, which is 1.
    int daysBetween = (int) ChronoUnit.DAYS.between(date1, date2);
    // Day of week as 0 (Monday) to 6 (Sunday)
    int dayOfWeek1 = date1.getDayOfWeek().getValue() - 1;
    // Assumes date2 is not before date1, so that daysBetween is not negative.
    int dayOfWeek2 = (dayOfWeek1 + daysBetween) % 7;
    // Normalize week days to work days
    if (dayOfWeek1 > 4) {
      daysBetween += dayOfWeek1 - 4;
      dayOfWeek1 = 4;
    }
    if (dayOfWeek2 > 4) {
      daysBetween -= dayOfWeek2 - 4;
      dayOfWeek2 = 4;
    }

    int fullWeeksBetween = daysBetween / 7;
    int remainderDays = daysBetween % 7;
    // The remaining days span a weekend
    if (dayOfWeek2 < dayOfWeek1) {
      remainderDays -= 2;
    }

    return fullWeeksBetween * 5 + remainderDays;
  }
}

package escort.wf.disp.exparser.methods;

import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.xref.DispXrefTrack;
import escort.wf.disp.driver.models.xref.XrefEvent;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

/**
 * ElapsedDays() returns number of days between the current date and event date.
 * If date of the event is the same then  always returns "0".
 */
public final class ElapsedDays extends EventProperty {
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

    // A missing event date yields Integer.MAX_VALUE, so it behaves as elapsed longer than any real
    // date.
    if (eventDate == null) {
      return Integer.MAX_VALUE;
    }

    ZoneId zoneId = dispContext.getClientContext().getZoneId();
    LocalDate date1 = LocalDateTime.ofInstant(eventDate.toInstant(), zoneId).toLocalDate();
    LocalDate date2 = LocalDateTime.now(zoneId).toLocalDate();

    // Counts calendar days in the client's zone. The result is negative if the event date is in
    // the future.
    return (int) ChronoUnit.DAYS.between(date1, date2);
  }
}

/*
 * Converts one argument to a java.util.Date at midnight of its calendar day in the client's time
 * zone. A java.util.Date or any other Temporal is first turned into a local date-time in that
 * zone, and a string is parsed leniently. Null returns null, while any other type, or a string
 * that does not parse, throws DispException.
 */
package escort.wf.disp.exparser.methods;

import cgi.exparser.lang.expressions.MethodArguments;
import cgi.exparser.lang.methods.NamedMethod;
import cgi.exparser.util.Converter;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.exparser.util.DateUtils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.Temporal;

/**
 * Convert to date, time is 00:00
 */
public class Date extends NamedMethod<DispContext> {
  @Override
  public Object execute(DispContext executionContext, MethodArguments<DispContext> arguments) {
    if (arguments.size() != 1) {
      throw new DispException("Date evaluation exception: invalid number of arguments = {}", arguments.size());
    }

    Object sourceObj = arguments.evaluate(0, executionContext);
    if (sourceObj == null) {
      return null;
    }

    ZoneId zoneId = executionContext.getClientContext().getZoneId();
    LocalDateTime localDateTime = null;
    if (sourceObj instanceof java.util.Date) {
      localDateTime = DateUtils.toLocalDateTime(((java.util.Date) sourceObj).toInstant(), zoneId);

    } else if (sourceObj instanceof Temporal) {
      localDateTime = DateUtils.toLocalDateTime((Temporal) sourceObj, zoneId);

    } else if (sourceObj instanceof String) {
      localDateTime = Converter.parseDateTimeRelaxed(sourceObj.toString());

    }
    // Reached for unsupported types, and for strings when parseDateTimeRelaxed returns null.
    if (localDateTime == null) {
      throw new DispException("Date evaluation exception: invalid argument {}:{}", sourceObj, sourceObj.getClass().getSimpleName());
    }

    LocalDateTime startOfDay = localDateTime.toLocalDate().atStartOfDay();

    // If midnight falls in a daylight-saving gap in this zone, atZone moves it forward by the gap
    // length, so the result can be later than 00:00 local time.
    ZonedDateTime zonedDateTime = startOfDay.atZone(zoneId);
    Instant instant = zonedDateTime.toInstant();
    return java.util.Date.from(instant);
  }

  @Override
  public boolean isConsistent() {
    // Needs the client's zone, so it is never folded at parse time
    return false;
  }
}

/*
 * Formats a date argument as text in the client's time zone. It uses an optional pattern, passed
 * through DateUtils.adjustToJavaDateFormatString, or MM/dd/yyyy when only one argument is given.
 * The source may be a java.util.Date, any Temporal, or a string parsed leniently. Null returns
 * null, and the exact string 99/99/9999 returns E6 before any parsing. Other types, strings that
 * do not parse and a null format all throw DispException.
 */
package escort.wf.disp.exparser.methods;

import cgi.exparser.lang.expressions.MethodArguments;
import cgi.exparser.lang.methods.NamedMethod;
import cgi.exparser.util.Converter;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.exparser.util.DateUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;

/**
 * Convert to date format
 * DateToStr(null) - return null
 * DateToStr("99/99/9999") - return "E6"
 * DateToStr(date, format)
 * DateToStr(date) - MM/dd/yyyy
 */
public class DateToStr extends NamedMethod<DispContext> {
  /**
   * Returns false because the result depends on the zone read from the client context during
   * execute.
   */
  @Override
  public boolean isConsistent() {
    return false;
  }

  @Override
  public Object execute(DispContext executionContext, MethodArguments<DispContext> arguments) {
    int argumentCount = arguments.size();
    if (argumentCount < 1 || argumentCount > 2) {
      throw new DispException("DateToStr evaluation exception: invalid number of arguments");
    }

    Object sourceObj = arguments.evaluate(0, executionContext);
    if (sourceObj == null) {
      return null;
    }

    ZoneId zoneId = executionContext.getClientContext().getZoneId();
    LocalDateTime sourceDate = null;
    if (sourceObj instanceof java.util.Date) {
      sourceDate = DateUtils.toLocalDateTime(((java.util.Date) sourceObj).toInstant(), zoneId);

    } else if (sourceObj instanceof Temporal) {
      sourceDate = DateUtils.toLocalDateTime((Temporal) sourceObj, zoneId);

    } else {
      if (sourceObj instanceof String) {
        // The comparison uses equals on the raw string, so only this exact text returns E6, and
        // any other text goes to the parser.
        if (E6_TEST_VALUE.equals(sourceObj)) {
          return E6_RESULT_VALUE;
        }
        sourceDate = Converter.parseDateTimeRelaxed(sourceObj.toString());
      }
      if (sourceDate == null) {
        throw new DispException("DateToStr evaluation exception: the first argument is not a date object {}", arguments.get(0));
      }
    }

    String dateFormatString;
    if (argumentCount == 2) {
      Object format = arguments.evaluate(1, executionContext);
      if (format == null) {
        throw new DispException("DateToStr evaluation exception: invalid date format specification {}", arguments.get(1));
      }
      dateFormatString = DateUtils.adjustToJavaDateFormatString(format.toString());
    } else {
      dateFormatString = DEFAULT_DATE_FORMAT;
    }

    // ofPattern throws IllegalArgumentException for a malformed pattern, and format throws if the
    // pattern asks for a field a LocalDateTime lacks, such as a zone.
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormatString);
    return sourceDate.format(formatter);
  }

  private static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy";
  private static final String E6_RESULT_VALUE = "E6";
  private static final String E6_TEST_VALUE = "99/99/9999";
}

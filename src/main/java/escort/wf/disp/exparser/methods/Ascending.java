/*
 * Builds a string sort key for one argument, so that comparing the keys as strings orders the
 * original values ascending. Numbers and dates become fixed-width base-64 strings whose leading
 * digit carries the sign, with negative values shifted to be non-negative first. Strings pass
 * through unchanged, and a null value or a wrong argument count yields a single DEL character.
 * execute picks an encoder by runtime type, and the protected encoders are the hooks Descending
 * overrides to reverse the order.
 */
package escort.wf.disp.exparser.methods;

import cgi.exparser.lang.expressions.MethodArguments;
import cgi.exparser.lang.methods.NamedMethod;

import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.exparser.util.DateUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.Temporal;

public class Ascending extends NamedMethod<DispContext> {
  @Override
  public Object execute(DispContext executionContext, final MethodArguments<DispContext> arguments) {

    // A null or wrong argument list gives the last-sorting key rather than an exception.
    if (arguments == null || arguments.size() != 1) {
      return SORTED_LAST;
    }

    Object result = null;
    Object sourceObj = arguments.evaluate(0, executionContext);

    if (sourceObj == null) {
      result = SORTED_LAST;

    } else if (sourceObj instanceof String) {
      result = forString((String) sourceObj);

    } else if (sourceObj instanceof Temporal) {
      // A Temporal without an offset needs the client zone before it can become an instant.
      ZoneId zoneId = executionContext.getClientContext().getZoneId();
      result = forTemporal((Temporal) sourceObj, zoneId);

    } else if (sourceObj instanceof java.util.Date) {
      result = forDate((java.util.Date) sourceObj);

    } else if (sourceObj instanceof BigDecimal) {
      result = forBigDecimal((BigDecimal) sourceObj);

    } else if (sourceObj instanceof Long) {
      result = forLong((Long) sourceObj);

    } else if (sourceObj instanceof Integer) {
      result = forInteger((Integer) sourceObj);

    } else if (sourceObj instanceof Short) {
      result = forShort((Short) sourceObj);

    } else if (sourceObj instanceof Double) {
      result = forDouble((Double) sourceObj);

    } else {
      // Any other type, for example Boolean, is keyed by its toString text.
      result = forString(sourceObj.toString());
    }
    return result;
  }

  protected String forString(String string) {
    return string.toString();
  }

  protected String forTemporal(Temporal temporal, ZoneId zoneId) {
    Instant instant = DateUtils.toInstant(temporal, zoneId);
    return forMilliseconds(instant.toEpochMilli());
  }

  protected Object forDate(java.util.Date date) {
    return forMilliseconds(date.getTime());
  }

  private Object forBigDecimal(BigDecimal bigDecimal) {
    return forDouble(bigDecimal.doubleValue());
  }

  protected String forInteger(int value) {
    boolean negative = value < 0;

    if (negative) {
      // In effect this adds 2^31: -1 becomes 2147483647 and Integer.MIN_VALUE becomes 0, so
      // negatives keep their relative order inside 0..2^31-1.
      value -= Integer.MIN_VALUE;
    }

    return forAbsoluteNumber(value, INTEGER_LENGTH, !negative);
  }

  protected String forLong(long value) {

    boolean negative = value < 0;

    if (negative) {
      // In effect this adds 2^63, with no overflow, because every negative long lands in
      // 0..Long.MAX_VALUE.
      value -= Long.MIN_VALUE;
    }

    return forAbsoluteNumber(value, LONG_LENGTH, !negative);
  }

  protected String forShort(short value) {
    boolean negative = value < 0;

    if (negative) {
      // The compound assignment narrows back to short, and value + 32768 always lies in 0..32767.
      value -= Short.MIN_VALUE;
    }

    return forAbsoluteNumber(value, SHORT_LENGTH, !negative);
  }

  private String forDouble(double value) {
    // Scales by 1000 and truncates toward zero, so only three decimal places affect the order: 2.5
    // and 2.5004 both become 2500. The call to forLong is dynamic, so Descending's override also
    // applies to doubles and BigDecimals.
    return forLong(((Double) (value * 1000f)).longValue());
  }

  /**
   * Negative values, dates before 1970, are shifted onto 0..2^47 by adding 2^47, the room that the
   * date width leaves below its sign digit.
   */
  protected static String forMilliseconds(long value) {
    boolean negative = value < 0;

    if (negative) {
      value += 1L << (DATE_MS_LENGTH * 6 - 1);
    }

    return forAbsoluteNumber(value, DATE_MS_LENGTH, !negative);
  }

  /**
   * Parses in the JVM default time zone; only the DATE_MS_LENGTH initialiser calls it, so a bad
   * text would fail class initialisation.
   */
  private static long getMilliseconds(String dateText) {
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    java.util.Date date = null;
    try {
      date = dateFormat.parse(dateText);
    } catch (ParseException e) {
      throw new RuntimeException("Give me correctly formatted date please");
    }

    return date.getTime();
  }

  /**
   * Writes exactly digits base-64 digits, least significant on the right, and drops bits beyond
   * that width. When positive is set, 32 is added to the leading digit, so non-negative keys sort
   * after shifted negative keys whenever the shifted value keeps that digit below 32. For example,
   * 5 with 3 digits gives digit values 32, 0, 5.
   */
  private static String forAbsoluteNumber(long value, int digits, boolean positive) {
    if (value < 0) {
      throw new RuntimeException("Value can't be negative here: " + value);
    }

    char[] result = new char[digits];
    int index = digits;

    while (index-- > 0) {
      // Non-leading digits take six bits and then shift; the leading digit takes whatever low six
      // bits remain.
      int base64Value = (int) (value & 0x3F);

      if (index == 0) {
        if (positive) {
          result[0] = BASE_64_DIGITS[base64Value | 32];

        } else {
          result[0] = BASE_64_DIGITS[base64Value];
        }

      } else {
        result[index] = BASE_64_DIGITS[base64Value];
        value >>= 6;
      }
    }

    return new String(result);
  }

  /**
   * Counts the 6-bit groups a number needs, and returns 0 for zero or negative input:
   * Integer.MAX_VALUE needs 6, Long.MAX_VALUE 11 and Short.MAX_VALUE 3.
   */
  private static int number64BaseLength(long number) {
    int result = 0;

    while (number > 0) {
      result++;
      number >>= 6;
    }

    return result;
  }

  /**
   * Each run of characters starts above the previous run's last character code, so comparing digit
   * characters matches comparing their values.
   */
  private static char[] generateBase64() {
    char[] result = new char[64];
    int pos = 0;

    pos = fillIncremental(result, pos, '0', 10); // 10
    pos = fillIncremental(result, pos, '=', 1); // 1
    pos = fillIncremental(result, pos, 'A', 26); // 26
    pos = fillIncremental(result, pos, '_', 1); // 1
    fillIncremental(result, pos, 'a', 26); // 26

    return result;
  }

  private static int fillIncremental(char[] array, int startPos, char startChar, int count) {
    for (int index = 0; index < count; index++) {
      array[startPos + index] = startChar++;
    }
    return startPos + count;
  }

  private static final char[] BASE_64_DIGITS = generateBase64();
  /**
   * Doubling the 2100-01-01 milliseconds adds a bit of headroom: about 8.2e12 needs 43 bits, so
   * dates use 8 digits, which gives the 2^47 shift in forMilliseconds.
   */
  private static final int DATE_MS_LENGTH = number64BaseLength(getMilliseconds("2100-01-01") << 1);
  private static final int INTEGER_LENGTH = number64BaseLength(Integer.MAX_VALUE);
  private static final int LONG_LENGTH = number64BaseLength(Long.MAX_VALUE);
  private static final int SHORT_LENGTH = number64BaseLength(Short.MAX_VALUE);
  protected static final char GREATEST_ASCII_CHAR = 127; // DEL


  /**
   * DEL is above every character in BASE_64_DIGITS, so this key sorts after any encoded number.
   */
  private static final String SORTED_LAST = Character.toString(GREATEST_ASCII_CHAR);
}

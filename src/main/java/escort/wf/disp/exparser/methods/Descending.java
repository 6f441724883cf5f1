/*
 * Reverses Ascending's sort keys by negating numbers and dates before the same encoding, and by
 * mirroring each string character c to 128 - c. Doubles and BigDecimals are reversed too, because
 * Ascending's forDouble calls the overridden forLong.
 */
package escort.wf.disp.exparser.methods;

import escort.wf.disp.exparser.util.DateUtils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.Temporal;

public class Descending extends Ascending {
  @Override
  protected String forString(String source) {
    StringBuilder resultBuilder = new StringBuilder(source.length());
    for (int index = 0; index < source.length(); index++) {
      // For example, 'A' (65) maps to 63 and 'B' (66) to 62, which reverses the order of single
      // characters in 1..127.
      resultBuilder.append((char) (GREATEST_ASCII_CHAR - source.charAt(index) + 1));
    }
    return resultBuilder.toString();
  }

  @Override
  protected String forTemporal(Temporal temporal, ZoneId zoneId) {
    Instant instant = DateUtils.toInstant(temporal, zoneId);
    return forMilliseconds(-instant.toEpochMilli());
  }

  @Override
  protected Object forDate(java.util.Date date) {
    return forMilliseconds(-date.getTime());
  }

  @Override
  protected String forInteger(int value) {
    return super.forInteger(-value);
  }

  @Override
  protected String forLong(long value) {
    return super.forLong(-value);
  }

  @Override
  protected String forShort(short value) {
    // Unary minus promotes to int, so the cast back to short is needed.
    return super.forShort((short) -value);
  }
}

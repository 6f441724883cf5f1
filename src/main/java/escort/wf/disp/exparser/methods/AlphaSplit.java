package escort.wf.disp.exparser.methods;

import cgi.exparser.lang.expressions.MethodArguments;
import cgi.exparser.lang.methods.NamedMethod;
import cgi.exparser.util.Converter;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;

/**
 * AlphaSplit(value, splitChars, length)
 * Splits the alphabet into ranges, each starting at one of the split characters, and returns the range
 * the first letter of the value belongs to. The split characters must start with 'A' and be in alphabetical order.
 * A missing, empty or non-letter value is treated as 'A'.
 * Length 1 returns the first letter of the range, 2 returns its first and last letters, 3 returns "first-last".
 * For example: AlphaSplit('C', 'ABDX', 3) => 'B-C'
 */
public class AlphaSplit extends NamedMethod<DispContext> {

  @Override
  public Object execute(final DispContext executionContext, final MethodArguments<DispContext> arguments) {
    // Only the three-argument form is accepted; any other count falls through to the exception at
    // the end.
    if (arguments.size() == 3) {
      final Object splitCharsArg = arguments.evaluate(1, executionContext);
      if (splitCharsArg == null) {
        throw new DispException("AlphaSplit evaluation error, split character set is NULL");
      }
      final String splitCharsStr = splitCharsArg.toString();
      if (splitCharsStr.isEmpty()) {
        throw new DispException("AlphaSplit evaluation error, split character set is empty");
      }
      // Split characters are upper-cased so that 'abd' behaves like 'ABD'. The value's first
      // letter is upper-cased the same way below.
      final char[] splitterChars = splitCharsStr.toUpperCase().toCharArray();
      // The ranges must cover the alphabet from 'A', so that every letter has a range start.
      if (splitterChars[0] != 'A') {
        throw new DispException("AlphaSplit evaluation error, first split character is not 'A': {}", splitCharsStr);
      }
      Object lengthArg = arguments.evaluate(2, executionContext);
      if (lengthArg == null) {
        throw new DispException("AlphaSplit evaluation error, invalid result length argument: length={}", lengthArg);
      }
      // Non-Integer lengths, such as a string "3", are parsed. Only a result that parses to an
      // Integer is accepted.
      if (!(lengthArg instanceof Integer)) {
        lengthArg = Converter.parseNumber(lengthArg.toString());
        if (!(lengthArg instanceof Integer)) {
          throw new DispException("AlphaSplit evaluation error, invalid result length argument: length={}", lengthArg);
        }
      }
      final int length = (int) lengthArg;
      if (length < 1 || length > 3) {
        throw new DispException("AlphaSplit evaluation error, invalid length argument: length={}, should be between 2 and 3", lengthArg);
      }
      final Object valueArg = arguments.evaluate(0, executionContext);
      final String valueArgString = valueArg == null ? "A" : valueArg.toString();
      // Only the first character of the value decides the range.
      char valueChar = valueArgString.isEmpty() ? 'A' : Character.toUpperCase(valueArgString.charAt(0));
      // Anything outside A-Z, such as digits or accented letters, falls into the first range.
      if (valueChar < 'A' || 'Z' < valueChar) {
        valueChar = 'A';
      }
      // '@' and '[' are the characters just before 'A' and just after 'Z'. They act as "not found
      // yet" markers for the range bounds.
      char rangeStart = '@';
      char rangeEnd = '[';
      char prevChar = 0;
      for (final char splitterChar : splitterChars) {
        // Starting from 0, this also rejects duplicate split characters. Each one must be strictly
        // greater than the previous one.
        if (prevChar >= splitterChar) {
          throw new DispException("AlphaSplit evaluation error, split characters are not ordered alphabetically: {}", splitCharsStr);
        }
        prevChar = splitterChar;
        // rangeStart ends as the greatest split character that is less than or equal to the value.
        // rangeEnd ends as the smallest split character greater than the value. For 'C' with
        // 'ABDX', these are 'B' and 'D'.
        if (splitterChar > rangeStart && splitterChar <= valueChar) {
          rangeStart = splitterChar;
        }
        if (splitterChar < rangeEnd && splitterChar > valueChar) {
          rangeEnd = splitterChar;
        }
      }
      if (rangeStart < 'A') {
        throw new DispException("AlphaSplit evaluation error, unexpected error: AlphaSplit({}, {}, {})", valueArgString, splitCharsStr, lengthArg);
      }
      // With no split character after the value, the range runs to 'Z'. Otherwise it ends one
      // letter before the next split character, so 'D' becomes 'C'.
      if (rangeEnd > 'Z') {
        rangeEnd = 'Z';
      } else {
        --rangeEnd;
      }
      if (length == 1) {
        return new String(new char[] { rangeStart });
      }
      if (length == 2) {
        return new String(new char[] { rangeStart, rangeEnd });
      }
      return new String(new char[] { rangeStart, '-', rangeEnd });
    }
    throw new DispException("AlphaSplit evaluation exception: invalid number of arguments");
  }
}

package escort.wf.disp.db;

/**
 * String which should be escaped in the expression
 */
class EscapedString extends SqlExpression {

	public EscapedString(String expression) {
		super(expression);
	}

	@Override
	public String toString() {
		// Capacity leaves room for the quotes and an E prefix; escaping may still grow the
		// builder.
		return appendEscaped(new StringBuilder(expression.length() + 4), expression).toString();
	}

	/**
	 * appends the string argument as a quoted SQL literal, escaping single quotes with a backslash
	 * 
	 * @param accumulator builder to append to
	 * @param source string to append
	 * @return the accumulator
	 */
	public static StringBuilder appendEscaped(StringBuilder accumulator, String source) {
		// Strings without a single quote are wrapped as a plain literal with backslashes
		// untouched; only when a quote exists is the E'' form used, where backslashes are doubled
		// and each quote becomes \'. Example: it's becomes E'it\'s'.
		int afterLastQuotePos = 0;
		int quotePos = source.indexOf("'");
		boolean hasQuotes = false;
		while (quotePos > -1) {
			if (!hasQuotes) {
				hasQuotes = true;
				accumulator.append("E'");
			}
			accumulator.append(source.substring(afterLastQuotePos, quotePos).replace("\\", "\\\\")).append("\\'");
			afterLastQuotePos = quotePos + 1;
			quotePos = source.indexOf("'", afterLastQuotePos);
		}
		if (!hasQuotes) {
			accumulator.append("'").append(source).append("'");
		} else {
			// Appends the text after the last quote, with backslashes doubled, and closes the
			// literal.
			accumulator.append(source.substring(afterLastQuotePos).replace("\\", "\\\\")).append("'");
		}
		return accumulator;
	}

}

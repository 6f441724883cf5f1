package cgi.exparser.util;

/**
 * Helper class to keep track of the progress of parsing
 */
public final class StringProgressor {

    public static final char EOL_CHAR = Character.MAX_VALUE;

    /**
     * Interface to skip char that meet certain criteria
     */
    public interface CharTester {
        boolean isAcceptable(char ch);
    }

    private final String string;
    private final int length;

    private int position;

    /**
     * Construct for a string source
     */
    public StringProgressor(String string) {
        this.string = string;
        this.length = string.length();
    }

    @Override
    public String toString() {
        return "{l:" + length + ", p:" + position + ", '" + string + "'}";
    }

    /**
     * Current position
     */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * move position relative to the current one, clamped to the string bounds
     *
     * @return position
     */
    public int move(int relPosition) {
        // Moving is clamped, so moving back from 0 or past the end never throws.
        position += relPosition;
        if (position < 0) {
            position = 0;
        } else if (position > length) {
            position = length;
        }
        return position;
    }

    /**
     * Progress the current position 1 place and return the char at old position
     *
     * @return EOL_CHAR at EOL, otherwise char at current position
     */
    public char progress() {

        // Past the end this returns EOL_CHAR without advancing, so repeated calls are safe.
        return (position < length) ? string.charAt(position++) : EOL_CHAR;
    }

    public boolean progressOnMatch(char testChar) {

        if (position < length && string.charAt(position) == testChar) {
            position++;
            return true;
        }
        return false;
    }

    /**
     * Probe the character at the current position
     *
     * @return EOL_CHAR at EOL, otherwise char
     */
    public char probe() {

        return (position < length) ? string.charAt(position) : EOL_CHAR;
    }

    /**
     * Probe specified number of characters forward.
     *
     * @return a substring
     */
    public String probe(int len) {

        // Fewer than len characters are returned near the end. A negative len throws.
        return string.substring(position, Math.min(position + len, length));
    }

    private static final CharTester WHITE_SPACE_CHAR_TESTER = ch -> ch == ' ' || ch == '\n' || ch == '\t' || ch == '\r';

    /**
     * Skip whitespace and progress current position.
     *
     * @return number of white space skipped
     */
    public int skipWhiteSpace() {

        return skip(WHITE_SPACE_CHAR_TESTER);
    }

    /**
     * Skip characters approved by charTester
     *
     * @return number of characters skipped
     */
    public int skip(CharTester charTester) {

        int startPosition = position;

        while (position < length && charTester.isAcceptable(string.charAt(position))) {
            position++;
        }

        return position - startPosition;
    }

    public String skipOnMatch(String stringToSkip, boolean ignoreCase) {

        int skippingLength = stringToSkip.length();

        // A mismatch or a stretch running past the end returns null and leaves the position
        // unchanged.
        if (string.regionMatches(ignoreCase, position, stringToSkip, 0, skippingLength)) {
            // When case is ignored, the text as written in the source is returned.
            String matchedRegion = ignoreCase ? string.substring(position, position + skippingLength) : stringToSkip;

            position += skippingLength;

            return matchedRegion;
        }

        return null;
    }

    /**
     * Keeps skipping characters that are acceptable by the specified CharTester
     *
     * @return the skipped chars
     */
    public String next(CharTester charTester) {

        int startPosition = position;

        while (position < length && charTester.isAcceptable(string.charAt(position))) {
            position++;
        }

        return string.substring(startPosition, position);
    }

    /**
     * Progress each character and forward to callback
     *
     * @return number of character processed
     */
    public int processInCallback(CharTester callback) {

        int startPosition = position;

        // The position moves only when the callback accepts a character; the first rejected
        // character ends the processing and stays at the current position.
        while (position < length) {
            if (callback.isAcceptable(string.charAt(position))) {
                position++;
            } else {
                break;
            }
        }

        return position - startPosition;
    }

    /**
     * Is current position at end of line
     */
    public boolean eol() {
        return position >= length;
    }
}

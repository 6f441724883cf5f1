package cgi.exparser.lang.parsers;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.util.StringProgressor;

/**
 * Returning null means "not mine, nothing consumed", so callers can try the next parser at the
 * same position.
 */
public interface EvaluatableParser<C> {

	/**
	 * Extracts {@link Evaluatable} object from the first position of {@link StringProgressor}
	 * @param stringProgressor contains a string to extract from
	 * @return extracted token or <code>null</code>
	 */
	Evaluatable<C> parse(StringProgressor stringProgressor);

}

/*
 * Core contract for anything computed against a context of type C, with static helpers that
 * tolerate a null evaluatable.
 */
package cgi.exparser.lang;

public interface Evaluatable <C> {
	Object evaluate (C context);
	
	static <T> Object evaluate (Evaluatable <T> evaluatable, T context) {
		return evaluatable == null ? null : evaluatable.evaluate (context);
	}
	
	/**
	 * A null evaluatable, a null result and an empty string all come back as null, so callers test
	 * a single case.
	 */
	static <T> String evaluateAsString (Evaluatable <T> evaluatable, T context) {
		if (evaluatable != null) {
			Object evalResult = evaluatable.evaluate(context);
			if (evalResult != null) {
				String stringResult = evalResult.toString();
				if (!stringResult.isEmpty()) return stringResult;
			}
		}
		
		return null;
	}
}

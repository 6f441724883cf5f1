/*
 * An evaluatable that also exposes a recalculate step.
 */
package cgi.exparser.lang;

public interface Recalculatable<C> extends Evaluatable<C> {
	void recalculate();
}

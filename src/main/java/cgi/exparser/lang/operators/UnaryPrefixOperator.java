/*
 * Renders the operator name before its operand; a null operand prints as <null>.
 */
package cgi.exparser.lang.operators;

public abstract class UnaryPrefixOperator<C> extends UnaryOperator<C> {
	@Override
	public String toString(Object source) {
		return getName() + (source == null ? "<null>" : source.toString());
	}
}

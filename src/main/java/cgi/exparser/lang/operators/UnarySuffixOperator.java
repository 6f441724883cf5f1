/*
 * Renders the operand followed by the operator name; a null operand prints as <null>.
 */
package cgi.exparser.lang.operators;

public abstract class UnarySuffixOperator<C> extends UnaryOperator<C> {
	@Override
	public String toString(Object source) {
		return (source == null ? "<null>" : source.toString()) + getName();
	}
}

/*
 * Placeholder method that keeps a name, reports it wrapped as <unresolved:name>, and returns null
 * whenever executed.
 */
package cgi.exparser.lang.methods;

import cgi.exparser.lang.expressions.MethodArguments;

public class UnresolvedMethod<C> extends NamedMethod<C> {
	public UnresolvedMethod(String name) {
		super();
		setName(name);
	}

	@Override
	public Object execute(C context, MethodArguments<C> arguments) {
		return null;
	}

	@Override
	public String getName() {
		return "<unresolved:" + super.getName() + ">";
	}

}

package cgi.exparser.lang.methods;

import cgi.exparser.lang.HasName;
import cgi.exparser.lang.expressions.MethodArguments;

/**
 * Method that carries the name it is registered under and prints calls as name(arg1, arg2).
 */
public abstract class NamedMethod<C> extends AbstractMethod<C> implements HasName {
	/**
	 * Null until setName is called; toString then prints calls as null(...).
	 */
	private String name;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString(MethodArguments<C> arguments) {
		StringBuilder stringBuilder = new StringBuilder(24);
		// getName() rather than the field, so subclasses can decorate the printed name.
		stringBuilder.append(getName()).append("(");
		for (int index = 0; index < arguments.size(); index++) {
			if (index > 0) {
				stringBuilder.append(", ");
			}
			// The unevaluated expression, so a call prints its argument source rather than any
			// value.
			Object argument = arguments.get(index);
			stringBuilder.append(argument == null ? "<null>" : argument.toString());
		}
		stringBuilder.append(")");
		return stringBuilder.toString();
	}
}

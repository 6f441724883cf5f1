package cgi.exparser.lang.operators;

import cgi.exparser.lang.HasName;

/**
 * Base of every operator; holds the symbol the operator was registered under. Equality stays
 * identity-based, as each registered operator is a single instance.
 */
public abstract class Operator implements HasName {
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
	public String toString() {
		// Null until setName is called, so toString can return null.
		return name;
	}
}

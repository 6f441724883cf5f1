/*
 * An object with a settable name, which VariableRegistry assigns on registration.
 */
package cgi.exparser.lang;

public interface HasName {
	String getName();
	void setName(String name);
}

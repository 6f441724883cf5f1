package cgi.exparser;

import cgi.exparser.lang.Evaluatable;

/**
 * Supplies variables that were not registered up front, looked up by name.
 */
public interface VariableResolver<C> {

    public Evaluatable<C> lookup(String name);
}

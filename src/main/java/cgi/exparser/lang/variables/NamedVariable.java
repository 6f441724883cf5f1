package cgi.exparser.lang.variables;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.HasName;

/**
 * Variable that carries the name it is registered under; subclasses supply the evaluation.
 */
public abstract class NamedVariable<C> implements Evaluatable<C>, HasName {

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
        // Prints the name, which is null until setName is called. NamedConstant inherits this, so
        // constants print by name.
        return getName();
    }
}

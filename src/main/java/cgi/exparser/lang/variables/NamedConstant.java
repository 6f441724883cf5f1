package cgi.exparser.lang.variables;

import cgi.exparser.lang.Immutable;

/**
 * Named variable with a fixed value, such as Pi or true; being immutable, expressions over it are
 * folded at parse time.
 */
public class NamedConstant<C> extends NamedVariable<C> implements Immutable<C> {

    /**
     * Fixed at construction. The name is set separately and is what toString prints, not the
     * value.
     */
    private final Object value;

    public NamedConstant(Object value) {
        this.value = value;
    }

    @Override
    public Object evaluate(C executionContext) {
        return value;
    }
}

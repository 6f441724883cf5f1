package cgi.exparser.lang.variables;

import cgi.exparser.lang.Immutable;

import java.util.Objects;

/**
 * Fixed value that ignores the execution context. Equal values give equal constants, so the
 * parser context can share them.
 */
public class Constant<C> implements Immutable<C> {

    private final Object value;

    public Constant(Object value) {
        this.value = value;
    }

    @Override
    public Object evaluate(C executionContext) {
        return value;
    }

    /**
     * The raw value, without quotes: a string constant 'abc' prints as abc.
     */
    @Override
    public String toString() {
        return String.valueOf(value);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null value, and equals treats two null constants as
        // equal, so hash and equality agree.
        return Objects.hashCode(value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Classes are compared exactly, so a subclass instance never equals a Constant holding the
        // same value.
        if (obj == null || getClass() != obj.getClass())
            return false;
        final Constant<?> other = (Constant<?>) obj;
        return Objects.equals(value, other.value);
    }
}

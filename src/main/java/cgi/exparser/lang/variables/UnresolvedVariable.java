package cgi.exparser.lang.variables;

/**
 * Variable that is known to exist (if it will be  resolved later) but couldn't be resolved at the time of parsing.
 *
 * @param <T> Type of execution context.
 */
public class UnresolvedVariable<T> extends NamedVariable<T> {

    public UnresolvedVariable(String name) {
        // Prefix name so it can't be resolved later
        super.setName("UNRESOLVED_" + name);
    }

    @Override
    public Object evaluate(T executionContext) {
        return null;
    }
}

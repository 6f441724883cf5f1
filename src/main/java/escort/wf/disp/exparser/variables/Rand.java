package escort.wf.disp.exparser.variables;

import cgi.exparser.lang.variables.NamedVariable;

import escort.wf.disp.driver.context.DispContext;

/**
 * Exposes the random generator as a bare name, so expressions can use it without parentheses.
 */
public class Rand extends NamedVariable<DispContext> {

    /**
     * Each evaluation calls the generator again, so two references in one expression can yield
     * different values.
     */
    @Override
    public Object evaluate(DispContext executionContext) {
        //We are referencing a method under a new name so we can reference
        //it without parentheses because it's dropped right into our
        //pre-populated context.
        return escort.wf.disp.exparser.methods.Rand.generate();
    }

}

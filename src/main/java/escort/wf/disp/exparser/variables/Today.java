/*
 * Evaluates to a new Date on every call, the moment of evaluation; the context is ignored.
 */
package escort.wf.disp.exparser.variables;

import cgi.exparser.lang.variables.NamedVariable;

import escort.wf.disp.driver.context.DispContext;

import java.util.Date;

public class Today extends NamedVariable<DispContext> {

    @Override
    public Object evaluate(DispContext executionContext) {
        return new Date();
    }

}

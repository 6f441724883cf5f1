/*
 * Inverts the result of Equal.compute and so shares Equal's type handling; the cast requires that
 * result to be a Boolean.
 */
package escort.wf.disp.exparser.operators;

import cgi.exparser.lang.Evaluatable;

import escort.wf.disp.driver.context.DispContext;

public class NotEqual extends Equal {
    @Override
    public Object compute(DispContext context,
            Evaluatable<DispContext> argument1, Evaluatable<DispContext> argument2) {
        return !(Boolean)super.compute(context, argument1, argument2);
    }

    @Override
    public int getPriority() {
        return 3;
    }
}

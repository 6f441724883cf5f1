/*
 * Negates the operand's truth value from BooleanUtils.getBoolean: null and "no" yield true, "yes"
 * or 1 yield false, and unconvertible values throw.
 */
package escort.wf.disp.exparser.operators;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.operators.UnaryPrefixOperator;

import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.exparser.util.BooleanUtils;

public class Not extends UnaryPrefixOperator<DispContext> {
    @Override
    public Object compute(DispContext executionContext, Evaluatable<DispContext> argument) {
        return !BooleanUtils.getBoolean(argument.evaluate(executionContext));
    }
}

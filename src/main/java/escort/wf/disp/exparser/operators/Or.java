/*
 * Logical or with short-circuit: argument2 is evaluated only when argument1 converts to false
 * through BooleanUtils.getBoolean, and the result is a boolean.
 */
package escort.wf.disp.exparser.operators;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.operators.SymmetricalBinaryOperator;

import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.exparser.util.BooleanUtils;

public class Or extends SymmetricalBinaryOperator<DispContext> {
    @Override
    public Object compute(DispContext context,
            Evaluatable<DispContext> argument1, Evaluatable<DispContext> argument2) {
        boolean boolean1 = BooleanUtils.getBoolean(argument1.evaluate(context));
        if (boolean1) {
            return true;
        }
        return BooleanUtils.getBoolean(argument2.evaluate(context));
    }

    @Override
    public int getPriority() {
        // Priority 1, below NotEqual's 3 and the arithmetic operators.
        return 1;
    }

    @Override
    public boolean isConstant(Object argument1, Object argument2) {
        // Besides the base class test, a true Boolean argument on either side makes the expression
        // constant, since compute then returns true whatever value the other side has.
        if (super.isConstant(argument1, argument2)) {
            return true;
        }
        if ((argument1.getClass() == Boolean.class) && ((Boolean)argument1)) {
            return true;
        }
        if ((argument2.getClass() == Boolean.class) && ((Boolean)argument2)) {
            return true;
        }
        return false;
    }
}

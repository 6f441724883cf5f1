/*
 * Evaluates the left then the right operand and returns whatever MultUtils.objectMultObject
 * produces for the pair.
 */
package escort.wf.disp.exparser.operators;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.operators.SymmetricalBinaryOperator;

import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.exparser.util.MultUtils;

public class Mult extends SymmetricalBinaryOperator<DispContext> {
    @Override
    public Object compute(DispContext context,
            Evaluatable<DispContext> argument1, Evaluatable<DispContext> argument2) {
        Object value1 = argument1.evaluate(context);
        Object value2 = argument2.evaluate(context);
        return MultUtils.objectMultObject(value1, value2);
    }
    
    @Override
    public int getPriority() {
        // Shares priority 6 with Mod, above the 5 of Plus and Minus.
        return 6;
    }

}

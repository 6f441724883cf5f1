/*
 * Evaluates the left then the right operand of a binary minus and returns
 * AddUtils.objectMinusObject for the pair, which handles numbers, dates, strings and nulls.
 */
package escort.wf.disp.exparser.operators;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.operators.BinaryOperator;

import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.exparser.util.AddUtils;

public class Minus extends BinaryOperator<DispContext> {
    @Override
    public Object compute(DispContext context,
            Evaluatable<DispContext> argument1, Evaluatable<DispContext> argument2) {
        Object value1 = argument1.evaluate(context);
        Object value2 = argument2.evaluate(context);
        return AddUtils.objectMinusObject(value1, value2);
    }
    
    @Override
    public int getPriority() {
        // Same priority as Plus, below the 6 of Mult and Mod.
        return 5;
    }
}

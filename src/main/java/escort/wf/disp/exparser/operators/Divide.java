/*
 * Divides the first operand by the second, leaving all conversion, null and type rules to
 * DivideUtils.objectDivByObject.
 */
package escort.wf.disp.exparser.operators;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.operators.BinaryOperator;

import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.exparser.util.DivideUtils;

public class Divide extends BinaryOperator<DispContext>
{
    @Override
    public Object compute(DispContext context, Evaluatable<DispContext> argument1, Evaluatable<DispContext> argument2)
    {
        Object value1 = argument1.evaluate(context);
        Object value2 = argument2.evaluate(context);
        
        // Null handling and numeric conversion are left to DivideUtils.
        return DivideUtils.objectDivByObject(value1, value2);
    }

    @Override
    public int getPriority()
    {
        // Priority 6 is the highest here, above Concat and the comparisons at 4, so 'A' || 6 / 2
        // divides before joining.
        return 6;
    }
}

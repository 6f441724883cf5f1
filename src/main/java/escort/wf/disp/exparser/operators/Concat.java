/*
 * Joins the text forms of two operands, treating a null operand as missing: null || 'A' gives "A",
 * 'A' || 5 gives "A5", and two nulls give null.
 */
package escort.wf.disp.exparser.operators;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.operators.BinaryOperator;

import escort.wf.disp.driver.context.DispContext;

public class Concat extends BinaryOperator<DispContext>
{
    @Override
    public Object compute(DispContext context, Evaluatable<DispContext> argument1, Evaluatable<DispContext> argument2)
    {
        // Both operands are evaluated before the null checks, so neither side is skipped.
        Object value1 = argument1.evaluate(context);
        Object value2 = argument2.evaluate(context);

        // Null comes back only when both sides are null; an empty string stays an empty string.
        if (value1 == null)
            return (value2 == null) ? null : value2.toString();

        if (value2 == null)
            return value1.toString();

        return value1.toString() + value2.toString();
    }

    /**
     * Above = and &lt;&gt;, below + and -: 'A' || 'B' = 'AB' compares the joined text, and
     * 'N' || A + 1 adds first.
     */
    @Override
    public int getPriority()
    {
        return 4;
    }
    
    @Override
    public boolean isConstant(Object argument1, Object argument2)
    {
        if (super.isConstant(argument1, argument2))
            return true;
        
        if (argument1.getClass() == Boolean.class && !((Boolean) argument1))
            return true;
        
        if (argument2.getClass() == Boolean.class && !((Boolean) argument2))
            return true;
        
        return false;
    }    
}

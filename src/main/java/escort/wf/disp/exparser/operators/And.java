/*
 * Logical AND for the expression language, converting each operand with BooleanUtils.getBoolean
 * and stopping early on false.
 */
package escort.wf.disp.exparser.operators;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.operators.SymmetricalBinaryOperator;

import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.exparser.util.BooleanUtils;

public class And extends SymmetricalBinaryOperator<DispContext>
{
    @Override
    public Object compute(DispContext context, Evaluatable<DispContext> argument1, Evaluatable<DispContext> argument2)
    {
        boolean boolean1 = BooleanUtils.getBoolean(argument1.evaluate(context));
        
        // Short-circuit: when the first operand is false the second is never evaluated, so its
        // side effects or errors do not happen.
        if (boolean1 == false)
            return false;
        
        return BooleanUtils.getBoolean(argument2.evaluate(context));
    }

    @Override
    public int getPriority()
    {
        // Lowest priority among these operators: Equal is 3, comparisons and Concat are 4, Divide
        // is 6.
        return 2;
    }
    
    @Override
    public boolean isConstant(Object argument1, Object argument2)
    {
        // Beyond the base rule, a constant false on either side makes the result constant, since
        // false AND x is always false.
        if (super.isConstant(argument1, argument2))
            return true;
        
        // Because argument1 and argument2 are symmetrical either is comparable to the constant operand
        
        if (argument1.getClass() == Boolean.class && !((Boolean) argument1))
            return true;
        
        if (argument2.getClass() == Boolean.class && !((Boolean) argument2))
            return true;
        
        return false;
    }    
}

/*
 * Computes the remainder of two integer operands, accepting only Integer or Long values, and
 * returns null when the left operand is null.
 */
package escort.wf.disp.exparser.operators;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.operators.BinaryOperator;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;

public class Mod extends BinaryOperator<DispContext> {
    @Override
    public Object compute(DispContext context, 
            Evaluatable<DispContext> argument1, Evaluatable<DispContext> argument2) {
        Object value1 = argument1.evaluate(context);
        // A null or zero left operand returns before argument2 is evaluated, so the right side is
        // then checked neither for type nor for zero.
        if (value1 == null) {
            return null;
        }
        Class<?> value1class = value1.getClass();
        if ((value1class != Integer.class) && (value1class != Long.class)) {
            throw new DispException("MOD operation error: invalid data type {}",
                    value1class.getName());
        }
        long long1 = ((Number)value1).longValue();
        if (long1 == 0L) {
            // Boxed as Integer 0 even when the left operand is a Long.
            return 0;
        }
      
        Object value2 = argument2.evaluate(context);
        if (value2 == null) {
            throw new DispException("MOD operation error: can't divide by null");
        }
        Class<?> value2class = value2.getClass();
        if (value2class == Integer.class) {
            int int2 = (Integer)value2;
            if (int2 == 0) { 
                throw new DispException("MOD operation error: can't divide by zero");
            }
            // The remainder takes the left operand's sign, as Java's % does: -7 mod 3 gives -1. An
            // Integer divisor yields an Integer result and a Long divisor a Long.
            return (int)(long1 % int2);
        }
        if (value2class == Long.class) {
            long long2 = (Long)value2;
            if (long2 == 0L) { 
                throw new DispException("MOD operation error: can't divide by zero");
            }
            return long1 % long2;
        }
        throw new DispException("MOD operation error: invalid data type {}",
                value2class.getName());
    }
    
    @Override
    public int getPriority() {
        return 6;
    }
}

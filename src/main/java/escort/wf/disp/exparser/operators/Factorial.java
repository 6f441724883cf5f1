/*
 * Postfix factorial for Integer operands from 0 to 20, returning null for a null operand. The
 * product is built in a long and comes back as an Integer when it fits and as a Long otherwise,
 * e.g. 12! = 479001600 stays an Integer while 13! = 6227020800 becomes a Long.
 */
package escort.wf.disp.exparser.operators;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.operators.UnarySuffixOperator;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;

public class Factorial extends UnarySuffixOperator<DispContext>
{
    @Override
    public Object compute(DispContext executionContext, Evaluatable<DispContext> argument)
    {
        Object value = argument.evaluate(executionContext);

        if (value == null)
            return null;

        if (value.getClass() != Integer.class)
            throw new DispException("Only Integer is acceptable: {}", value.getClass().getName());

        long intValue = (Integer)value;

        // 20! = 2432902008176640000 still fits in a long, so the product can be built without
        // overflow for every accepted value.
        if (intValue > 20)
            throw new DispException("Can't calculate {}! It is too much ...", intValue);
        else if (intValue < 0)
            throw new DispException("Can't calculate {}!", intValue);
        else if (intValue == 0)
            return 1;

        long result = 1L;

        for (long num = 1; num <= ((Number) value).longValue(); num++)
        {
            result *= (num);
        }

        if (result > Integer.MAX_VALUE)
        	return result;
        else
        	return (int)result;
    }
}

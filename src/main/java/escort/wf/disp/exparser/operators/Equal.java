/*
 * Equality test across nulls, numbers, dates and strings. Both operands are evaluated, then
 * compute(Object, Object) picks a rule by their runtime classes: null equals null, zero or empty
 * text, values of the same class use equals, and mixed Number, Date and String pairs go to
 * CompareUtils. Any other type is compared through its toString text.
 */
package escort.wf.disp.exparser.operators;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.operators.SymmetricalBinaryOperator;

import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.exparser.util.CompareUtils;

import java.util.Date;

/**
 * Equal supports following data types:
 * 
 *  NULL        .. generates TRUE when compared with NULL, zero and empty string.
 *  Number      .. type conversion with Number class 
 *  String      .. 
 *  Date        .. type conversion with Date class
 *  
 */
public class Equal extends SymmetricalBinaryOperator<DispContext>
{
    @Override
    public Object compute(DispContext context, Evaluatable<DispContext> argument1, Evaluatable<DispContext> argument2)
    {
        Object value1 = argument1.evaluate(context);
        Object value2 = argument2.evaluate(context);

        return compute(value1, value2);
    }
    
    /**
     * Being symmetric, each mixed pair goes to the same CompareUtils call whichever side it is on,
     * e.g. 5 = '5' and '5' = 5 both use numberEqualString.
     */
    public Object compute(Object value1, Object value2)
    {
        if (value1 == null)
            return compareWithNull(value2);

        if (value2 == null)
            return compareWithNull(value1);

        // Values of the same class use equals directly, with no cross-type conversion; two Doubles
        // are compared below with the numeric tolerance, so 0.1 + 0.2 = 0.3.
        if (value1.getClass() == value2.getClass() && !(value1 instanceof Double))
            return value1.equals(value2);

        // Mixed numeric classes such as Integer 1 and Long 1 reach numberEqualNumber, because the
        // same-class shortcut did not apply.
        if (value1 instanceof Number)
        {
            if (value2 instanceof Number)
                return CompareUtils.numberEqualNumber((Number) value1, (Number) value2);

            if (value2.getClass() == String.class)
                return CompareUtils.numberEqualString((Number) value1, value2);

            if (value2 instanceof Date)
                return CompareUtils.dateEqualNumber((Date) value2, (Number) value1);

            // A right side that is not a Number, String or Date, e.g. a Boolean, is compared by
            // its text.
            return CompareUtils.numberEqualString((Number) value1, value2.toString());
        }

        if (value1 instanceof Date)
        {
            if (value2 instanceof Number)
                return CompareUtils.dateEqualNumber((Date) value1, (Number) value2);

            if (value2 instanceof Date)
                return CompareUtils.dateEqualDate((Date) value1, (Date) value2);

            if (value2 instanceof String)
                return CompareUtils.dateEqualString((Date) value1, value2);

            return CompareUtils.dateEqualString((Date) value1, value2.toString());
        }

        if (value1.getClass() == String.class)
        {
            if (value2 instanceof Number)
                return CompareUtils.numberEqualString((Number) value2, value1);

            if (value2.getClass() == String.class)
                return value1.equals(value2);

            if (value2 instanceof Date)
                return CompareUtils.dateEqualString((Date) value2, value1);

            return value1.equals(value2.toString());
        }

        // Neither side is a Number, Date or String here, so the left side is reduced to its text
        // and the remaining checks follow the String branch.
        value1 = value1.toString();

        if (value1 == null)
            return compareWithNull(value2);

        if (value2 instanceof Number)
            return CompareUtils.numberEqualString((Number) value2, value1);

        if (value2.getClass() == String.class)
            return value1.equals(value2);

        if (value2 instanceof Date)
            return CompareUtils.dateEqualString((Date) value2, value1);

        return value1.equals(value2.toString());
    }

    /**
     * Decides value = null: null, numeric zero and the empty string equal null, while " " or any
     * other type, such as a Boolean or Date, does not.
     */
    private Object compareWithNull(Object value)
    {
        if (value == null)
            return true;

        if (value instanceof Number)
            return CompareUtils.isZero((Number) value);

        if (value.getClass() == String.class)
        {
            String stringValue = value.toString();
            return (stringValue == null || stringValue.isEmpty());
        }

        return false;
    }

    @Override
    public int getPriority()
    {
        // Binds looser than comparisons and Concat at 4 but tighter than And at 2.
        return 3;
    }
    
}

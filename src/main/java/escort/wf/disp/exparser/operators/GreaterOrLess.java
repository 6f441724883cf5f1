/*
 * Shared base for the ordering operators Gt, Ge, Lt and Le. compute evaluates both operands and
 * hands the values to the subclass, which answers through greaterThan by swapping or negating it.
 * greaterThan orders numbers by double value, strings lexicographically, and mixed Number, Date
 * and String pairs through CompareUtils; a null operand is compared as zero or empty text by
 * greaterThanNull and lessThanNull. Unsupported pairs throw a DispException naming both classes.
 */
package escort.wf.disp.exparser.operators;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.operators.BinaryOperator;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.exparser.util.CompareUtils;

import java.math.BigInteger;
import java.util.Date;

public abstract class GreaterOrLess extends BinaryOperator<DispContext>
{
    @Override
    public final Object compute(DispContext context, Evaluatable<DispContext> argument1, Evaluatable<DispContext> argument2)
    {
        // Final, so every subclass evaluates argument1 before argument2 in the same way.
        Object value1 = argument1.evaluate(context);
        Object value2 = argument2.evaluate(context);

        return compute(value1, value2);
    }
    
    /**
     * Gt, Ge, Lt and Le each answer through greaterThan, so all four share the same type and null
     * rules.
     */
    protected abstract boolean compute(Object value1, Object value2);

    /**
     * Valid data types are:
     * 
     *  Number  .. type conversion is performed
     *  Date
     *  String
     *  NULL
     */
    protected final boolean greaterThan(Object value1, Object value2)
    {
        // A null left side is read as null > value2, which lessThanNull answers as value2 < null,
        // e.g. null > -3 is true and null > 'x' is false.
        if (value1 == null) 
            return lessThanNull(value2);
        
        // value1 is non-null here, so value1 > null is decided by its sign, emptiness or type.
        if (value2 == null) 
            return greaterThanNull(value1);
        
        if (value1 instanceof Number)
        {
            if (value2 instanceof Number)
                return ((Number) value1).doubleValue() > ((Number) value2).doubleValue();
            
            if (value2.getClass() == String.class)
                return CompareUtils.numberMoreThanString ((Number) value1, value2);
            
            // Operands are swapped to fit the dateLessThanNumber signature: number > date is asked
            // as date < number.
            if (value2 instanceof Date)
                return CompareUtils.dateLessThanNumber ((Date) value2, (Number) value1);
        }
        
        else if (value1 instanceof Date)
        {
            if (value2 instanceof Date)
                return CompareUtils.dateMoreThanDate ((Date) value1, (Date) value2);
            
            if (value2 instanceof String)
                return CompareUtils.dateMoreThanString ((Date) value1, value2);

            if (value2 instanceof Number)
                return CompareUtils.dateMoreThanNumber ((Date) value1, (Number) value2);
        }
        
        else if (value1.getClass() == String.class)
        {
            if (value2.getClass() == String.class)
                return value1.toString().compareTo(value2.toString()) > 0;

            // Swapped as well: string > number is asked as number < string.
            if (value2 instanceof Number)
                return CompareUtils.numberLessThanString ((Number) value2, value1);
            
            if (value2 instanceof Date)
                return CompareUtils.dateLessThanString((Date) value2, value1);
        }

        // Reached for any pair not handled above, e.g. a Number against a Boolean; the message
        // reports class simple names, not the values.
        value1 = value1.getClass().getSimpleName();
        value2 = value2.getClass().getSimpleName();
        
        throw new DispException("{}: Can't compare {} and {}", getClass().getSimpleName(), value1, value2);
    }    
    
    /**
     * Answers value > null: positive numbers, non-empty strings and every Date are greater, while
     * zero, negatives and '' are not. Integer, BigInteger, Short and Double are compared with
     * compareTo, other Number classes through doubleValue, and other types throw.
     */
    private boolean greaterThanNull(Object value)
    {
        if (value == null) 
            return false;
        
        if (value instanceof Number)
        {
            if (value instanceof Integer)
                return ((Integer) value).compareTo(0) > 0;
            if (value instanceof BigInteger)
                return ((BigInteger) value).compareTo(BigInteger.ZERO) > 0;
            if (value instanceof Short)
                return ((Short) value).compareTo((short)0) > 0;

            // Convert other arguments to double
            if (value instanceof Double)
                return ((Double) value).compareTo(0.0) > 0;

            return ((Number)value).doubleValue() > 0;
        }
        
        else if (value.getClass() == String.class)
        {
            return !value.toString().isEmpty();
        }
        
        else if (value instanceof Date)
            return true;
        
        throw new DispException("{}: Can't compare {} and null", getClass().getSimpleName(), value);    
    }
    
    /**
     * Answers value < null: only negative numbers are less, while strings, dates and zero are not,
     * e.g. -1 < null is true and '' < null is false. Other types throw.
     */
    private boolean lessThanNull(Object value)
    {
        if (value == null) 
            return false;
        
        if (value instanceof Number)
        {
            if (value instanceof Integer)
                return ((Integer) value).compareTo(0) < 0;
            
            if (value instanceof BigInteger)
                return ((BigInteger) value).compareTo(BigInteger.ZERO) < 0;
            
            if (value instanceof Short)
                return ((Short) value).compareTo((short)0) < 0;

            // Convert other arguments to double
            
            if (value instanceof Double)
                return ((Double) value).compareTo(0.0) < 0;

            return ((Number)value).doubleValue() < 0;
        }
        
        else if (value.getClass() == String.class)
            return false;
        
        else if (value instanceof Date)
            return false;
        
        throw new DispException("{}: Can't compare {} and null", getClass().getSimpleName(), value);    
    }    

    /**
     * Valid data types are:
     * 
     *  Number      .. type conversion is performed
     *  Date
     *  String
     *  NULL      
     */
    protected final boolean greaterThan2(Object value1, Object value2)
    {
        if (value1 == null) 
        {
            if (value2 == null) 
                return false;
            
            if (value2 instanceof Number)
                return 0.0 > ((Number) value2).doubleValue();
            
            if (value2.getClass() == String.class)
                return false;
          
            if (value2 instanceof Date)
                return false;
        }
        
        else if (value1 instanceof Number)
        {
            if (value2 == null) 
                return ((Number) value1).doubleValue() > 0.0;
            
            if (value2 instanceof Number)
                return ((Number) value1).doubleValue() > ((Number) value2).doubleValue();
            
            if (value2.getClass() == String.class)
                return CompareUtils.numberMoreThanString ((Number) value1, value2);
            
            if (value2 instanceof Date)
                return CompareUtils.dateLessThanNumber ((Date) value2, (Number) value1);
          
        }
        
        else if (value1 instanceof Date)
        {
            if (value2 == null) 
                return true;
            
            if (value2 instanceof Number)
                return CompareUtils.dateMoreThanNumber ((Date) value1, (Number) value2);
            
            if (value2 instanceof Date)
                return CompareUtils.dateMoreThanDate ((Date) value1, (Date) value2);

            if (value2 instanceof String)
                return CompareUtils.dateMoreThanString ((Date) value1, value2);
            
        }
        
        else if (value1.getClass() == String.class)
        {
            if (value2 == null) 
                return true;
            
            if (value2 instanceof Number)
                return CompareUtils.numberLessThanString ((Number) value2, value1);

            if (value2.getClass() == String.class)
                return value1.toString().compareTo(value2.toString()) > 0;

            if (value2 instanceof Date)
                return CompareUtils.dateLessThanString((Date) value2, value1);
        }

        // Nulls are named "null" because either side may be null when this point is reached, e.g.
        // null against a Boolean.
        value1 = (value1 == null) ? "null" : value1.getClass().getSimpleName();
        value2 = (value2 == null) ? "null" : value2.getClass().getSimpleName();
        
        throw new DispException("{}: Can't compare {} and {}", getClass().getSimpleName(), value1, value2);
    }
    
    @Override
    public int getPriority()
    {
        // Same priority as Concat at 4, above Equal at 3 and And at 2, below Divide at 6.
        return 4;
    }
}

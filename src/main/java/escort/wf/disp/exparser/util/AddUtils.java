/*
 * Implements the addition, subtraction and negation rules the expression operators apply to values
 * that may be Number, Date, String or null. Strings are parsed first as a number and then as a
 * date through Converter, and the parsed value re-enters the same typed methods. Dates move by
 * whole days through DateUtils.addDays, and a date minus a date gives a whole-day count. Addition
 * dispatches on the left operand through numberPlusObject, datePlusObject or stringPlusObject,
 * while subtraction dispatches on the right operand and subtracting a number is built as adding
 * its negation. Unsupported combinations throw DispException.
 */
package escort.wf.disp.exparser.util;

import cgi.exparser.util.Converter;

import escort.wf.disp.driver.DispException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

public class AddUtils {

    /**
     * 86,400,000 ms; the long literal 1000L makes the last multiplication long.
     */
    private static final long MS_PER_DAY = 24 * 60 * 60 * 1000L;
    
    //------------------------------------------------------------------------------------------
    // date + (Object) -> Date
    //------------------------------------------------------------------------------------------

    public static Date datePlusObject(Date date, Object days) {
        // A null day count returns the same Date unchanged.
        if (days == null) {
            return date;
        }
        if (days.getClass() == String.class) {
            return datePlusString(date, days.toString());
        }
        if (days instanceof Number) {
            return datePlusNumber(date, (Number)days);
        }
        throw new DispException("Can't add '{}' to Date", days.getClass().getName());
    }

    //------------------------------------------------------------------------------------------
    // date + (Number) -> Date
    //------------------------------------------------------------------------------------------

    public static Date datePlusNumber(Date date, Number days) {
        int wholeDays;
        // Only a Double is rounded, half up: 2.5 gives 3 and -2.5 gives -2. Other types truncate
        // through intValue, so a Float 2.7 gives 2 and a Long is narrowed to int.
        if (days instanceof Double) {
            wholeDays = (int)Math.round(days.doubleValue());
        } else {
            wholeDays = days.intValue();
        }
        return DateUtils.addDays(date, wholeDays);
    }

    //------------------------------------------------------------------------------------------
    // date + (String) -> Date
    //------------------------------------------------------------------------------------------
    
    public static Date datePlusString(Date date, String days) {
        // A string Converter cannot read as a number is rejected; a date string is not tried here.
        Number daysNumber = Converter.parseNumber(days);
        if (daysNumber == null) {
            throw new DispException("Can't convert String '{}' to Number", days);
        }
        return datePlusNumber(date, daysNumber);
    }

    //------------------------------------------------------------------------------------------
    // number + number -> number
    //------------------------------------------------------------------------------------------

    public static Number numberPlusNumber(Number number1, Number number2) {
        // Type promotion: int+int stays int, any Double gives double, otherwise long; unlisted
        // types such as BigDecimal fall through to double, as does a Float or BigDecimal added
        // to a long.
        if (number1 instanceof Integer) {
            // Worked cases: Integer 2 + Integer 3 gives Integer 5, Integer 2 + Long 3 gives Long
            // 5, Integer 2 + Double 0.5 gives Double 2.5; Integer plus Float or Short leaves these
            // ifs and reaches the final double sum.
            if (number2 instanceof Integer) {
                return number1.intValue() + number2.intValue();
            }
            if (number2 instanceof Double) {
                return number1.doubleValue() + number2.doubleValue();
            }
            if (number2 instanceof Long) {
                return number1.longValue() + number2.longValue();
            }
        } else if (number1 instanceof Double) {
            return number1.doubleValue() + number2.doubleValue();
        } else if (number1 instanceof Long) {
            // Long plus Integer, Long or Short keeps long arithmetic, while Long 5 + Float 0.5
            // gives Double 5.5.
            if (number2 instanceof Double || number2 instanceof Float || number2 instanceof BigDecimal) {
                return number1.doubleValue() + number2.doubleValue();
            }
            return number1.longValue() + number2.longValue();
        }
        return number1.doubleValue() + number2.doubleValue();
    }

    //------------------------------------------------------------------------------------------
    // number + string -> Object
    //------------------------------------------------------------------------------------------

    public static Object numberPlusString(Number number, String string) {
        // The number parse is tried first, so a string readable as both is added as a number.
        // Otherwise the string must read as a date and the number becomes its day offset: 3 plus a
        // date string gives that date three days later.
        Number otherNumber = Converter.parseNumber(string);
        if (otherNumber != null) {
            return numberPlusNumber(number, otherNumber);
        }
        Date date = Converter.parseDateRelaxed(string);
        if (date != null) {
            return datePlusNumber(date, number);
        }
        throw new DispException("Can't add '{}' and '{}'", number.getClass().getName(), string);
    }

    //------------------------------------------------------------------------------------------
    // number + date -> date
    //------------------------------------------------------------------------------------------

    public static Date numberPlusDate(Number number, Date date) {
        return datePlusNumber(date, number);
    }

    //------------------------------------------------------------------------------------------
    // number + object -> object
    //------------------------------------------------------------------------------------------

    public static Object numberPlusObject(Number number, Object object) {
        // Adding null yields the number itself, so 5 + null gives 5.
        if (object == null) {
            return number;
        }
        if (object instanceof Number) {
            return numberPlusNumber(number, (Number)object);
        }
        if (object instanceof Date) {
            // With a date on either side the number is a day count, so 3 + date and date + 3 give
            // the same result.
            return datePlusNumber((Date)object, number);
        }
        if (object instanceof String) {
            return numberPlusString(number, object.toString());
        }
        throw new DispException("Can't add '{}' and '{}'", number.getClass().getName(), 
                object.getClass().getName());
    }

    //------------------------------------------------------------------------------------------
    // string + ...
    //------------------------------------------------------------------------------------------

    public static Object stringPlusNumber(String string, Number number) {
        // Addition with a string is treated as symmetric, so this reuses numberPlusString with the
        // operands swapped.
        return numberPlusString(number, string);
    }

    public static Date stringPlusDate(String string, Date date) {
        return datePlusString(date, string);
    }

    public static Object stringPlusString(String string1, String string2) {
        // The first string decides the meaning: a numeric first string goes to numberPlusString,
        // so two numeric strings sum as numbers; a date first string requires the second to be a
        // day count.
        Number number1 = Converter.parseNumber(string1);
        if (number1 != null) {
            return numberPlusString(number1, string2);
        }
        Date date1 = Converter.parseDateRelaxed(string1);
        if (date1 != null) {
            return datePlusString(date1, string2);
        }
        throw new DispException("Can't add '{}' and '{}'", string1, string2);
    }

    public static Object stringPlusObject(String string, Object object) {
        if (object != null) {
            if (object instanceof Number) {
                return numberPlusString((Number)object, string);
            }
            if (object instanceof Date) {
                return datePlusString((Date)object, string);
            }
            if (object instanceof String) {
                // The operands are swapped here: the non-null object becomes the first string of
                // stringPlusString, so its parse decides the result type.
                return stringPlusString(object.toString(), string);
            }
            throw new DispException("Can't add '{}' to '{}'", 
                object.getClass().getName(), string);
        } else {
            // String plus null returns the string's parsed value alone, a Number or a Date, not
            // the original string.
            Number number = Converter.parseNumber(string);
            if (number != null) {
                return number;
            }
            Date date = Converter.parseDateRelaxed(string);
            if (date != null) {
                return date;
            }
            throw new DispException("Can't add 'null' to '{}'", string);
        }
    }

    //------------------------------------------------------------------------------------------
    // Object + Object
    //------------------------------------------------------------------------------------------

    public static Object objectPlusObject(Object object1, Object object2) {
        // Dispatch follows the left operand's type; the right operand may be any supported type or
        // null.
        if (object1 != null) {
            if (object1 instanceof Number) {
                return numberPlusObject((Number)object1, object2);
            }
            if (object1 instanceof Date) {
                return datePlusObject((Date)object1, object2);
            }
            if (object1 instanceof String) {
                return stringPlusObject(object1.toString(), object2);
            }
            throw new DispException("Can't add '{}' to '{}'", 
                    object1.getClass().getName(), object2);
        }
        // A null left operand swaps the sides, so null + 5 becomes 5 + null and returns 5 through
        // numberPlusObject; two nulls give null.
        if (object2 == null) {
            return null;
        }
        return objectPlusObject(object2, object1);
    }

    public static Number negative(Number number) {
        // Negation keeps the boxed type, so an Integer stays an Integer and a BigDecimal stays a
        // BigDecimal; Short and Byte are not listed and throw.
        if (number instanceof Integer) {
            return -number.intValue();
        }
        if (number instanceof Double) {
            return -number.doubleValue();
        }
        if (number instanceof Long) {
            return -number.longValue();
        }
        if (number instanceof BigDecimal) {
            return ((BigDecimal)number).negate();
        }
        if (number instanceof BigInteger) {
            return ((BigInteger)number).negate();
        }
        if (number instanceof Float) {
            return -number.floatValue();
        }
        throw new DispException("Can't negate '{}'", number.getClass().getCanonicalName());
    }

    public static Number negative(String string) {
        // Only numeric strings can be negated; a date string throws.
        Number number = Converter.parseNumber(string);
        if (number != null) {
            return negative(number);
        }
        throw new DispException("Can't calculate negative of '{}'", string);
    }

    public static Number negative(Object object) {
        // Null propagates, so the negation of a missing value is still null.
        if (object == null) { 
            return null;
        }
        if (object instanceof Number) {
            return negative((Number)object);
        }
        if (object.getClass() == String.class) {
            return negative(object.toString());
        }
        throw new DispException("Can't calculate negative of '{}'", object.getClass().getName());
    }

    /**
     * floorDiv counts whole days since the epoch in UTC, rounding times before the epoch down to
     * the earlier day. Two instants an hour apart across UTC midnight therefore differ by 1, while
     * two at opposite ends of one UTC day differ by 0.
     */
    public static Integer dateMinusDate(Date date, Date otherDate) {
        // Do not consider time:
        long dateDay = Math.floorDiv(date.getTime(), MS_PER_DAY);
        long otherDateDay = Math.floorDiv(otherDate.getTime(), MS_PER_DAY);
        // The day difference is narrowed to int for the Integer result.
        return (int)(dateDay - otherDateDay);
    }

    public static Object objectMinusNumber(Object object, Number number) {
        // Subtraction adds the negated number: null - 3 gives -3, 10 - 3 gives
        // numberPlusNumber(10, -3) = 7, and a date minus 3 moves three days back.
        if (object == null) { 
            return negative(number);
        }
    
        if (object instanceof Number) {
            return numberPlusNumber((Number)object, negative(number));
        }
        if (object instanceof Date) {
            return datePlusNumber((Date)object, negative(number));
        }
        // A string is read as a number first, then as a date; one that is neither falls through to
        // the exception.
        if (object.getClass() == String.class) {
            Number objectNumber = Converter.parseNumber(object.toString());
            if (objectNumber != null) {
                return numberPlusNumber(objectNumber, negative(number));
            }
            Date objectDate = Converter.parseDateRelaxed(object.toString());
            if (objectDate != null) {
                return datePlusNumber(objectDate, negative(number));
            }
        }
        throw new DispException("Can't substract number from '{}'", object.getClass().getName());
    }

    public static Number objectMinusDate(Object object, Date date) {
        if (object == null) { 
            return Integer.MIN_VALUE; // null - Date
        }
    
        if (object instanceof Date) {
            return dateMinusDate((Date)object, date);
        }
        // A number on the left cannot have a date subtracted from it; only dates and date strings
        // reach dateMinusDate.
        if (object.getClass() == String.class) {
            Date objectDate = Converter.parseDateRelaxed(object.toString());
            if (objectDate != null) {
                return dateMinusDate(objectDate, date);
            }
        }
        throw new DispException("Can't substract date from object '{}'", object.getClass().getName());
    }

    public static Object objectMinusString(Object object, String string) {
        if (object == null) { 
            // With a null left side only a numeric right string is allowed, and the result is its
            // negation.
            Number stringNumber = Converter.parseNumber(string);
            if (stringNumber != null) {
               return negative(stringNumber); 
            }    
            throw new DispException("Can't substract '{}' from null", string); 
        }
            
        if (object instanceof Number) {
            Number stringNumber = Converter.parseNumber(string);
            if (stringNumber != null) {
               return numberPlusNumber((Number)object, negative(stringNumber)); 
            }
            throw new DispException("Can't substract '{}' from Number", string);
        }
        
        if (object instanceof Date) {
            // For a date on the left the string is tried as a day count first, then as a date:
            // date - "3" moves three days back, and date minus a date string gives the Integer day
            // difference.
            Number stringNumber = Converter.parseNumber(string);
            if (stringNumber != null) {
                return datePlusNumber((Date)object, negative(stringNumber));
            }
            Date stringDate = Converter.parseDateRelaxed(string);
            if (stringDate != null) {
                return dateMinusDate((Date)object, stringDate);
            }
            throw new DispException("Can't substract '{}' from Date", string);
        }
        
        if (object instanceof String) {
            // A string left operand is parsed once, and the method recurses with the Number or
            // Date so the branches above handle it.
            Number objectNumber = Converter.parseNumber((String)object);
            if (objectNumber != null) {
                return objectMinusString(objectNumber, string);
            }
            Date objectDate = Converter.parseDateRelaxed((String)object);
            if (objectDate != null) {
                return objectMinusString(objectDate, string);
            }
            throw new DispException("Can't substract '{}' from '{}'", string, object);
        }
        
        throw new DispException("Can't substract '{}' from '{}'", 
                string, object.getClass().getName());
    }

    public static Object objectMinusObject(Object object1, Object object2) {
        // Unlike objectPlusObject, dispatch here follows the right operand's type, and the left
        // side is resolved inside each objectMinus method.
        if (object2 != null) {
            if (object2 instanceof Number) {
                return objectMinusNumber(object1, (Number)object2);
            }
            if (object2 instanceof Date) {
                return objectMinusDate(object1, (Date)object2);
            }
            if (object2 instanceof String) {
                return objectMinusString(object1, object2.toString());
            }
            throw new DispException("Can't substract '{}' from '{}'", 
                    object2.getClass().getName(), object1);
        } else {
            if (object1 == null) {
                return null;
            }
            if (object1 instanceof Number) {
                return object1; // x - null = x
            }
            if (object1 instanceof Date) {
                return Integer.MAX_VALUE; // Date - null
            }
            if (object1 instanceof String) {
                // A string minus null returns the string's parsed number or date, reusing
                // stringPlusObject's null branch.
                return stringPlusObject(object1.toString(), null);
            }
            throw new DispException("Can't substract null from '{}' ({})", 
                    object1.getClass().getName(), object1);
        }
    }
}

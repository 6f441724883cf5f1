/*
 * Supplies the comparison rules between dates, numbers and strings used by the expression
 * operators. A string operand is converted to the other side's type through Converter, to a date
 * with parseDateRelaxed or to a number with parseNumber, and a failed conversion throws
 * DispException, except that an empty string compared with a date gives a fixed result. Number
 * equality allows a tolerance of PRACTICAL_ZERO unless both sides are Integer, while number
 * ordering compares plain double values. A date compared with a number gives fixed answers, with
 * only a zero number counting as below a date.
 */
package escort.wf.disp.exparser.util;

import cgi.exparser.util.Converter;

import escort.wf.disp.driver.DispException;

import java.util.Date;

public class CompareUtils {

    /**
     * Absolute tolerance: a value whose magnitude is below 0.000001 counts as zero, so 0.1 + 0.2 -
     * 0.3, about 5.6e-17, is treated as zero.
     */
    static final double PRACTICAL_ZERO = 1e-6;

    static final long MS_PER_DAY = 24 * 60 * 60 * 1000L;

    public static boolean isZero(Number number) {
        Class<?> clazz = number.getClass();
        // Integer, Short and Long are tested exactly by class; any other Number, including Byte or
        // BigDecimal, uses the double tolerance, so 0.0000005 counts as zero.
        if (clazz == Integer.class) {
            return (number.intValue() == 0);
        } else if (clazz == Short.class) {
            return (number.intValue() == 0);
        } else if (clazz == Long.class) {
            return (number.longValue() == 0);
        } else {
            double doubleNumber = number.doubleValue();
            return ((-PRACTICAL_ZERO < doubleNumber) && (doubleNumber < PRACTICAL_ZERO));
        }
    }

    private static boolean isDoubleZero(double doubleNumber) {
        return ((-PRACTICAL_ZERO < doubleNumber) && (doubleNumber < PRACTICAL_ZERO));
    }

    // An empty string is never equal to a date; any other unparsable string is an error.
    public static boolean dateEqualString(Date date, Object object) {
        String string = object.toString();
        Date stringDate = Converter.parseDateRelaxed(string);
        if (stringDate == null) {
            if (!string.isEmpty()) {
                throw new DispException("Can't convert String '{}' to Date", string);
            } else {
                return false;
            }
        }
        return dateEqualDate(date, stringDate);
    }

    static boolean dateNotEqualString(Date date, Object object) {
        return !dateEqualString(date, object);
    }

    public static boolean dateLessThanString(Date date, Object object) {
        String string = object.toString();
        Date stringDate = Converter.parseDateRelaxed(string);
        if (stringDate == null) {
            if (!string.isEmpty()) {
                throw new DispException("Can't convert String '{}' to Date", string);
            } else {
                return false; // date < undefined = false
            }
        }
        // The arguments are reversed: date < s is evaluated as s > date.
        return dateMoreThanDate(stringDate, date);
    }

    public static boolean dateMoreThanString(Date date, Object object) {
        String string = object.toString();
        Date stringDate = Converter.parseDateRelaxed(string);
        if (stringDate == null) {
            if (!string.isEmpty()) {
                throw new DispException("Can't convert String '{}' to Date", string);
            } else {
                return true; // date > undefined = true
            }
        }
        return dateMoreThanDate(date, stringDate);
    }

    public static boolean dateLessOrEqualString(Date date, Object object) {
        String string = object.toString();
        Date stringDate = Converter.parseDateRelaxed(string);
        if (stringDate == null) {
            if (!string.isEmpty()) {
                throw new DispException("Can't convert String '{}' to Date", string);
            } else {
                // As with <, an empty string makes <= false and >= true, treating it as below
                // every date.
                return false;
            }
        }
        return dateMoreOrEqualDate(stringDate, date);
    }

    public static boolean dateMoreOrEqualString(Date date, Object object) {
        String string = object.toString();
        Date stringDate = Converter.parseDateRelaxed(string);
        if (stringDate == null) {
            if (!string.isEmpty()) {
                throw new DispException("Can't convert String '{}' to Date", string);
            } else {
                return true;
            }
        }
        return dateMoreOrEqualDate(date, stringDate);
    }

    public static boolean dateMoreOrEqualDate(Date date1, Date date2) {
        // Written as not-after so that equal instants count as greater or equal.
        return !date2.after(date1);
    }

    public static boolean dateMoreThanDate(Date date1, Date date2) {
        return date1.after(date2);
    }

    public static boolean dateEqualDate(Date date1, Date date2) {
        // Date.equals compares milliseconds, so two dates on the same day at different times are
        // not equal.
        return date1.equals(date2);
    }

    /**
     * Fixed answers: a date never equals a number or is below one, and it is above or at least
     * equal to a number only when that number is zero, so date > 0 is true and date > 5 false.
     */
    public static boolean dateEqualNumber(Date date, Number number) {
        return false;
    }

    static boolean dateNotEqualNumber(Date date, Number number) {
        return true;
    }

    public static boolean dateLessThanNumber(Date date, Number number) {
        return false;
    }

    public static boolean dateLessOrEqualNumber(Date date, Number number) {
        return false;
    }

    public static boolean dateMoreThanNumber(Date date, Number number) {
        return isZero(number);
    }

    public static boolean dateMoreOrEqualNumber(Date date, Number number) {
        return isZero(number);
    }

    private static Number stringToNumber(Object object) {
        String string = object.toString();
        Number stringNumber = Converter.parseNumber(string);
        if (stringNumber == null) {
            // An unparsable string throws rather than comparing as false.
            throw new DispException("Can't convert String '{}' to Number", string);
        }
        return stringNumber;    
    }

    public static boolean numberEqualString(Number number, Object object) {
        return numberEqualNumber(number, stringToNumber(object));
    }

    static boolean numberNotEqualString(Number number, Object object) {
        return !numberEqualString(number, object);
    }

    public static boolean numberLessThanString(Number number, Object object) {
        Number stringNumber = stringToNumber(object);
        // Ordering compares plain double values with no tolerance, so 1.0 < "1.0000001" is true
        // even though numberEqualNumber treats the pair as equal.
        return number.doubleValue() < stringNumber.doubleValue();
    }

    public static boolean numberMoreThanString(Number number, Object object) {
        Number stringNumber = stringToNumber(object);
        return number.doubleValue() > stringNumber.doubleValue();
    }

    public static boolean numberLessOrEqualString(Number number, Object object) {
        Number stringNumber = stringToNumber(object);
        return number.doubleValue() <= stringNumber.doubleValue();
    }

    public static boolean numberMoreOrEqualString(Number number, Object object) {
        Number stringNumber = stringToNumber(object);
        return number.doubleValue() >= stringNumber.doubleValue();
    }

    public static boolean numberEqualNumber(Number number1, Number number2) {
        // Two Integers compare exactly; any other pair is equal when its difference is within
        // PRACTICAL_ZERO, so Long 1000000 and Long 1000001 differ but 1.0 and 1.0000005 are equal.
        if ((number1.getClass() == Integer.class) && (number2.getClass() == Integer.class)) {
            return number1.intValue() == number2.intValue();
        }
        return isDoubleZero(number1.doubleValue() - number2.doubleValue());
    }
}

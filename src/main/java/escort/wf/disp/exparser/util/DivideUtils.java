/*
 * Divides two expression operands, each a Number, a String holding a number, or any object, and
 * returns a Number. Strings are turned into numbers by Converter.parseNumber, and the object
 * variants dispatch on runtime type to the typed ones. Every path ends in numberDivByNumber, which
 * divides in double arithmetic and then narrows the result. A null dividend gives a null result,
 * while a null divisor, an unparseable string or an unsupported type raises DispException.
 */
package escort.wf.disp.exparser.util;

import cgi.exparser.util.Converter;

import escort.wf.disp.driver.DispException;

/**
 * Divide utils.
 */
public class DivideUtils {

    // Number/Number
    public static Number numberDivByNumber(Number left, Number right) {
        // Both operands are widened to double whatever their classes, so 7 / 2 yields 3.5 rather
        // than integer division.
        double quotient = left.doubleValue() / right.doubleValue();
        // If the result is an integer use integer as result
        long roundedQuotient = Math.round(quotient);
        // A quotient with no fractional part is narrowed: 6 / 3 gives 2.0, which rounds to 2 and
        // returns Integer 2, while 1e10 / 1 is outside the int range and returns Long 10000000000.
        if (CompareUtils.isZero(quotient - roundedQuotient)) {
            if ((Integer.MIN_VALUE <= roundedQuotient) && (roundedQuotient <= Integer.MAX_VALUE)) {
                return (int) roundedQuotient;
            }
            return roundedQuotient;
        }
        // A fractional quotient such as 3.5 stays a Double.
        return quotient;
    }

    // Number/String
    public static Number numberDivByString(Number left, String right) {
        // A null from the parser means the string is not a number, and the divisor text is
        // reported.
        Number rightNum = Converter.parseNumber(right);
        if (rightNum == null)
            throw new DispException("Can't divide '{}' by '{}'", left.getClass().getName(), right);
        return numberDivByNumber(left, rightNum);
    }

    // Number/variable
    public static Number numberDivByObject(Number left, Object right) {
        // Unlike objectDivByNumber, a null divisor is an error rather than a null result.
        if (right == null)
            throw new DispException("Can't divide '{}' by '{}'", left.getClass().getName(), right);
        if (right instanceof Number)
            return numberDivByNumber(left, (Number) right);
        // Strings are parsed, and any other type, such as Boolean, is rejected.
        if (right.getClass() == String.class)
            return numberDivByString(left, right.toString());
        throw new DispException("Can't divide '{}' by '{}'", left.getClass().getName(), right.getClass().getName());
    }

    // String/Number
    public static Number stringDivByNumber(String left, Number right) {
        Number leftNum = Converter.parseNumber(left);
        if (leftNum == null)
            throw new DispException("Can't divide '{}' by '{}'", left, right.getClass().getName());
        return numberDivByNumber(leftNum, right);
    }

    // String/String
    public static Number stringDivByString(String left, String right) {
        Number leftNum = Converter.parseNumber(left);
        if (leftNum == null)
            throw new DispException("Can't divide '{}' by '{}'", left, right);
        Number rightNum = Converter.parseNumber(right);
        if (rightNum == null)
            throw new DispException("Can't divide '{}' by '{}'", left, right);
        return numberDivByNumber(leftNum, rightNum);
    }

    // String/variable
    public static Number stringDivByObject(String left, Object right) {
        // The null divisor is checked before the dividend is parsed, so a null divisor is the
        // error reported even when the left string is also unparseable.
        if (right == null)
            throw new DispException("Can't divide '{}' by '{}'", left, right);
        Number leftNum = Converter.parseNumber(left);
        if (leftNum == null)
            throw new DispException("Can't divide '{}' by '{}'", left, right.getClass().getName());
        return numberDivByObject(leftNum, right);
    }

    // variable/Number
    public static Number objectDivByNumber(Object left, Number right) {
        // A null dividend yields null, so missing values propagate through the expression.
        if (left == null)
            return null;
        if (left instanceof Number)
            return numberDivByNumber((Number) left, right);
        if (left.getClass() == String.class)
            return stringDivByNumber(left.toString(), right);
        throw new DispException("Can't divide '{}' by '{}'", right.getClass().getName(), left.getClass().getName());
    }

    // variable/String
    public static Number objectDivByString(Object left, String right) {
        // Even with a null dividend the divisor string must parse: null / "5" returns null, but
        // null / "abc" throws.
        if (left == null) {
            Number rightNum = Converter.parseNumber(right);
            if (rightNum == null)
                throw new DispException("Can't divide '{}' by '{}'", left, right);
            return null;
        }
        if (left instanceof Number)
            return numberDivByString((Number) left, right);
        if (left.getClass() == String.class)
            return stringDivByString(left.toString(), right);
        throw new DispException("Can't divide '{}' by '{}'", left.getClass().getName(), right);
    }

    // variable/variable
    public static Number objectDivByObject(Object left, Object right) {
        // For a null dividend this matches objectDivByString: null over a Number or a numeric
        // string is null, while null over null or over any other value throws.
        if (left == null) {
            if (right == null)
                throw new DispException("Can't divide '{}' by '{}'", left, right);
            if (right instanceof Number)
                return null;
            if (right.getClass() == String.class) {
                Number rightNum = Converter.parseNumber(right.toString());
                if (rightNum != null)
                    return null;
            }
            throw new DispException("Can't divide '{}' by '{}'", left, right);
        }
        if (left instanceof Number)
            return numberDivByObject((Number) left, right);
        if (left.getClass() == String.class)
            return stringDivByObject(left.toString(), right);
        throw new DispException("Can't divide '{}' by '{}'", left, right);
    }
}

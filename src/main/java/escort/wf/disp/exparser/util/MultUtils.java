/*
 * Multiplies two expression operands that may be Numbers, numeric Strings or arbitrary objects,
 * returning a Number. Strings are parsed with Converter.parseNumber, and the typed and object
 * variants all end in numberMultNumber, which picks int, long or double arithmetic from the exact
 * operand classes. A null operand yields null rather than failing, and unparseable strings or
 * unsupported types raise DispException.
 */
package escort.wf.disp.exparser.util;

import cgi.exparser.util.Converter;

import escort.wf.disp.driver.DispException;

/**
 * Mult utils.
 */
public class MultUtils {

    /**
     * Dispatch compares exact classes, so only Integer, Long and Double are accepted on the left,
     * and a Short, Float or BigDecimal left operand throws.
     */
    public static Number numberMultNumber(Number left, Number right) {
        Class<?> leftClass = left.getClass();
        Class<?> rightClass = right.getClass();

        if (leftClass == Integer.class) {
            if (rightClass == Integer.class) {
                // The product is computed in int before boxing, so an overflow wraps around
                // instead of widening to long.
                return left.intValue() * right.intValue();
            }
            else if (rightClass == Long.class) {
                return left.longValue() * right.longValue();
            }
            else {
                // Any other right class, including Float or Short, is multiplied as double.
                return left.doubleValue() * right.doubleValue();
            }
        }
        else if (leftClass == Double.class) {
            return left.doubleValue() * right.doubleValue();
        }
        else if (leftClass == Long.class) {
            if (rightClass == Double.class) {
                return left.doubleValue() * right.doubleValue();
            }
            else {
                // Every right operand that is not a Double is multiplied through longValue: 2L
                // times Integer 3 gives Long 6, and a Float right is truncated first.
                return left.longValue() * right.longValue();
            }
        }

        throw new DispException("Can't multiply '{}' by '{}'", leftClass.getName(), rightClass.getName());
    }

    public static Number numberMultString(Number left, String right) {
        Number rightNum = Converter.parseNumber(right);
        if (rightNum == null)
            throw new DispException("Can't multiply '{}' by '{}'", left.getClass().getName(), right);
        return numberMultNumber(left, rightNum);
    }

    public static Number numberMultObject(Number left, Object right) {
        // A null factor yields null here, whereas the divide counterpart throws.
        if (right == null) {
            return null;
        }
        if (right instanceof Number) {
            // The operands are swapped, so the right operand's class drives the dispatch: a Short
            // left with an Integer 3 right reaches the Integer branch and multiplies as double
            // instead of throwing.
            return numberMultNumber((Number) right, left);
        }
        if (right instanceof String) {
            return numberMultString(left, right.toString());
        }

        throw new DispException("Can't multiply '{}' by '{}'", right.getClass().getName(), left);
    }

    @Deprecated
    public static Number stringMultNumber(String left, Number right) {
        // Multiplication is commutative, so the operands are simply swapped into numberMultString.
        return numberMultString(right, left);
    }

    public static Number stringMultObject(String left, Object right) {
        // The left string is parsed before the right operand is looked at, so an unparseable left
        // throws even when right is null.
        Number lval = Converter.parseNumber(left);
        if (lval == null) {
            throw new DispException("Can't multiply '{}' by '{}'", left, right);
        }
        return numberMultObject(lval, right);
    }

    public static Number stringMultString(String left, String right) {
        Number lval = Converter.parseNumber(left);
        if (lval == null) {
            throw new DispException("Can't multiply '{}' by '{}'", left, right);
        }
        Number rval =  Converter.parseNumber(right);
        if (rval == null) {
            throw new DispException("Can't multiply '{}' by '{}'", left, right);
        }

        return numberMultNumber(lval, rval);
    }

    @Deprecated
    public static Number objectMultNumber(Object left, Number right) {
        return numberMultObject(right, left);
    }

    @Deprecated
    public static Number objectMultString(String left, Object right) {
        return stringMultObject(left, right);
    }

    public static Number objectMultObject(Object left, Object right) {
        // A null left gives null when the right is null, a Number or a numeric string, and any
        // other right value throws.
        if (left == null) {
            if (right == null) {
                return null;
            }
            if (right instanceof Number) {
                return null;
            }
            if (right.getClass() == String.class) {
                Number rightNum = Converter.parseNumber(right.toString());
                if (rightNum != null) {
                    return null;
                }
            }
            throw new DispException("Can't multiply '{}' by '{}'", left, right);
        }

        if (left instanceof Number) {
            return numberMultObject((Number) left, right);
        }
        if (left.getClass() == String.class) {
            return stringMultObject(left.toString(), right);
        }

        throw new DispException("Can't multiply '{}' by '{}'", left, right);
    }

}

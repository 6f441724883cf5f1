/*
 * Describes a lookup variable by name and Java type, mapping the short codes 0, 1 and 2 to String,
 * Date and Number. Identity rests on the name alone. hashCode is the name's hash, and equals
 * compares the name with the other object's toString, so a def named X equals the String X as well
 * as another def named X.
 */
package escort.wf.disp.driver.models.lookup;

import escort.wf.disp.driver.DispException;

import java.util.Date;

public class LookupVariableDef {
    public static final short STRING = 0;
    public static final short DATE = 1;
    public static final short NUMBER = 2;

    private final String name;
    private final Class<?> type;

    /**
     * Resolves the code through convertType and throws DispException for any value outside 0 to 2.
     */
    LookupVariableDef(String name, short type) {
        this.name = name;
        if ((this.type = convertType(type)) == null) {
            throw new DispException("Invalid lookup variable type: {}, {}", name, type);
        }
    }

    /**
     * Takes an already resolved class with no check; LookupVariableValue.createVariable uses this
     * form.
     */
    LookupVariableDef(String name, Class<?> type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Returns null for an unknown code such as 3, which the callers in this package treat as an
     * error.
     */
    static Class<?> convertType(short type) {
        if (type == STRING) {
            return String.class;
        } else if (type == NUMBER) {
            return Number.class;
        } else if (type == DATE) {
            return Date.class;
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        return name.equals(obj.toString());
    }

    @Override
    public String toString() {
        return name;
    }
}

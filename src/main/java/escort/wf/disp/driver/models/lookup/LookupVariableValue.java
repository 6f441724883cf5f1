/*
 * Holds one lookup variable's value, keyed by modifier and name joined as modifier,name, with its
 * type resolved from the same short codes as LookupVariableDef. Besides the key, only the modifier
 * length is kept, and both parts are cut back out of the key by position. For example, modifier M1
 * and name AMT give key M1,AMT and length 2, so the modifier is key[0,2) = M1 and the name starts
 * at index 3 = AMT.
 */
package escort.wf.disp.driver.models.lookup;

import escort.wf.disp.driver.DispException;

public class LookupVariableValue {
    private final int varModifierLength;

    private final String key;
    private final String value;
    private final Class<?> type;

    public LookupVariableValue(String varName, String varModifier, String value, short type) {
        // A null modifier throws NullPointerException here; splitting by length keeps a name that
        // contains commas intact.
        varModifierLength = varModifier.length();

        key = buildKey(varName, varModifier);
        this.value = value;
        if ((this.type = LookupVariableDef.convertType(type)) == null) {
            throw new DispException("Invalid lookup variable type: {}, {}", key, type);
        }
    }

    public LookupVariableDef createVariable() {
        return new LookupVariableDef(getVarName(), getType());
    }

    public static String buildKey(String varName, String varModifier) {
        return varModifier + "," + varName;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getVarName() {
        return key.substring(varModifierLength + 1);
    }

    public String getVarModifier() {
        return key.substring(0, varModifierLength);
    }

    public Class<?> getType() {
        return type;
    }
}

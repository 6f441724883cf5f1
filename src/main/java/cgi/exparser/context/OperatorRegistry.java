/*
 * Stores operators by name and recognizes the longest registered operator name at a
 * StringProgressor's current position.
 */
package cgi.exparser.context;

import cgi.exparser.lang.operators.Operator;
import cgi.exparser.util.StringProgressor;

import java.util.HashMap;
import java.util.Map;

public class OperatorRegistry<O extends Operator> extends AbstractRegistry {

    private final Map<CharSequence, O> lookupMap = new HashMap<>();
    /**
     * Length of the longest registered name; starting at 1 means extract always probes at least
     * one character.
     */
    private int maxNameLength = 1;

    OperatorRegistry(LangRegistryConfig registryConfig) {
        super();
        setRegistryConfig(registryConfig);
    }

    public void register(String name, O operator) {
        operator.setName(name);

        String resourceKey = buildResourceMapKey(name);
        lookupMap.put(resourceKey, operator);
        if (name.length() > maxNameLength) {
            maxNameLength = name.length();
        }
    }

    public O extract(StringProgressor stringProgressor) {

        O operator = null;
        // Shortens the probe one character at a time until a name matches, e.g. with "<" and "<="
        // registered, "<=3" matches at length 2 and "<5" falls back to "<".
        CharSequence name = buildResourceMapKey(stringProgressor.probe(maxNameLength));

        int len = name.length();
        while ((operator = lookupMap.get(name)) == null) {
            // Gives up after the one-character try fails, leaving the progressor where it was.
            if (len < 2) {
                return null;
            }
            len--;
            name = name.subSequence(0, len);
        }
        // Advances only past the matched characters, not the whole probe.
        stringProgressor.move(len);

        return operator;
    }
}

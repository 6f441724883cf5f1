package escort.server.properties;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.PropertyPlaceholderHelper;

/**
 * Helpers for loading, filtering and substituting properties.
 */
public final class PropertyManager {

    /**
     * No default-value separator, and placeholders with no value are left as they are.
     */
    private static final PropertyPlaceholderHelper PLACEHOLDER_HELPER =
            new PropertyPlaceholderHelper("${", "}", null, true);

    private PropertyManager() {
    }

    /**
     * Loads a properties resource named relative to the anchor class's package, or from the
     * classpath root when the name starts with "/".
     *
     * @throws UncheckedIOException if the resource is missing or cannot be read
     */
    public static Properties loadFromResource(String resourceName, Class<?> anchor) {
        ClassPathResource resource = new ClassPathResource(resourceName, anchor);
        try {
            return PropertiesLoaderUtils.loadProperties(resource);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to load " + resource.getDescription(), e);
        }
    }

    /**
     * Returns a new mutable map of the entries whose key starts with the prefix, e.g.
     * "pg.jdbc.client.url" becomes "url" when the prefix "pg.jdbc.client." is stripped.
     */
    public static Map<String, String> extractByPrefix(Map<?, ?> source, String prefix, boolean stripPrefix) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            // Keys are matched by their text, so non-string keys work. A null key becomes "null".
            String key = String.valueOf(entry.getKey());
            if (key.startsWith(prefix)) {
                Object value = entry.getValue();
                // A key equal to the prefix becomes "" when stripped, and an empty prefix matches
                // every key.
                result.put(stripPrefix ? key.substring(prefix.length()) : key,
                        value != null ? value.toString() : null);
            }
        }
        return result;
    }

    /**
     * Replaces each ${name} with the text of the variable of that name; names with no value stay
     * in the text unchanged.
     */
    public static String substituteVars(String text, Map<?, ?> variables) {
        // Null text returns null without reading the variables.
        if (text == null) {
            return null;
        }
        // Spring resolves placeholders found inside a resolved value as well. A circular reference
        // throws IllegalArgumentException.
        return PLACEHOLDER_HELPER.replacePlaceholders(text, name -> {
            Object value = variables.get(name);
            return value != null ? value.toString() : null;
        });
    }

    /**
     * Copies the entries as strings into the target map. Keys already in the target keep their
     * value, so entries put there first take precedence.
     */
    public static void toStringMap(Map<?, ?> source, Map<String, String> target) {
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            // String.valueOf turns a null value into the text "null".
            target.putIfAbsent(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
    }
}

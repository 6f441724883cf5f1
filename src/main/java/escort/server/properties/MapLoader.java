package escort.server.properties;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Reads properties text into mutable string maps.
 */
public final class MapLoader {

    private MapLoader() {
    }

    /**
     * Parses text in the properties file format; null text gives an empty map.
     */
    public static Map<String, String> buildPropertyMap(String propertiesText) {
        Properties properties = new Properties();
        if (propertiesText != null) {
            try {
                // A malformed Unicode escape in the text makes load throw
                // IllegalArgumentException, which is not caught here.
                properties.load(new StringReader(propertiesText));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return toMap(properties);
    }

    /**
     * Loads a properties resource named relative to the anchor class's package, or from the
     * classpath root when the name starts with "/".
     */
    public static Map<String, String> loadFromResource(String resourceName, Class<?> anchor) throws IOException {
        // Unlike PropertyManager.loadFromResource, a missing resource throws the checked
        // IOException here.
        return toMap(PropertiesLoaderUtils.loadProperties(new ClassPathResource(resourceName, anchor)));
    }

    private static Map<String, String> toMap(Properties properties) {
        // A new HashMap on every call, so callers may change it freely.
        Map<String, String> result = new HashMap<>();
        // Only entries whose key and value are both strings are copied; load always produces such
        // entries.
        for (String key : properties.stringPropertyNames()) {
            result.put(key, properties.getProperty(key));
        }
        return result;
    }
}

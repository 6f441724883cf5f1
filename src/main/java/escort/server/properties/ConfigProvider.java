package escort.server.properties;

import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

/**
 * Source of the merged application configuration.
 */
public interface ConfigProvider {

    /**
     * Returns the live configuration, not a copy: values set on it are seen by later readers, and
     * {@link #flushConfig()} reloads it in place.
     */
    Properties getConfig();

    /**
     * Copies the configuration into a new map, renaming each key with the transformer; keys it
     * maps to null are left out.
     */
    Map<String, String> getMap(Function<String, String> keyTransformer);

    /**
     * Re-reads the configuration sources, then runs the registered flush listeners.
     */
    void flushConfig();

    /**
     * The listener runs after each later flushConfig, once the reloaded values are in place.
     */
    void registerFlushListener(Runnable listener);
}

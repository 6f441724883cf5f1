package escort.server.properties;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Fills one map from several sources in turn, so later sources override earlier ones.
 */
public class MapBuilder<K, V> {

    private final Map<K, V> map;

    public MapBuilder(Supplier<? extends Map<K, V>> mapFactory) {
        // The factory is called once. build returns this same map, so putAll after build also
        // changes the map already returned.
        this.map = mapFactory.get();
    }

    /**
     * A null source is skipped.
     */
    public MapBuilder<K, V> putAll(Map<? extends K, ? extends V> source) {
        if (source != null) {
            map.putAll(source);
        }
        return this;
    }

    /**
     * Returns the filled map itself, typed as the caller needs.
     */
    @SuppressWarnings("unchecked")
    public <M extends Map<?, ?>> M build() {
        // Unchecked cast: a wrong target type fails with ClassCastException at the caller's
        // assignment.
        return (M) map;
    }
}

/*
 * Adapts a key-free loader to the cache loader and Callable; both call the no-argument load,
 * ignoring any key.
 */
package escort.server.cache.impl;

import java.util.concurrent.Callable;

public abstract class HashMapCacheKeylessLoader<V> implements HashMapCacheLoader<Object, V>, Callable<V> {
    @Override
    public V call() throws Exception {
        return load(null);
    }

    @Override
    public final V load(Object key) {
        return load();  //NOSONAR
    }

    public abstract V load();
}

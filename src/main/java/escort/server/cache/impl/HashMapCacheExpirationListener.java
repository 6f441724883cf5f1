/*
 * Receives the key of each entry the cache retires; clear() never calls it.
 */
package escort.server.cache.impl;

public interface HashMapCacheExpirationListener {
    void expired(Object key);
}

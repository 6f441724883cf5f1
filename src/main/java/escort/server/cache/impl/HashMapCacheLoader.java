/*
 * Function the cache calls, outside its lock, to compute a key's missing value.
 */
package escort.server.cache.impl;

@FunctionalInterface
public interface HashMapCacheLoader<K, V> {
    V load(K key);
}

/*
 * Gives EscortCache get methods their loader type, adding nothing to HashMapCacheLoader.
 */
package escort.server.cache;

import escort.server.cache.impl.HashMapCacheLoader;

public interface EscortCacheLoader<K, V> extends HashMapCacheLoader<K, V> {}

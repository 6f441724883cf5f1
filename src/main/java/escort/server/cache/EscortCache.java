package escort.server.cache;

import java.util.function.Predicate;

/**
 * Both get overloads take a loader that computes the value when it is absent.
 */
public interface EscortCache {

    public <K, V> V get(K key, EscortCacheLoader<K, ? extends V> loader);

    public <K, V> V get(K key, EscortCacheLoader<K, ? extends V> loader, final long expirationDelay);

    public <K> void remove(final K key);

    public void clear();

    public void clear(Predicate<Object> keyMatcher);

    /**
     * Null clears everything, a CompoundKey the keys it matches, anything else that one key.
     */
    public void flushCacheResource(Object resourceId);

}

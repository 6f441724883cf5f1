/*
 * Serves EscortCache calls by delegating each to a HashMapCache that init() builds from the
 * injected executor and the default expiration. Both setters must run before init(), and the other
 * methods dereference cache, which stays null until init() has run. The expiration is configured
 * in seconds and converted to milliseconds, and a flush listener re-reads it into the live cache.
 */
package escort.server.cache;

import escort.server.cache.impl.HashMapCache;
import escort.server.properties.ConfigProvider;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class EscortCacheMapImpl implements EscortCache {
    /**
     * Two hours: 2 * 60 * 60 * 1000 = 7,200,000 ms, offered to the config lookup as 7200 seconds.
     */
    private static final long DEFAULT_CACHE_ITEM_EXPIRATION_MS = 2 * 60 * 60 * 1000L;
    /**
     * The value is in seconds, as the name says; the cache itself counts in milliseconds.
     */
    private static final String CACHE_ITEM_EXPIRATION_PARAM = "escort.cache.expiration.sec";
    /**
     * Only one or more ASCII digits pass, so signs, decimals, spaces and an empty value fall back
     * to the default.
     */
    private static final Pattern DIGITS_ONLY_PATTERN = Pattern.compile("\\d++");

    private HashMapCache cache;
    private ScheduledExecutorService executorService;
    private ConfigProvider configProvider;

    public <K, V> V get(final K key, final EscortCacheLoader<K, ? extends V> loader) {
        return cache.get(key, loader);
    }

    public <K, V> V get(final K key, final EscortCacheLoader<K, ? extends V> loader,
            final long expirationDelay) {
        return cache.get(key, loader, expirationDelay);
    }

    public void flushCacheResource(final Object resourceId) {
        if (resourceId == null) {
            cache.clear();
        } else if (resourceId instanceof CompoundKey) {
            // Clears every key equal to this CompoundKey; equals demands the same length, then
            // ANY_KEY positions on either side match anything.
            cache.clear(((CompoundKey) resourceId)::equals);
        } else {
            cache.invalidate(resourceId);
        }
    }

    public <K> void remove(final K key) {
        cache.invalidate(key);
    }

    public void clear() {
        cache.clear();
    }

    public void clear(Predicate<Object> keyMatcher) {
        cache.clear(keyMatcher);
    }

    private long getDefaultExpirationTimeout() {
        final String expirText = configProvider.getConfig().getProperty(CACHE_ITEM_EXPIRATION_PARAM,
                Long.toString(TimeUnit.MILLISECONDS.toSeconds(DEFAULT_CACHE_ITEM_EXPIRATION_MS)));
        // Example: "60" becomes 60,000 ms, "1.5" gives 7,200,000 ms, and an absent property yields
        // "7200", hence 7,200,000 ms.
        return DIGITS_ONLY_PATTERN.matcher(expirText).matches()
                ? TimeUnit.SECONDS.toMillis(Long.parseLong(expirText))
                : DEFAULT_CACHE_ITEM_EXPIRATION_MS;
    }

    public void init() {
        assert configProvider != null : "configProvider is not initialized";
        assert executorService != null : "executorService is not initialized";
        long expirationTimeout = getDefaultExpirationTimeout();
        cache = new HashMapCache(executorService, expirationTimeout);
        // Registered only after the cache exists, so the listener never sees a null cache.
        configProvider.registerFlushListener(
                () -> cache.setDefaultExpirationTimeout(getDefaultExpirationTimeout()));
    }

    public void setExecutorService(final ScheduledExecutorService executorService) {
        this.executorService = executorService;
    }

    public void setConfigProvider(final ConfigProvider configProvider) {
        this.configProvider = configProvider;
    }

    protected HashMapCache getCache() {
        return cache;
    }
}

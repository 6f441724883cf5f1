/*
 * Caches values by key, loading a missing value through a caller-supplied loader and keeping each
 * entry for a sliding timeout that restarts on every get. Entries live both in a hash map for
 * lookup and in a doubly linked list sorted by expiration time, oldest first, so a pass that walks
 * from the oldest end removes expired entries until it meets one that has not yet expired. Values
 * are held through soft references registered with a shared queue, and the same pass retires
 * entries whose value the garbage collector dropped. That pass runs on each get and, when an
 * executor is given, in a background task scheduled for the oldest entry's expiration time. List
 * and map changes happen under the cache lock, while loading a value locks only its own entry.
 */
package escort.server.cache.impl;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Threadsafe Hash Map Cache implementation with max size stats, expiration listeners and optional background
 * clean up of expired entries.
 */
public class HashMapCache {
    /**
     * Maps each key to its entry; an entry stays here until it is retired or clear() empties the
     * map.
     */
    private final   Map<Object, CacheEntry>                  storage               = new HashMap<>();
    private         long                                     defaultExpirationTimeout;
    private final   HashMapCacheCleaner                      cacheCleanerTask;
    /**
     * Receives the soft references of values the garbage collector has cleared; removeExpired
     * polls it to retire their entries.
     */
    private final   ReferenceQueue<? super Object>           referenceQueue        = new ReferenceQueue<>();
    /**
     * Highest number of entries seen right after an insertion in get; clear() does not reset it.
     */
    private         int                                      maxSize               = 0;
    /**
     * Ends of the expiration-ordered list: oldest expires first, youngest last, and both are null
     * when the list is empty.
     */
    private         CacheEntry                               oldest;
    private         CacheEntry                               youngest;
    /**
     * Used as a weak set: only the keys matter and every value is null.
     */
    private final   Map<HashMapCacheExpirationListener, Object> expirationListeners = new WeakHashMap<>(2);

    public HashMapCache(ScheduledExecutorService executorService, long defaultExpirationTimeout) {
        // With a null executor there is no background clean-up, and expired entries are removed
        // only when get or removeExpired() runs.
        cacheCleanerTask = new HashMapCacheCleaner(executorService);
        this.defaultExpirationTimeout = defaultExpirationTimeout;
    }

    public <K, V> V get(K key, HashMapCacheLoader<K, V> loader) {
        return get(key, loader, defaultExpirationTimeout);
    }

    public <K, V> V get(K key, HashMapCacheLoader<K, V> loader, long expirationTimeout) {
        // The check runs only when assertions are enabled; with a timeout of 0 the entry's expiry
        // equals the current millisecond, so the next pass retires it because removal uses <=.
        assert expirationTimeout > 0 : "Are you crazy? Why is it you expirationTimeout=" + expirationTimeout + "? Do " +
                "you really need cache?";
        CacheEntry cacheEntry;
        synchronized (this) {
            long currentTimestamp = System.currentTimeMillis();
            // expired entries are removed on every incoming request
            cacheCleanerTask.processExpired(currentTimestamp);
            // expired entries are already gone at this point
            cacheEntry = storage.get(key);
            if (cacheEntry == null) {
                // A new entry starts with no value; the value is loaded after the cache lock is
                // released.
                storage.put(key, cacheEntry = new CacheEntry(key));
                // track maximum size
                int currentSize = storage.size();
                if (currentSize > maxSize) maxSize = currentSize;
            }
            // Runs on hits too, so every access restarts the timeout and repositions the entry in
            // the list, e.g. timeout 5000 at time 1000 gives expiry 6000.
            cacheEntry.setExpirationTime(currentTimestamp + expirationTimeout);
        }
        // We haven't blocked the whole cache while the loading is in progress, but preserved Map from modifications in
        // parallel loading of the value together with avoidance of useless recurring loadings
        return cacheEntry.getValue(loader);
    }

    /**
     * Only removes entries; unlike get it does not reschedule the background task.
     */
    public synchronized void removeExpired() {
        removeExpired(System.currentTimeMillis());
    }

    /**
     * Drops entries directly instead of retiring them, so no expiration listener is called.
     */
    public synchronized void clear() {
        storage.clear();
        // Walks from the oldest entry through every younger one, dropping links and values, so a
        // thread still holding one of these entries loads its value again.
        if (oldest != null) oldest.clearFuture();
        youngest = null;
        oldest = null;
    }

    public synchronized void clear(Predicate<Object> keyMatcher) {
        // Matches are collected first because retiring removes them from storage, which would
        // otherwise be modified while its values are being streamed.
        List<CacheEntry> matchingList = storage.values()
                .stream()
                .filter(cacheEntry -> keyMatcher.test(cacheEntry.getKey()))
                .collect(Collectors.toList());
        matchingList.forEach(CacheEntry::retire);
    }

    /**
     * Force value invalidation (expiration)
     */
    public synchronized <K> void invalidate(K key) {
        CacheEntry cacheEntry = storage.get(key);
        // An unknown key is ignored; a known one is retired now, so listeners are notified and the
        // next get loads afresh.
        if (cacheEntry != null) cacheEntry.retire();
    }

    public synchronized <K> Set<K> getKeySet() {
        // Copies under the lock so the caller can iterate the result without holding it; the cast
        // is unchecked and keys of other types are not filtered out.
        return new HashSet<>((Set<K>) storage.keySet());
    }

    public int size() {
        return storage.size();
    }

    /**
     * Listeners are referenced weakly. So if you want listener to remain in use, keep a reference to it
     * (<b>save it</b>) for as long as it should stay registered.
     */
    public synchronized void addExpirationListener(HashMapCacheExpirationListener expirationListener) {
        // A null value marks membership; registering the same listener twice keeps a single entry.
        expirationListeners.put(expirationListener, null);
    }

    /**
     * @return maximum cache size, ever stored in cache
     */
    public int maxSize() {
        return maxSize;
    }

    @Override
    public String toString() {
        return "Size: " + size() + ", Max Size: " + maxSize();
    }

    public synchronized String dump() {
        // Printing from the youngest entry shows the whole list, oldest first, with the youngest
        // in double braces, e.g. a-->b-->{{c}}.
        if (youngest != null)
            return youngest.toString();
        return null;
    }

    /**
     * Always reached with the cache lock held, so listeners run on the calling thread inside that
     * lock, after the entry has left storage.
     */
    private void retired(CacheEntry cacheEntry) {
        storage.remove(cacheEntry.getKey());
        if (!expirationListeners.isEmpty()) {
            for (HashMapCacheExpirationListener expirationListener : expirationListeners.keySet()) {
                // A null listener, possible if null was registered, is skipped.
                if (expirationListener != null) expirationListener.expired(cacheEntry.getKey());
            }
        }
    }

    /**
     * Returns the new oldest entry, or null when the list is empty, so callers can schedule the
     * next clean-up.
     */
    private CacheEntry removeExpired(long currentTimestamp) {
        CacheEntry currentOldest = oldest;
        // An entry expiring exactly at currentTimestamp counts as expired: expiry 1000 at time
        // 1000 is retired.
        while (currentOldest != null && currentOldest.getExpirationTime() <= currentTimestamp) {
            currentOldest.retire();
            // Re-reads the field instead of following links, because retire moves oldest to the
            // next entry and then clears this one's links.
            currentOldest = oldest;
        }
        Object ref;
        // Only KeyValueReference objects are registered with this queue, so the cast holds; an
        // entry whose value was collected is retired even if it has not expired.
        while ((ref = referenceQueue.poll()) != null) {
            // The reference knows only the key, so the entry is looked up by it; if nothing is
            // stored under that key the reference is simply dropped.
            CacheEntry cacheEntry = storage.get(((KeyValue) ref).getKey());
            if (cacheEntry != null)
                cacheEntry.retire();
        }
        // Read after the reference loop, since that loop may have retired the oldest entry too.
        return oldest;
    }

    public long getDefaultExpirationTimeout() {
        return defaultExpirationTimeout;
    }

    public void setDefaultExpirationTimeout(long defaultExpirationTimeout) {
        this.defaultExpirationTimeout = defaultExpirationTimeout;
    }

    /**
     * Pairs a key with an optional value; a null getValue means the value still has to be loaded.
     */
    private interface KeyValue {
        Object getKey();

        Object getValue();

        /**
         * <b>Call only within synchronized block!</b>
         */
        void clear();
    }

    /**
     * Holds the value softly so memory pressure can drop it; clear() comes from SoftReference and
     * satisfies the interface.
     */
    private static final class KeyValueReference extends SoftReference<Object> implements KeyValue {
        private final Object key;

        public KeyValueReference(Object key, Object value, ReferenceQueue<? super Object> queue) {
            // Registering with the queue lets removeExpired find entries whose value was
            // collected.
            super(value, queue);
            this.key = key;
        }

        @Override
        public final Object getKey() {
            return key;
        }

        @Override
        public final Object getValue() {
            return get();
        }
    }

    /**
     * Stands for an entry that has a key but no loaded value, both before the first load and after
     * the entry is cleared.
     */
    private static final class KeyNoValueReference implements KeyValue {
        private final Object key;

        public KeyNoValueReference(Object key) {
            this.key = key;
        }

        @Override
        public final Object getKey() {
            return key;
        }

        @Override
        public final Object getValue() {
            return null;
        }

        @Override
        public void clear() {
        }
    }

    private class CacheEntry {
        /**
         * Never null: set in the constructor and replaced, never nulled, by clear; volatile so the
         * unlocked read in getValue sees a value published by another thread.
         */
        private volatile KeyValue keyValue;
        /**
         * Neighbours in the expiration-ordered list; the older one expires no later than this
         * entry.
         */
        private          CacheEntry        older;
        private          CacheEntry        younger;
        /**
         * Absolute epoch milliseconds, compared with System.currentTimeMillis().
         */
        private          long              expirationTime;

        public CacheEntry(Object key) {
            keyValue = new KeyNoValueReference(key);
        }

        /**
         * Only this entry's lock is taken, so loads for different keys run in parallel. If the
         * loader returns null, a reference to null is stored and every later call loads again. If
         * the loader throws, keyValue is unchanged and the next call retries.
         */
        public <K, V> V getValue(HashMapCacheLoader<K, V> loader) {
            KeyValue ref = keyValue;
            Object value;
            // simple check if we don't have to add synchronised lock in case of all values are present
            if ((value = ref.getValue()) == null) {
                // Double check described in JDK 5 and higher specs
                synchronized (this) {
                    ref = keyValue;
                    if ((value = ref.getValue()) == null) {
                        @SuppressWarnings("unchecked") K castedKey = ((K) ref.getKey());
                        // The new reference keeps the same key and becomes visible to other
                        // threads through the volatile field only after the value is loaded.
                        ref = new KeyValueReference(castedKey, value = loader.load(castedKey), referenceQueue);
                        keyValue = ref;
                        value = ref.getValue();
                    }
                }
            }
            @SuppressWarnings("unchecked") V castedValue = (V) value;
            return castedValue;
        }

        public Object getKey() {
            return keyValue.getKey();
        }

        public long getExpirationTime() {
            return expirationTime;
        }

        public void setExpirationTime(long expirationTime) {
            this.expirationTime = expirationTime;
            // Must run under the cache lock, since it rewires shared list links and the oldest and
            // youngest fields.
            reposition();
        }

        /**
         * Order matters: unlink while the neighbour links are still valid, then remove from
         * storage and notify listeners, and clear last because that drops the value.
         */
        void retire() {
            unlink();
            retired(this);
            clear();
        }

        /**
         * Example: with expiries 100, 200, 300 and this entry at 250, the walk passes 300, stops
         * at 200 and inserts this between 200 and 300. At 50 it passes every entry and goes before
         * the oldest. An equal expiry stops the walk, so this entry lands on the younger side of
         * it.
         */
        private void reposition() {
            CacheEntry current;
            // walk from the youngest entry towards older ones, past this entry itself, and stop at the first one not
            // expiring later than this
            for (current = youngest; current != null && (current == this || isOlderThan(current)); current = current.older)
                ;
            // A null result with a non-empty list means this entry expires before all others, or
            // it is the only entry, where insertOlderSibling sees oldest == this and returns.
            if (current != null)
                current.insertYoungerSibling(this);
            else if (youngest == null)
                youngest = oldest = this;
            else
                oldest.insertOlderSibling(this);
        }

        /**
         * Unlinks the sibling first, so an entry already elsewhere in the list can be moved;
         * returns early when it is already in place.
         */
        private void insertYoungerSibling(CacheEntry youngerSibling) {
            if ((this == youngerSibling) || (younger == youngerSibling)) {
                return;
            }
            youngerSibling.unlink();
            if (this == youngest)
                youngest = youngerSibling;
            youngerSibling.younger = younger;
            youngerSibling.older = this;
            younger = youngerSibling;
            if (youngerSibling.younger != null)
                youngerSibling.younger.older = youngerSibling;
        }

        /**
         * Mirror of insertYoungerSibling toward the old end; reposition calls it only on the
         * oldest entry.
         */
        private void insertOlderSibling(CacheEntry olderSibling) {
            if ((this == olderSibling) || (older == olderSibling)) {
                return;
            }
            olderSibling.unlink();
            if (this == oldest)
                oldest = olderSibling;
            olderSibling.older = older;
            olderSibling.younger = this;
            older = olderSibling;
            if (olderSibling.older != null)
                olderSibling.older.younger = olderSibling;
        }

        private boolean isYoungerThan(CacheEntry other) {
            return expirationTime > other.expirationTime;
        }

        private boolean isOlderThan(CacheEntry other) {
            return expirationTime < other.expirationTime;
        }

        /**
         * Leaves this entry's own older and younger fields as they were; the insert methods
         * overwrite them and clear() nulls them.
         */
        private void unlink() {
            // Ends are fixed before neighbours, so removing the only entry leaves both youngest
            // and oldest null.
            if (this == youngest)
                youngest = older;
            if (this == oldest)
                oldest = younger;
            if (older != null)
                older.younger = younger;
            if (younger != null)
                younger.older = older;
        }

        private void clear() {
            older = null;
            younger = null;
            KeyValue ref = keyValue;
            if (ref != null) {
                // For a KeyValueReference this clears the soft reference; for a key-only reference
                // it does nothing.
                ref.clear();
                // A thread that got this entry before it was retired may still read keyValue, and
                // then loads the value for its key again.
                keyValue = new KeyNoValueReference(ref.getKey());
            }
        }

        // clears this entry and all younger ones
        private void clearFuture() {
            CacheEntry next = this;
            while (next != null) {
                CacheEntry current = next;
                // The next link is saved before clear() nulls it.
                next = next.younger;
                current.clear();
            }
        }

        private void dump(CacheEntry cacheEntry, StringBuilder stringBuilder) {
            stringBuilder.append(cacheEntry.getKey());
        }

        /**
         * Recurses to the oldest entry before printing, so output runs oldest to newest; recursion
         * depth grows with the list length.
         */
        private void dumpHistory(CacheEntry cacheEntry, StringBuilder stringBuilder) {
            if (cacheEntry == null) {
                return;
            }
            dumpHistory(cacheEntry.older, stringBuilder);
            dump(cacheEntry, stringBuilder);
            stringBuilder.append("-->");
        }

        private void dumpFuture(CacheEntry cacheEntry, StringBuilder stringBuilder) {
            if (cacheEntry == null) {
                return;
            }
            stringBuilder.append("-->");
            dump(cacheEntry, stringBuilder);
            dumpFuture(cacheEntry.younger, stringBuilder);
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            dumpHistory(older, stringBuilder);
            stringBuilder.append("{{");
            dump(this, stringBuilder);
            stringBuilder.append("}}");
            dumpFuture(younger, stringBuilder);
            return stringBuilder.toString();
        }
    }

    private class HashMapCacheCleaner implements Runnable {
        private final ScheduledExecutorService executorService;
        /**
         * Expiry time the pending run was scheduled for; Long.MAX_VALUE before the first schedule.
         */
        private       long           scheduledExpirationTime = Long.MAX_VALUE;
        /**
         * Null when no run is pending: before the first schedule and after a run finds the cache
         * empty.
         */
        private       ScheduledFuture<?>   scheduledFuture;

        HashMapCacheCleaner(ScheduledExecutorService executorService) {
            this.executorService = executorService;
        }

        /**
         * Removes expired entries and (re)schedules the background clean up for the oldest remaining entry
         */
        void processExpired(long currentTimestamp) {
            CacheEntry currentOldest = removeExpired(currentTimestamp);
            // Nothing to schedule when the cache is empty or no executor was given.
            if (currentOldest == null || executorService == null)
                return;
            // The delay below is at least 1 ms, because removeExpired has just retired every entry
            // expiring at or before currentTimestamp.
            long expirationTime = currentOldest.expirationTime;

            if (scheduledFuture == null) {
                scheduledExpirationTime = expirationTime;
                scheduledFuture = executorService.schedule(this, expirationTime - currentTimestamp, TimeUnit
                        .MILLISECONDS);
            } else if (scheduledExpirationTime > expirationTime
                    || currentTimestamp >= scheduledExpirationTime) {
                // Reached when the oldest entry now expires earlier than planned, e.g. planned
                // 9000 but oldest now 5000, or when the planned time has already been reached.
                scheduledExpirationTime = expirationTime;
                // cancel(true) interrupts this task if it has started. run() holds the same lock, so
                // it is then still waiting for it, and it sees the interrupt and leaves the
                // rescheduling to the task scheduled here.
                scheduledFuture.cancel(true);
                scheduledFuture = executorService.schedule(this, expirationTime - currentTimestamp, TimeUnit
                        .MILLISECONDS);
            }
        }

        @Override
        public void run() {
            synchronized (HashMapCache.this) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                long currentTimestamp = System.currentTimeMillis();

                // Runs the same pass as a get, so entries leave on time even when no get arrives.
                CacheEntry currentOldest = removeExpired(currentTimestamp);
                if (currentOldest == null) {
                    // With the future cleared, the next get schedules a fresh run.
                    scheduledFuture = null;
                    return;
                }
                scheduledExpirationTime = currentOldest.expirationTime;
                // The delay is positive for the same reason as in processExpired.
                scheduledFuture = executorService.schedule(this, scheduledExpirationTime -
                        currentTimestamp, TimeUnit.MILLISECONDS);
            }
        }
    }
}

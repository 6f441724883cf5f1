/*
 * Builds an EscortDaemonContext from a temporary properties file and tests the cache it provides.
 * One test checks that the expiration setting is read in seconds. Another uses latches and thread
 * states to order two loads of the same key: one load fails while another thread waits for it, and
 * the cache is cleared in between; the waiting thread must then load the value itself.
 */
package escort.server.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import escort.server.properties.PropertyLoader;
import escort.wf.config.EscortDaemonContext;

class EscortCacheMapImplTest {

    @TempDir
    Path dir;

    private EscortDaemonContext daemonContext(String config) throws Exception {
        // Each test writes its own configuration file into the temporary directory before the
        // context is built.
        Path file = Files.writeString(dir.resolve("cache.properties"), config);
        return new EscortDaemonContext(new PropertyLoader(file.toString()), false);
    }

    @Test
    void theExpirationSettingIsInSeconds() throws Exception {
        EscortDaemonContext daemonContext = daemonContext("escort.cache.expiration.sec=60\n");
        EscortCache cache = daemonContext.getCache();
        AtomicInteger loads = new AtomicInteger();
        cache.get("key", key -> loads.incrementAndGet());
        Thread.sleep(200);
        // With 60 read as seconds, the entry outlives the 200 ms sleep, so the cached first load
        // (1) is returned and no second load runs.
        assertEquals(1, (int) cache.get("key", key -> loads.incrementAndGet()));
        daemonContext.dispose();
    }

    @Test
    void aThreadWaitingForAValueLoadsItWhenTheEntryIsDroppedAndTheOtherLoadFails() throws Exception {
        // An empty file leaves every cache setting at its default.
        EscortDaemonContext daemonContext = daemonContext("");
        EscortCache cache = daemonContext.getCache();
        CountDownLatch loading = new CountDownLatch(1);
        CountDownLatch fail = new CountDownLatch(1);
        Thread failingLoad = new Thread(() -> {
            try {
                // The loader signals that it has started, then blocks until released and throws;
                // the exception reaches this get's caller, which ignores it.
                cache.get("key", key -> {
                    loading.countDown();
                    try {
                        fail.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    throw new IllegalStateException("the database is down");
                });
            } catch (IllegalStateException expected) {
                // the next request loads again
            }
        });
        failingLoad.start();
        loading.await();
        AtomicReference<Object> value = new AtomicReference<>();
        Thread waiting = new Thread(() -> value.set(cache.get("key", key -> "loaded")));
        waiting.start();
        // Waits until the second get is blocked behind the failing load of the same key.
        while (waiting.getState() != Thread.State.BLOCKED) {
            Thread.sleep(10);
        }
        // The entry is dropped while its load is still running, and only then is the load allowed
        // to fail.
        cache.clear();
        fail.countDown();
        // The joins are bounded, so a thread that never ends fails the assertion instead of
        // hanging the test.
        waiting.join(10000);
        failingLoad.join(10000);

        assertEquals("loaded", value.get());
        daemonContext.dispose();
    }
}

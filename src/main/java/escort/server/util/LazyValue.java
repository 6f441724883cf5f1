package escort.server.util;

import java.util.function.Supplier;

/**
 * Calls the supplier on the first {@link #get()} and keeps the result. A null result is not kept,
 * so the next call asks the supplier again; an exception from the supplier leaves nothing cached.
 */
public class LazyValue<T> implements Supplier<T> {

    private final Supplier<T> supplier;

    /**
     * Null while nothing is loaded.
     */
    protected volatile T value;

    public LazyValue(final Supplier<T> supplier) {
        this.supplier = supplier;
    }

    @Override
    public T get() {
        T value = this.value;
        // Double-checked locking: the lock is taken only while nothing is loaded.
        if (value == null) {
            synchronized (this) {
                value = this.value;
                if (value == null) {
                    // Runs under the lock, so concurrent first callers wait for this one load, and
                    // a slow supplier blocks them all.
                    value = supplier.get();
                    this.value = value;
                }
            }
        }
        return value;
    }

    /**
     * Drops the loaded value, so the next {@link #get()} loads it again.
     */
    public void clear() {
        // Takes the lock so that clearing cannot interleave with a load in progress.
        synchronized (this) {
            value = null;
        }
    }
}

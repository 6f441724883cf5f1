package escort.server.cache;

import java.util.function.Supplier;

/**
 * A Supplier whose result is cached, with a read-only peek and a reset.
 */
public interface CachingSupplier<T> extends Supplier<T> {
	
	/**
	 * Get cached value. If absent or cleared, then don't supply new value.
	 */
	public T probe();

	/**
	 * Resets cache.
	 */
	public void clear();
}

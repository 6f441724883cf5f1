package escort.server.cache;

import java.lang.ref.Reference;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Utility to use {@linkplain Reference custom references} for caching
 */
public class CachingRefSupplier<T> implements CachingSupplier<T> {
	
	/**
	 * Volatile so the fast path can read the reference without taking the lock.
	 */
	private volatile Reference<T> ref;
	private final Supplier<Reference<T>> supplier;
	
	/**
	 * @param supplier supplies references. If the passed reference does not hold any value,
	 * then the supplier will be called again.
	 */
	public CachingRefSupplier(final Supplier<Reference<T>> supplier) {
		this.supplier = supplier;
	}

	/**
	 * @param valueSupplier supplies the values to wrap
	 * @param referenceBuilder e.g. to create an instance of {@link WeakReference}
	 */
	public <R extends Reference<T>> CachingRefSupplier(final Supplier<T> valueSupplier,
			final Function<T, R> referenceBuilder) {
		this(() -> referenceBuilder.apply(valueSupplier.get()));
	}

	@Override
	public T get() {
		Reference<T> ref = this.ref;
		T value;
		// This uses double-checked locking: the lock is taken only when nothing is cached or the
		// cached referent was collected.
		if (ref == null || (value = ref.get()) == null) {
			synchronized (this) {
				if ((ref = this.ref) == null || (value = ref.get()) == null) {
					ref = supplier.get();
					// The value is held in a strong local first, so it cannot be collected before
					// it is returned.
					value = ref.get();
					this.ref = ref;
				}
			}
		}
		return value;
	}

	@Override
	public T probe() {
		final Reference<T> ref = this.ref;
		// This method never calls the supplier.
		return ref != null ? ref.get() : null;
	}
	
	@Override
	public void clear() {
		Reference<T> ref = this.ref;
		if (ref != null) {
			synchronized (this) {
				if ((ref = this.ref) != null) {
					// Clearing the reference also drops the value for any caller that still holds
					// the old reference.
					ref.clear();
					this.ref = null;
				}
			}
		}
	}
}

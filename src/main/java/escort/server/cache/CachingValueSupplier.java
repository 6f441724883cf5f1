/*
 * Adapts LazyValue to CachingSupplier; probe reads the inherited value field directly, so it never
 * triggers the supplier.
 */
package escort.server.cache;

import escort.server.util.LazyValue;

import java.util.function.Supplier;

/**
 * A simple implementation relying on {@link LazyValue}
 */
public class CachingValueSupplier<T> extends LazyValue<T> implements CachingSupplier<T> {
	
	public CachingValueSupplier(final Supplier<T> valueSupplier) {
		super(valueSupplier);
	}

	@Override
	public T probe() {
		return value;
	}
}

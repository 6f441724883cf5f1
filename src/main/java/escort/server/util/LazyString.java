package escort.server.util;

import java.util.function.Supplier;

/**
 * Text that is built only when first rendered with {@link #toString()}, e.g. as a log argument.
 */
public class LazyString extends LazyValue<String> {

    public LazyString(final Supplier<String> supplier) {
        super(supplier);
    }

    @Override
    public String toString() {
        // A null result prints as "null". Because null is not cached, the supplier runs again on
        // every render.
        return String.valueOf(get());
    }
}

package escort.server.util;

/**
 * Unchecked exception that records no stack trace, for errors whose message says all.
 */
public class TracelessRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 4391802560174839052L;

    public TracelessRuntimeException(String message) {
        // No cause, no suppression and no writable trace, so getStackTrace is empty and
        // addSuppressed has no effect.
        super(message, null, false, false);
    }
}

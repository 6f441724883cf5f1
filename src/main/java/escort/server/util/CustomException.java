package escort.server.util;

/**
 * Unchecked exception that either wraps its source as the cause or, when substituting, takes over
 * the source's message and stack trace and keeps no cause.
 */
public class CustomException extends RuntimeException {
    private static final long serialVersionUID = -2893153426702218064L;

    public CustomException(Exception source, boolean substitute) {
        // Without substitution the message is source.toString(), class name included; with it,
        // only the source's message. A null source gives a null message.
        this(source == null ? null : substitute ? source.getMessage() : source.toString(), source, substitute);
    }

    public CustomException(String message, Throwable source, boolean substitute) {
        // When substituting, the cause is dropped, so the trace shown is the source's but getCause
        // returns null.
        super(message, substitute ? null : source);
        if (substitute && source != null) {
            setStackTrace(source.getStackTrace());
        }
    }
}

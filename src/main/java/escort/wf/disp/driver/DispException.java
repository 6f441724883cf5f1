/*
 * Unchecked exception whose message is built from a template with {} placeholders, while the raw
 * arguments are kept in data. wrapException turns any exception into a printable object.
 * substitute turns any exception into a DispException that keeps the source's message and stack
 * trace.
 */
package escort.wf.disp.driver;

public class DispException extends RuntimeException {
    private static final long serialVersionUID = -136992504037670737L;

    private final Object[] data;

    /**
     * The message is used exactly as given, even if it contains {}. data is an empty array, never
     * null.
     */
    public DispException(String message) {
        super(message);
        this.data = new Object[0];
    }
    public DispException(String message, Object... args) {
        super(buildMessage(message, args));
        // data keeps the arguments as passed. The exception-to-text conversion in buildMessage
        // only reassigns its loop variable, so the array is left unchanged.
        this.data = args;
    }
    public static Object wrapException(Exception source) {
        if (source instanceof DispException) {
            return source.getMessage();
        } else {
            return new DumpableException(source);
        }
    }

    /**
     * A DispException is returned as is. For any other exception, only its message and stack trace
     * are carried over.
     */
    public static DispException substitute(Exception source) {
        if (source instanceof DispException) {
            return (DispException)source;
        } else {
            DispException dispException = new DispException(source.getMessage());
            dispException.setStackTrace(source.getStackTrace());
            return dispException;
        }
    }

    /**
     * Fills the placeholders in argument order. Once they run out, each extra argument is appended
     * after a space, and any unused {} stays literal. For example, "a {} b" with 1 and 2 traces to
     * "a 1 b 2". A null message gives null, and a null args array returns the message unchanged.
     */
    public static String buildMessage(Object messageObject, Object... args) {
        if (messageObject == null) {
            return null;
        }
        String message = messageObject.toString();
        if (args != null) {
            StringBuilder messageBuilder = new StringBuilder();
            int chunkStartPos = 0;
            int chunkEndPos = 0;
            for (Object arg : args) {
                if (arg instanceof Exception) {
                    if (arg instanceof DispException) {
                        arg = ((Exception) arg).getMessage();
                    } else {
                        arg = new DumpableException((Exception) arg);
                    }
                }
                if ((chunkEndPos = message.indexOf("{}", chunkStartPos)) > -1) {
                    messageBuilder.append(message, chunkStartPos, chunkEndPos).append(arg);
                    chunkStartPos = chunkEndPos + 2;
                } else {
                    if (chunkStartPos < message.length()) {
                        messageBuilder.append(message, chunkStartPos, message.length());
                        chunkStartPos = message.length();
                    }
                    messageBuilder.append(" ").append(arg);
                }
            }
            if (chunkStartPos < message.length()) {
                messageBuilder.append(message, chunkStartPos, message.length());
            }
            return messageBuilder.toString();
        }
        return message;
    }

    public Object[] getData() {
        return data;
    }
}

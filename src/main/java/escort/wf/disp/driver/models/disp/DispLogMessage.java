/*
 * Error or info entry holding an unformatted message and its arguments, optionally tied to an xref
 * id. The text is built by DispException.buildMessage on every getMessage call rather than stored.
 */
package escort.wf.disp.driver.models.disp;

import escort.wf.disp.driver.DispException;

public class DispLogMessage {

    private int xrefId;
    private final Object message;
    private final Object[] args;
    private final String type;

    private DispLogMessage(Object message, String type, Object[] args) {
        this.message = message;
        this.type = type;
        // Copies the argument array so later changes to the caller's array do not alter the entry;
        // the elements themselves are shared.
        this.args = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            this.args[i] = args[i];
        }
    }

    public static DispLogMessage createError(Object message, Object ... args) {
        return new DispLogMessage(message, "E", args);
    }

    public static DispLogMessage createInfo(Object message, Object ... args) {
        return new DispLogMessage(message, "I", args);
    }

    public String getMessage() {
        return DispException.buildMessage(message, args);
    }

    public String getType() {
        return type;
    }

    public int getXrefId() {
        return xrefId;
    }

    public void setXrefId(int xrefId) {
        this.xrefId = xrefId;
    }

    @Override
    public String toString() {
        // Gives the type letter, a colon, then the formatted text.
        return type + ':' + getMessage();
    }

}

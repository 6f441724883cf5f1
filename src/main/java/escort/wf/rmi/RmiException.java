/*
 * Package-private exception for RMI failures that hands a source exception, an optional message
 * and a substitute flag straight to CustomException.
 */
package escort.wf.rmi;

import escort.server.util.CustomException;

class RmiException extends CustomException {

    private static final long serialVersionUID = 8626429608437723299L;

    public RmiException(Exception source, boolean substitute) {
        super(source, substitute);
    }

    public RmiException(String message, Throwable source, boolean substitute) {
        super(message, source, substitute);
    }
}

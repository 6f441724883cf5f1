/*
 * Serializable holder for execution stack text. The setter appends to the existing text rather
 * than replacing it, and the getter returns null until the first set.
 */
package escort.wf.disp.driver;

import java.io.Serializable;

public class DispResult implements Serializable {
    private static final long serialVersionUID = -6177255289540563090L;
    private StringBuilder executionStack;

    public String getExecutionStack() {
        return executionStack == null ? null : executionStack.toString();
    }
    public void setExecutionStack(String executionStackText) {
        if (executionStack == null) {
            executionStack = new StringBuilder(executionStackText);
        } else {
            executionStack.append(executionStackText);
        }
    }
}

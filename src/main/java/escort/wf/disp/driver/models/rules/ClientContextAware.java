/*
 * Implemented by rules that resolve their codes or names against a ClientContext after loading.
 */
package escort.wf.disp.driver.models.rules;

import escort.wf.disp.driver.context.ClientContext;

public interface ClientContextAware {
    void initialize(ClientContext clientContext);
}

/*
 * Client-side Dispositioner whose run call is passed through the base class's execute method,
 * which gets a lambda calling run with the same three arguments on whatever Dispositioner it
 * supplies.
 */
package escort.wf.disp.rmi.client;

import escort.wf.disp.driver.DispResult;
import escort.wf.disp.driver.Dispositioner;
import escort.wf.disp.driver.XrefIdSet;
import escort.wf.rmi.client.HighAvailabilityServiceBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * High availability client representing the dispositioner.
 *
 */
public class HighAvailabilityDispositioner extends HighAvailabilityServiceBase<Dispositioner> {

    private static Logger LOGGER = LoggerFactory.getLogger(HighAvailabilityDispositioner.class);


    @Override
    protected Dispositioner getService() {
        // Builds a new proxy on each getService call; it holds no state beyond its link to the
        // enclosing instance.
        return new Dispositioner() {
            @Override
            public DispResult run(String clientCode, XrefIdSet xrefIdSet, String requester) {
                return HighAvailabilityDispositioner.this.execute( dispositioner ->
                                dispositioner.run(clientCode, xrefIdSet, requester));
            }
        };
    }
}

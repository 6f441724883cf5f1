/*
 * Adapts the base class's execute helper to the AssignmentEngine interface. Callers use the engine
 * interface as usual, while execute receives each operation as a lambda over a service instance
 * and returns that lambda's result.
 */
package escort.wf.assignments.rmi.client;

import escort.wf.assignments.engine.AssignmentEngine;
import escort.wf.rmi.client.HighAvailabilityServiceBase;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client proxy that routes each engine call through the base class execute.
 */
public class HighAvailabilityAssignmentEngine
        extends HighAvailabilityServiceBase<AssignmentEngine> {

    private static Logger LOGGER = LoggerFactory.getLogger(HighAvailabilityAssignmentEngine.class);

    @Override
    protected AssignmentEngine getService() {
        // A new wrapper is built on each getService call. It keeps no state; each method only
        // captures its arguments in a lambda.
        return new AssignmentEngine() {
            @Override
            public Integer recalculate(String clientCode, List<String> users, String requester) {
                return execute((service) -> service.recalculate(clientCode, users, requester));
            }

            @Override
            public Map<String, String> getUserSql(String clientCode, List<String> users) {
                return execute((service) -> service.getUserSql(clientCode, users));
            }
        };
    }
}

/*
 * Plugs the assignment engine into the generic high-availability provider by supplying three
 * pieces. The first is the proxy that routes calls through execute. The second is a local factory
 * that builds an in-process engine from the daemon context. The third is the config that pairs the
 * AssignmentEngine interface with its service name.
 */
package escort.wf.assignments.rmi.client;

import escort.wf.assignments.engine.AssignmentEngine;
import escort.wf.assignments.local.LocalAssignmentEngineFactory;
import escort.wf.assignments.rmi.AssignmentEngineRmiConfig;
import escort.wf.config.EscortDaemonContext;
import escort.wf.rmi.client.HighAvailabilityServiceBase;
import escort.wf.rmi.client.HighAvailabilityServiceConfig;
import escort.wf.rmi.client.HighAvailabilityServiceProvider;

import java.util.function.Supplier;

public class HighAvailabilityAssignmentEngineProvider
        extends HighAvailabilityServiceProvider<AssignmentEngine> {

    public HighAvailabilityAssignmentEngineProvider(EscortDaemonContext daemonContext) {
        super(daemonContext);
    }

    @Override
    protected HighAvailabilityServiceBase<AssignmentEngine> createHighAvailabilityService() {
        return new HighAvailabilityAssignmentEngine();
    }

    @Override
    protected Supplier<AssignmentEngine> createLocalServiceProvider(EscortDaemonContext daemonContext) {
        return new LocalAssignmentEngineFactory(daemonContext);
    }

    @Override
    protected HighAvailabilityServiceConfig<AssignmentEngine> getHighAvailabilityServiceConfig() {
        // A new config object is created on each call, and the name comes from the shared
        // constant.
        return new HighAvailabilityServiceConfig<>(AssignmentEngine.class,
                AssignmentEngineRmiConfig.SERVICE_NAME);
    }
}

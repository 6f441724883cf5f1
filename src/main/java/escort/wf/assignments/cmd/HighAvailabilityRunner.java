/*
 * Command-line entry point that recalculates assignments through the high-availability engine
 * provider. The provider looks up the engine by the parsed client code.
 */
package escort.wf.assignments.cmd;

import escort.server.properties.ConfigProvider;
import escort.wf.assignments.engine.AssignmentEngine;
import escort.wf.assignments.rmi.client.HighAvailabilityAssignmentEngineProvider;
import escort.wf.config.EscortDaemonContext;

/**
 * Main class for command line operation of Assignment Engine in HA mode.
 */
public class HighAvailabilityRunner extends AbstractRunner {

    public static void main(String[] args) {
        AbstractRunner runner = new HighAvailabilityRunner();
        // run ends with System.exit on every path, so control never comes back to main.
        runner.run(args);
    }

    @Override
    protected AssignmentEngine buildAssignmentEngine(AssignmentRunnerConfig runnerConfig,
            ConfigProvider configProvider) {
        EscortDaemonContext daemonContext = new EscortDaemonContext(configProvider, true);
        HighAvailabilityAssignmentEngineProvider engineProvider =
                new HighAvailabilityAssignmentEngineProvider(daemonContext);
        // Relies on run having already checked that the client code is non-null before this method
        // is called.
        return engineProvider.get(runnerConfig.getClientCode());
    }
}

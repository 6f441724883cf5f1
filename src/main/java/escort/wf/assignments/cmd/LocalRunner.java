/*
 * Command-line entry point that recalculates assignments with an engine built in-process by a
 * local factory from the loaded configuration.
 */
package escort.wf.assignments.cmd;

import escort.server.properties.ConfigProvider;
import escort.wf.assignments.engine.AssignmentEngine;
import escort.wf.assignments.local.LocalAssignmentEngineFactory;
import escort.wf.config.EscortDaemonContext;

/**
 * Main class for command line operation of Assignment Engine in local mode.
 */
public class LocalRunner extends AbstractRunner {

    public static void main(String[] args) {
        AbstractRunner runner = new LocalRunner();
        runner.run(args);
    }

    @Override
    protected AssignmentEngine buildAssignmentEngine(AssignmentRunnerConfig runnerConfig,
            ConfigProvider configProvider) {
        EscortDaemonContext daemonContext = new EscortDaemonContext(configProvider, true);
        LocalAssignmentEngineFactory assignmentEngineFactory = new LocalAssignmentEngineFactory(daemonContext);
        // Unlike the high-availability runner, the factory never receives the client code; the
        // engine only gets it later, through recalculate.
        return assignmentEngineFactory.get();
    }
}

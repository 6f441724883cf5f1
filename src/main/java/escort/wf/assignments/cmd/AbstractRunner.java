/*
 * Shared command-line flow for recalculating assignments. It parses arguments, loads the named
 * configuration files and sets up logging. It then asks the subclass for an engine and
 * recalculates for one client. The JVM exits with status 0 on success, or status 1 when no client
 * code was given.
 */
package escort.wf.assignments.cmd;

import escort.server.properties.ConfigProvider;
import escort.server.properties.PropertyLoader;
import escort.wf.assignments.engine.AssignmentEngine;
import escort.wf.config.LogConfigurer;
import escort.wf.disp.util.StopWatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractRunner {

    /**
     * The order matters: the logger is obtained only after LogConfigurer has applied the loaded
     * properties, so earlier progress goes to standard output.
     */
    protected final void run(String[] args) {
        StopWatch stopWatch = new StopWatch();
        System.out.println(String.format("Assignment runner started, %s ms", stopWatch));
        AssignmentRunnerConfig runnerConfig = new AssignmentRunnerConfig();
        runnerConfig.initialize(args);
        ConfigProvider configProvider = new PropertyLoader(runnerConfig.getConfigurationFileNames());
        LogConfigurer.initialize(configProvider.getMap(LogConfigurer.getLogPropKeyTransformer()));
        Logger logger = LoggerFactory.getLogger(getClass());
        logger.debug("Logger initialized in {} ms", stopWatch);

        // Checked after logging is configured so that the error reaches the configured log before
        // the exit.
        if (runnerConfig.getClientCode() == null) {
            logger.error("Missing client code argument");
            System.exit(1);
        }

        AssignmentEngine assignmentEngine = buildAssignmentEngine(runnerConfig, configProvider);
        logger.info("Assignment engine initialized in {} ms", stopWatch);
        assignmentEngine.recalculate(runnerConfig.getClientCode(), runnerConfig.getUserList(), "!utility");
        logger.info("Finished recalculating assignments in {} ms", stopWatch);
        System.exit(0);
    }

    /**
     * Called only once a client code is known to be present; each subclass decides how the engine
     * is reached.
     */
    protected abstract AssignmentEngine buildAssignmentEngine(AssignmentRunnerConfig runnerConfig,
            ConfigProvider configProvider);

}

/*
 * Drives one dispositioning run as a command-line program: it parses arguments, loads properties
 * from the configuration files, configures logging, checks required inputs, asks the subclass for
 * a Dispositioner and runs it once per XrefIdSet. Every path that reaches the final try block ends
 * in System.exit, with 0 on success and 1 on failure.
 */
package escort.wf.disp.cmd;

import escort.server.properties.ConfigProvider;
import escort.server.properties.PropertyLoader;
import escort.wf.config.EscortDaemonContext;
import escort.wf.config.LogConfigurer;
import escort.wf.disp.driver.Dispositioner;
import escort.wf.disp.util.StopWatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRunner {
	private final StopWatch stopWatch = new StopWatch();

	protected void run(String[] args) {
		DispositionerRunnerConfig arguments = new DispositionerRunnerConfig();
		arguments.initialize(args);

		ConfigProvider configProvider = new PropertyLoader(arguments.getConfigurationFileNames());
		EscortDaemonContext daemonContext = new EscortDaemonContext(configProvider, true);
		// Logging is configured before the first logger is obtained, so the messages below follow
		// the loaded properties.
		LogConfigurer.initialize(configProvider.getMap(LogConfigurer.getLogPropKeyTransformer()));
		Logger logger = LoggerFactory.getLogger(getClass());
		logger.debug("Logger initialized in {} ms", stopWatch);
		if (arguments.getClientCode() == null) {
			logger.error("Missing client code argument");
			System.exit(1);
		}
		if (arguments.getXrefIdSetList().isEmpty()) {
			logger.error("Please specify the criteria for dispositioning");
			System.exit(1);
		}
		int exitCode = 0;// normal exit
		try {
			Dispositioner dispositioner = buildDispositioner(arguments, daemonContext);
			logger.info("Running dispositioner, {} ms", stopWatch);
			// Each set runs in the order its option appeared; the first RuntimeException or Error
			// stops the rest.
			arguments.getXrefIdSetList().forEach(xrefIdSet ->
					dispositioner.run(arguments.getClientCode(), xrefIdSet, arguments.getUsername()));
			logger.info("DispositionerImpl finished in {} ms", stopWatch);
		}
		catch (RuntimeException | Error e) {
			exitCode = 1;
			logger.error("DispositionerImpl failed, runtime {} ms, {}", stopWatch, e);
			// The finally block's System.exit runs before this return completes, so the method
			// never returns normally after a failure.
			return;
		}
		finally {
			System.exit(exitCode);// terminates even if other threads are still running
		}
	}

	/**
	 * Called once per run, after the argument checks; each subclass supplies its own source for
	 * the Dispositioner.
	 */
	protected abstract Dispositioner buildDispositioner(DispositionerRunnerConfig config, EscortDaemonContext daemonContext);
}

/*
 * Command-line entry point that runs one process through a launcher picked for the client and
 * turns the result into an exit code. run parses the arguments, loads the configuration files and
 * logging, builds a daemon context and a high-availability launcher provider, and launches the
 * process with the "#cmd" identifier. It then waits for the context's executor to finish before it
 * checks the outcome. It exits with 1 when the client code is null or the status is FAILED, and
 * with 0 otherwise.
 */
package escort.wf.launcher.cmd;

import escort.server.properties.ConfigProvider;
import escort.server.properties.PropertyLoader;
import escort.wf.config.EscortDaemonContext;
import escort.wf.config.LogConfigurer;
import escort.wf.disp.util.StopWatch;
import escort.wf.launcher.driver.ProcessInfo;
import escort.wf.launcher.driver.ProcessLauncher;
import escort.wf.launcher.rmi.client.HighAvailabilityProcessLauncherProvider;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RemoteRunner {

  public static void main(String[] args) {
    RemoteRunner runner = new RemoteRunner();
    runner.run(args);
  }

  void run(String[] args) {
    StopWatch stopWatch = new StopWatch();
    System.out.println(String.format("Process launcher started, %s ms", stopWatch));

    // process the command line arguments
    LauncherRunnerConfig runnerConfig = new LauncherRunnerConfig();
    runnerConfig.initialize(args);

    // init all global configuration
    ConfigProvider configProvider = new PropertyLoader(runnerConfig.getConfigurationFileNames());
    LogConfigurer.initialize(configProvider.getMap(LogConfigurer.getLogPropKeyTransformer()));

    // LauncherRunnerConfig only records a missing client code, so this check is what stops a null
    // code from reaching the launcher provider. It runs after logging is set up.
    if (runnerConfig.getClientCode () == null) {
      System.err.println ("Missing client code argument");
      System.exit(1);
    }

    // init the launcher engine
    EscortDaemonContext daemonContext = new EscortDaemonContext(configProvider, true);
    HighAvailabilityProcessLauncherProvider launcherProvider =
        new HighAvailabilityProcessLauncherProvider(daemonContext);
    ProcessLauncher processLauncher = launcherProvider.get(runnerConfig.getClientCode());
    System.out.println(String.format("Process launcher engine initialized in %s ms", stopWatch));

    // "#cmd" is the process identifier, which the launcher interface describes as the owner shown
    // for the process.
    ProcessInfo processInfo = processLauncher.launch(
        runnerConfig.getClientCode(),
        "#cmd",
        runnerConfig.getProcessCode(),
        runnerConfig.getProcessArgs());

    // A launch served in this process runs in the context's executor: let it end before exiting.
    ThreadPoolExecutor executor = daemonContext.getExecutorService();
    executor.shutdown();
    try {
      // Long.MAX_VALUE means no practical timeout. Without this wait, System.exit below could end
      // tasks that are still running in the executor.
      executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // The interrupt flag is restored and the run goes on to the status check instead of failing.
      Thread.currentThread().interrupt();
    }

    // Only FAILED counts as failure: any other status, including SUBMITTED or STARTED, falls
    // through to exit code 0.
    if (processInfo.getStatus() == ProcessInfo.Status.FAILED) {
      System.err.println(String.format("Process %s: %s", processInfo.getStatus(), processInfo.getMessage()));
      System.exit(1);
    }

    System.out.println(String.format("Process completed in %s ms", stopWatch));

    System.exit(0);
  }

}

package escort.wf.launcher.cmd;

import escort.server.properties.ConfigProvider;
import escort.server.properties.PropertyLoader;
import escort.wf.config.EscortDaemonContext;
import escort.wf.config.LogConfigurer;
import escort.wf.disp.util.StopWatch;
import escort.wf.launcher.driver.ProcessLauncher;
import escort.wf.launcher.rmi.client.HighAvailabilityProcessLauncherProvider;

public class RemoteRunner {

  public static void main(String[] args) {
    RemoteRunner runner = new RemoteRunner();
    runner.run(args);
  }

  void run(String[] args) {
    StopWatch stopWatch = new escort.wf.disp.util.StopWatch();
    System.out.println(String.format("Process launcher started, %s ms", stopWatch));

    // process the command line arguments
    LauncherRunnerConfig runnerConfig = new LauncherRunnerConfig();
    // Parsing must come first, because the configuration file names below are read from it.
    runnerConfig.initialize(args);

    // init all global configuration
    ConfigProvider configProvider = new PropertyLoader(runnerConfig.getConfigurationFileNames());
    // Logging is set up before the client check, so later output goes through the configured
    // logging.
    LogConfigurer.initialize(configProvider.getMap(LogConfigurer.getLogPropKeyTransformer()));

    // Only null is caught here; an empty client code gets past this check.
    if (runnerConfig.getClientCode () == null) {
      System.err.println ("Missing client code argument");
      System.exit(1);
    }

    // init the launcher engine
    escort.wf.config.EscortDaemonContext daemonContext = new EscortDaemonContext(configProvider, true);
    HighAvailabilityProcessLauncherProvider highAvailabilityProcessLauncher =
        new HighAvailabilityProcessLauncherProvider(daemonContext);
    ProcessLauncher processLauncher = highAvailabilityProcessLauncher.get(runnerConfig.getClientCode());
    System.out.println(String.format("Process launcher engine initialized in %s ms", stopWatch));

    // "#cmd" is the process identifier that records this launch as coming from the command line.
    processLauncher.launch(
        runnerConfig.getClientCode(),
        "#cmd",
        runnerConfig.getProcessCode(),
        runnerConfig.getProcessArgs());

    System.out.println(String.format("Process completed in %s ms", stopWatch));

    // Explicit exit, so any non-daemon threads started by the launcher cannot keep the JVM
    // running.
    System.exit(0);
  }

}

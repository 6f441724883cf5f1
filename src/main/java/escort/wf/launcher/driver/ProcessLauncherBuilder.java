package escort.wf.launcher.driver;

import escort.wf.config.EscortDaemonContext;
import escort.wf.launcher.driver.impl.ProcessLauncherImpl;

/**
 * Build the process launcher with external dependencies.
 *
 */
public class ProcessLauncherBuilder {

  /**
   * Each builder owns one config; the setters change it in place, so set them before calling
   * build().
   */
  private final ProcessLauncherConfig launcherConfig = new ProcessLauncherConfig();

  public ProcessLauncherBuilder() {

  }

  public ProcessLauncher build() {
    // The config is passed by reference, so setters called after build() also affect the launcher
    // already built.
    ProcessLauncherImpl launcherImpl = new ProcessLauncherImpl(launcherConfig);
    return launcherImpl;
  }

  public void setProcessStatusReporterProvider(ProcessStatusReporterProvider statusReporterProvider) {
    launcherConfig.setStatusReporterProvider(statusReporterProvider);
  }

  public void setDaemonContext(EscortDaemonContext daemonContext) {
    launcherConfig.setDaemonContext(daemonContext);
  }

}

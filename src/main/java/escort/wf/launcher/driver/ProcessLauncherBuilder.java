/*
 * Collects the status reporter provider and the daemon context into one ProcessLauncherConfig,
 * then hands that config to ProcessLauncherImpl when build is called.
 */
package escort.wf.launcher.driver;

import escort.wf.config.EscortDaemonContext;
import escort.wf.launcher.driver.impl.ProcessLauncherImpl;

/**
 * Build the process launcher with external dependencies.
 *
 */
public class ProcessLauncherBuilder {

  private final ProcessLauncherConfig launcherConfig = new ProcessLauncherConfig();

  public ProcessLauncherBuilder() {

  }

  public ProcessLauncher build() {
    // The builder passes its own config instance, not a new one, so every launcher it builds gets
    // that same object.
    return new ProcessLauncherImpl(launcherConfig);
  }

  public void setProcessStatusReporterProvider(ProcessStatusReporterProvider statusReporterProvider) {
    launcherConfig.setStatusReporterProvider(statusReporterProvider);
  }

  public void setDaemonContext(EscortDaemonContext daemonContext) {
    launcherConfig.setDaemonContext(daemonContext);
  }

}

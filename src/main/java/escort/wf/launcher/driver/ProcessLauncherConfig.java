/*
 * Mutable holder for the launcher's dependencies: the status reporter provider and the daemon
 * context. Configuration is read through the daemon context.
 */
package escort.wf.launcher.driver;

import escort.server.properties.ConfigProvider;
import escort.wf.config.EscortDaemonContext;

/**
 * Process launcher service configuration provider.
 *
 */
public class ProcessLauncherConfig {

  private ProcessStatusReporterProvider statusReporterProvider;
  private EscortDaemonContext daemonContext;

  public ProcessLauncherConfig() {
  }

  public ConfigProvider getConfigProvider() {
    // Needs setDaemonContext first; with no context, this throws NullPointerException.
    return daemonContext.getConfigProvider();
  }

  public ProcessStatusReporterProvider getStatusReporterProvider() {
    return statusReporterProvider;
  }

  public void setStatusReporterProvider(ProcessStatusReporterProvider statusReporterProvider) {
    this.statusReporterProvider = statusReporterProvider;
  }

  public EscortDaemonContext getDaemonContext() {
    return daemonContext;
  }

  public void setDaemonContext(EscortDaemonContext daemonContext) {
    this.daemonContext = daemonContext;
  }

}

/*
 * Plugs the process launcher into the generic high-availability provider by supplying three pieces
 * specific to this service. These are the HighAvailabilityProcessLauncher wrapper, a
 * LocalProcessLauncherFactory for running launches in this daemon, and a service config that names
 * the ProcessLauncher interface and the launcher service name.
 */
package escort.wf.launcher.rmi.client;

import escort.wf.config.EscortDaemonContext;
import escort.wf.launcher.driver.ProcessLauncher;
import escort.wf.launcher.local.LocalProcessLauncherFactory;
import escort.wf.launcher.rmi.ProcessLauncherRmiConfig;
import escort.wf.rmi.client.HighAvailabilityServiceBase;
import escort.wf.rmi.client.HighAvailabilityServiceConfig;
import escort.wf.rmi.client.HighAvailabilityServiceProvider;

import java.util.function.Supplier;

/**
 * Supplies the {@link HighAvailabilityProcessLauncher} and the {@link escort.wf.launcher.local.LocalProcessLauncherFactory}
 * for the launcher service.
 */
public class HighAvailabilityProcessLauncherProvider extends HighAvailabilityServiceProvider<ProcessLauncher> {

    public HighAvailabilityProcessLauncherProvider(EscortDaemonContext daemonContext){
        super(daemonContext);
    }

    @Override
    protected HighAvailabilityServiceBase<ProcessLauncher> createHighAvailabilityService() {
        return new HighAvailabilityProcessLauncher();
    }

    @Override
    protected Supplier<ProcessLauncher> createLocalServiceProvider(EscortDaemonContext daemonContext) {
        // The local factory receives the daemon context that the base class passes in; this class
        // stores none of its own.
        return new LocalProcessLauncherFactory(daemonContext);
    }

    @Override
    protected HighAvailabilityServiceConfig<ProcessLauncher> getHighAvailabilityServiceConfig() {
        // The service name is the shared constant ProcessLauncherRmiConfig.SERVICE_NAME, not a
        // literal repeated here.
        return new HighAvailabilityServiceConfig<>(ProcessLauncher.class, ProcessLauncherRmiConfig.SERVICE_NAME);
    }

}

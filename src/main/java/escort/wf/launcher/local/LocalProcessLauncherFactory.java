/*
 * Supplies a launcher that runs processes in this daemon. It creates a
 * ProcessStatusReporterProviderImpl from the daemon's client data access controller and config
 * provider, then hands that provider and the daemon context to ProcessLauncherBuilder.
 */
package escort.wf.launcher.local;

import escort.server.db.config.ClientDataAccessController;
import escort.wf.config.EscortDaemonContext;
import escort.wf.launcher.db.ProcessStatusReporterProviderImpl;
import escort.wf.launcher.driver.ProcessLauncher;
import escort.wf.launcher.driver.ProcessLauncherBuilder;
import escort.wf.launcher.driver.ProcessStatusReporterProvider;

import java.util.function.Supplier;

public class LocalProcessLauncherFactory implements Supplier<ProcessLauncher> {

    private final EscortDaemonContext daemonContext;

    public LocalProcessLauncherFactory(EscortDaemonContext daemonContext){
        this.daemonContext = daemonContext;
    }

    @Override
    public ProcessLauncher get() {
        ClientDataAccessController dataAccessController = daemonContext.getClientDataAccessController();
        // The same data access controller fills both of the first two constructor parameters.
        ProcessStatusReporterProvider statusReporterProvider = new ProcessStatusReporterProviderImpl(dataAccessController,dataAccessController,daemonContext.getConfigProvider());
        ProcessLauncherBuilder builder = new ProcessLauncherBuilder();
        builder.setProcessStatusReporterProvider(statusReporterProvider);
        builder.setDaemonContext(daemonContext);
        // Each get() call builds a new launcher with a new reporter provider, and nothing is
        // cached here.
        return builder.build();

    }

}

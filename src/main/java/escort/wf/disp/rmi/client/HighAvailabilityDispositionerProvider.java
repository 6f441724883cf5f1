/*
 * Plugs the dispositioner into the shared high-availability provider. It supplies the client
 * wrapper, a local factory that builds Dispositioner instances in this process, and a config that
 * pairs the Dispositioner interface with the registry name dispositioner. The base class decides
 * when each of these is called.
 */
package escort.wf.disp.rmi.client;

import escort.wf.config.EscortDaemonContext;
import escort.wf.disp.driver.Dispositioner;
import escort.wf.disp.local.LocalDispositionerFactory;
import escort.wf.disp.rmi.DispositionerRmiConfig;
import escort.wf.rmi.client.HighAvailabilityServiceBase;
import escort.wf.rmi.client.HighAvailabilityServiceConfig;
import escort.wf.rmi.client.HighAvailabilityServiceProvider;

import java.util.function.Supplier;

/**
 * High availability handler for the dispositioner.
 *
 */
public class HighAvailabilityDispositionerProvider extends HighAvailabilityServiceProvider<Dispositioner> {

    public HighAvailabilityDispositionerProvider(EscortDaemonContext daemonContext) {
        super(daemonContext);
    }

    @Override
    protected HighAvailabilityServiceBase<Dispositioner> createHighAvailabilityService() {
        return new HighAvailabilityDispositioner();
    }

    @Override
    protected Supplier<Dispositioner> createLocalServiceProvider(EscortDaemonContext daemonContext) {
        // Building the factory also starts its one-time background preload of the parser.
        return new LocalDispositionerFactory(daemonContext);
    }

    @Override
    protected HighAvailabilityServiceConfig<Dispositioner> getHighAvailabilityServiceConfig() {
        return new HighAvailabilityServiceConfig<>(Dispositioner.class, DispositionerRmiConfig.SERVICE_NAME);
    }
}

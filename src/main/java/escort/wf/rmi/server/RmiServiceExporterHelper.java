/*
 * Sets up the daemon's RMI side. initialize reads the base port and host from configuration,
 * attaches to an RMI registry already listening on that port or creates one, and creates the
 * shared interceptor. startService then exports each service on its own port, one above the last,
 * and binds it in that registry under the given name. initialize must run before startService and
 * getActiveRmiCount, and stopRegistry unbinds every name and forgets the registry.
 */
package escort.wf.rmi.server;

import escort.wf.config.EscortDaemonContext;
import escort.wf.rmi.RmiConfig;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.remoting.rmi.RmiServiceExporter;

public class RmiServiceExporterHelper
{

    private final Logger logger = LoggerFactory.getLogger(RmiServiceExporterHelper.class);

    private final EscortDaemonContext daemonContext;

    /**
     * Starts at the base port, which the registry uses; each startService increments it first.
     * Example: base 1099 gives registry 1099, first service 1100, second 1101. Being atomic, two
     * concurrent calls never get the same port.
     */
    private final AtomicInteger rmiPort = new AtomicInteger();

    private String rmiHost;

    private Registry rmiRegistry;

    private RmiInterceptor rmiInterceptor;

    private Object[] rmiInterceptors;

    public RmiServiceExporterHelper(EscortDaemonContext daemonContext) {
        this.daemonContext = daemonContext;
    }

    public void initialize() throws RemoteException {
        // Only one registry at a time; because stopRegistry clears the field, initialize can run
        // again afterwards.
        if (this.rmiRegistry != null) {
            throw new RuntimeException("RMI registry is already initialized");
        }
        this.rmiPort.set(RmiConfig.getRmiBasePort(this.daemonContext.getConfigProvider()));
        this.rmiHost = RmiConfig.getRmiHost(this.daemonContext.getConfigProvider());
        // The exported stubs tell the clients to call back on this address.
        System.setProperty("java.rmi.server.hostname", this.rmiHost);
        // One interceptor for all services, so its count of calls in progress covers every
        // exported service.
        this.rmiInterceptors = new Object[] { this.rmiInterceptor = new RmiInterceptor() };
        Registry registry = initRmiRegistry();
        this.rmiRegistry = Objects.requireNonNull(registry, "Coulnd't initialize RMI registry");
    }

    public void startService(Object serviceInstance, Class<?> serviceInterface, String serviceName)
            throws RemoteException, InterruptedException {
        Registry registry = Objects.requireNonNull(this.rmiRegistry, "RMI registry is not initialized");
        // Increments before use, so the first service gets base+1 and never the registry's port.
        int servicePort = this.rmiPort.incrementAndGet();
        RmiServiceExporter rmiServiceExporter = new RmiServiceExporter();
        rmiServiceExporter.setRegistry(registry);
        rmiServiceExporter.setServiceName(serviceName);
        rmiServiceExporter.setService(serviceInstance);
        rmiServiceExporter.setServiceInterface(serviceInterface);
        rmiServiceExporter.setServicePort(servicePort);
        // A name already bound in a reused registry is overwritten instead of making the export
        // fail.
        rmiServiceExporter.setReplaceExistingBinding(true);
        rmiServiceExporter.setInterceptors(rmiInterceptors);
        // prepare exports the service and binds it in the registry right away, with no Spring
        // container lifecycle involved.
        rmiServiceExporter.prepare();
        logger.info("Started service '{}' on port {} for {} implemented by {}",
                serviceName, servicePort, serviceInterface.getCanonicalName(), serviceInstance.getClass().getCanonicalName());
    }

    public void stopRegistry() {
        logger.debug("Stopping RMI registry on {}", rmiHost);
        Registry registry = this.rmiRegistry;
        if (registry != null) {
            // Cleared before unbinding, so startService fails fast and initialize may run again
            // even if unbinding partly fails.
            this.rmiRegistry = null;
            try {
                // A failed unbind is only logged, so the remaining names are still tried.
                for (String name : registry.list()) {
                    try {
                        registry.unbind(name);
                    } catch (RemoteException | NotBoundException e) {
                        logger.warn("Failed to unbind service: " + name);
                    }
                }
            } catch (RemoteException e) {
                logger.warn("Failed to list registry names");
            }
        }
        logger.info("Stopped RMI registry on {}", rmiHost);
    }

    public int getActiveRmiCount() {
        // Throws NullPointerException before initialize, because the interceptor is created there.
        return rmiInterceptor.getActiveCount();
    }

    /**
     * getRegistry does not contact the host, so the list call is what proves a registry answers
     * there; on RemoteException a new registry is created on the same port with default socket
     * factories and checked the same way, and a second failure is logged and rethrown.
     */
    private Registry initRmiRegistry() throws RemoteException {
        int rmiCmdPort = this.rmiPort.get();
        Registry result = null;
        try {
            logger.debug("Trying to connect to an existing running RMI registry on {}:{}",
                    rmiHost, rmiCmdPort);
            result = LocateRegistry.getRegistry(rmiHost, rmiCmdPort, null);
            result.list();
            logger.info("Successfully connected to the local RMI registry on port {}", rmiCmdPort);
        } catch (RemoteException ex) {
            try {
                logger.debug("Local RMI registry is not found, trying to create one");
                result = LocateRegistry.createRegistry(rmiCmdPort, null, null);
                result.list();
                logger.info("Successfully created a new local RMI registry on {}", rmiCmdPort);
            } catch (RemoteException e) {
                logger.error("Failed to create local RMI registry. RMI server can't be launched. {}", e);
                throw e;
            }
        }
        return result;
    }

}

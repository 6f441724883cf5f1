package escort.wf.rmi.client;

import escort.server.properties.ConfigProvider;
import escort.server.util.TimeSpan;
import escort.wf.config.EscortDaemonContext;
import escort.wf.rmi.RmiConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.remoting.RemoteAccessException;

/**
 * A service that executes service method handling all failover and recovery logic, a 
 * so-called compound service method. 
 */
public final class HighAvailabilityServiceExecutor {
	private static Logger LOGGER = LoggerFactory.getLogger(HighAvailabilityServiceExecutor.class);
	private static final long RMI_DEFAULT_TIMEOUT_MS = 15 * 60 * 1000L;
	private static final String RMI_TIMEOUT_PROP_NAME = "disp.rmi.recheckTimeout";
	
	private final long rmiTimeoutMs;
	private final boolean allowRemote;	
	private final boolean allowLocal;
	
	public HighAvailabilityServiceExecutor(ConfigProvider configProvider) {
		this.allowRemote = !RmiConfig.isRmiDisabled(configProvider);
		this.allowLocal = !RmiConfig.isRmiForced(configProvider);
		// A missing or unparsable property falls back to 15 minutes (15 * 60 * 1000 = 900000 ms).
		// The value is the remote-disable period applied after a failure.
		String rmiTimeoutSpec = configProvider.getConfig().getProperty(RMI_TIMEOUT_PROP_NAME);
		this.rmiTimeoutMs =  TimeSpan.asMillis(rmiTimeoutSpec, RMI_DEFAULT_TIMEOUT_MS);
	}
	
	/**
	 * 
	 * @param rep An instance of HA service representation, which contains the provider of a local
	 * service and, optionally, the provider of the remote proxy to a server service
	 * @param serviceMethod A method to perform on the server or local service
	 * @return The result of the operation
	 */
	public <R, S> R execute(HighAvailabilityServiceRep<S> rep, CallableServiceMethod<S, R> serviceMethod) {
		RemoteAccessException lastException = null;
		if (this.allowRemote) {
			S remoteProxy = null;
			try {
				remoteProxy = rep.getRemoteService();
			} catch (RemoteAccessException e) {
				lastException = e;
			}
			
			// A null proxy with no exception means remote is inside its disabled window, so the
			// call is skipped.
			if (remoteProxy != null) {
				try {
					return serviceMethod.callFor(remoteProxy);
				} catch (RemoteAccessException e) {
					lastException = e;
				}
			}
			
			if (lastException != null) {
				rep.disableRemote(this.rmiTimeoutMs);
			}
		}
		
		// Reached only if remote was not allowed, or remote produced no result.
		if (this.allowLocal) {
			if (this.allowRemote) {
				LOGGER.info("RMI service for {} failed, using local instance", rep);
			}
			S localService = rep.getLocalService();
			return serviceMethod.callFor(localService);
		} else {
			if (lastException != null) {
				throw lastException;
			} else {
				// Happens when local is disallowed and remote returned null without an exception,
				// i.e. during the disabled window.
				throw new RuntimeException("Service invocation failed.");
			}
		}
	}

	static HighAvailabilityServiceExecutor getInstance(EscortDaemonContext context) {
		return context.getInstance(HighAvailabilityServiceExecutor.class, () -> 
			new HighAvailabilityServiceExecutor(context.getConfigProvider()));
	}
}

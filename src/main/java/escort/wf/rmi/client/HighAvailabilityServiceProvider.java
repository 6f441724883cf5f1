package escort.wf.rmi.client;

import escort.wf.config.EscortDaemonContext;

import java.util.function.Supplier;

/**
 * A wrapper for {@link HighAvailabilityServiceRep} that allows to obtain service implementation instance for a
 * given service identification data.
 *
 * @param <T> A Java interface implemented by this service
 */
public abstract class HighAvailabilityServiceProvider<T> {
	private final HighAvailabilityContext context;
	private final Supplier<T> localServiceProvider;
	private final HighAvailabilityServiceConfig<T> highAvailabilityServiceConfig;

	public HighAvailabilityServiceProvider(EscortDaemonContext daemonContext) {
		this.context = HighAvailabilityContext.getInstance(daemonContext);
		this.localServiceProvider = createLocalServiceProvider(daemonContext);
		this.highAvailabilityServiceConfig = getHighAvailabilityServiceConfig();
	}

	/**
	 * Gets a high-availability (HA) service method executor for a given client code.
	 *
	 * @param clientCode code of the client acquiring the service
	 * @return HA wrapper for a service implementation object
	 */
	public T get(String clientCode) {
		return context.getHighAvailabilityServiceRegistry().get(
				new ClientServiceConfig<>(clientCode, this.highAvailabilityServiceConfig.getServiceClass()),
				new HighAvailabilityServiceRegistry.ServiceByUrlResolver<T>() {
					@Override
					public T resolve(ClientServiceConfig<T> clientServiceConfig) {
						// The resolver runs only on a cache miss, under the registry lock.
						if (!context.isAllowRemote()) {
							return localServiceProvider.get();
						}

						String serviceUrl = context.getRmiServerUrlResolver()
								.getServiceUrl(clientCode, highAvailabilityServiceConfig.getServiceName());
						RmiServiceConnectionConfig rmiServiceConnectionConfig =
								new RmiServiceConnectionConfig(highAvailabilityServiceConfig.getServiceClass(), serviceUrl);
						RmiServiceProxyFactory rmiServiceProxyFactory = context.getRmiServiceProxyFactory();
						RmiServiceRepRegistry rmiServiceRepRegistry = context.getRmiServiceRegistry();
						RmiServiceRepProvider rmiServiceRepProvider =
								new RmiServiceRepProvider(rmiServiceProxyFactory, rmiServiceRepRegistry, rmiServiceConnectionConfig);


						// With local disallowed, failover has nothing to fall back to, so the raw
						// proxy is returned directly.
						if (!context.isAllowLocal()) {
							return rmiServiceRepProvider.get().getServiceProxy();
						}

						HighAvailabilityServiceRep<T> serviceRep =
								new HighAvailabilityServiceRep<>(localServiceProvider, rmiServiceRepProvider);
						HighAvailabilityServiceBase<T> highAvailabilityService = createHighAvailabilityService();
						// Both setters must run before getService, because the wrapper's execute
						// depends on them.
						highAvailabilityService.setServiceProvider(serviceRep);
						highAvailabilityService.setServiceExecutor(context.getHighAvailabilityServiceExecutor());

						return highAvailabilityService.getService();
					}
				});
	}
	
	/**
	 * Must construct a provider of the local service implementation for a particular subsystem.
	 * @param escortDaemonContext a daemon context from which the local implementation can be obtained
	 * @return a supplier of the local service
	 */
	protected abstract Supplier<T> createLocalServiceProvider(EscortDaemonContext escortDaemonContext);
	
	/**
	 * Must construct and return a configuration class for the service subsystem.
	 * @return configuration instance
	 */
	protected abstract HighAvailabilityServiceConfig<T> getHighAvailabilityServiceConfig();

	/**
	 * Must construct an instance of HA service for a particular subsystem.
	 * @return a constructed HA service
	 */
	protected abstract HighAvailabilityServiceBase<T> createHighAvailabilityService();

}

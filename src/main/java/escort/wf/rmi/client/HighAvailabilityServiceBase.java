package escort.wf.rmi.client;

/**
 * A base class for services implemented with HA architecture.
 *
 * @param <S> the service type
 */
public abstract class HighAvailabilityServiceBase<S> {
	private HighAvailabilityServiceExecutor serviceExecutor;
	private HighAvailabilityServiceRep<S> serviceProvider;
	
	/**
	 * Executes a given service method handling all the failover and recovery logic.
	 * @param <R> a method result type
	 * @param serviceMethod a method to apply to a service instance
	 * @return result of the service method applied to a service instance
	 */
	protected <R> R execute(CallableServiceMethod<S, R> serviceMethod) {
		return this.serviceExecutor.execute(serviceProvider, serviceMethod);
	}

	/**
	 * Must return the service object backed by this HA wrapper.
	 * @return a service instance
	 */
	protected abstract S getService();

	/**
	 * Package-private on purpose, so only the provider wires the executor.
	 */
	void setServiceExecutor(HighAvailabilityServiceExecutor serviceExecutor) {
		this.serviceExecutor = serviceExecutor;
	}

	void setServiceProvider(HighAvailabilityServiceRep<S> svcProvider) {
		this.serviceProvider = svcProvider;
	}
}

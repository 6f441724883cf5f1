/*
 * Caches one resolved service object per client code and service class pair, building it on first
 * request through a caller-supplied resolver and returning that same object afterwards.
 */
package escort.wf.rmi.client;

import escort.wf.config.EscortDaemonContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HighAvailabilityServiceRegistry {
	private final Map<ClientServiceConfig<?>, Object> serviceByUrlMap = new ConcurrentHashMap<>();

	public <T> T get(ClientServiceConfig<T> clientServiceConfig, ServiceByUrlResolver<T> serviceByUrlResolver) {
		Object serviceEntry = serviceByUrlMap.get(clientServiceConfig);


		if ( serviceEntry == null) {
			// On a miss the whole map is locked and re-read, so concurrent first requests for one
			// key run the resolver once; the resolver runs while the lock is held, which blocks
			// other misses.
			synchronized (serviceByUrlMap) {
				serviceEntry = serviceByUrlMap.get(clientServiceConfig);

				if (serviceEntry == null) {
					serviceEntry = serviceByUrlResolver.resolve(clientServiceConfig);
					serviceByUrlMap.put(clientServiceConfig, serviceEntry);
				}
			}
		}

		@SuppressWarnings("unchecked")
		T service = (T) serviceEntry;
		return service;
	}

	public interface ServiceByUrlResolver<S> {
		S resolve(ClientServiceConfig<S> clientServiceConfig);
	}

	static HighAvailabilityServiceRegistry getInstance(EscortDaemonContext context) {
		return context.getInstance(HighAvailabilityServiceRegistry.class, HighAvailabilityServiceRegistry::new);
	}
}

package escort.wf.rmi.client;

/**
 * Configuration settings for server implementation units that support failover and recovery logic.
 * 
 * Each service/client pair is represented by an instance of HighAvailabilityServiceRep, which is constructed according
 * to the configuration settings.
 *
 * @param <T> service implementation class
 */
public class HighAvailabilityServiceConfig<T> {
	private final Class<T> serviceClass;
	private final String serviceName;
	
	/**
	 * Equality and hash depend only on serviceClass. Two configs with the same class but different
	 * names count as equal.
	 */
	public HighAvailabilityServiceConfig(Class<T> serviceClass, String serviceName) {
		this.serviceClass = serviceClass;
		this.serviceName = serviceName;
	}
	
	public Class<T> getServiceClass() {
		return serviceClass;
	}
	
	public String getServiceName() {
		return serviceName;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HighAvailabilityServiceConfig [");
		builder.append(this.serviceClass).append(", ").append(this.serviceName);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Hash must stay consistent with equals, which ignores serviceName.
	 */
	@Override
	public int hashCode() {
		return serviceClass.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		HighAvailabilityServiceConfig<?> other = (HighAvailabilityServiceConfig<?>) obj;
		return serviceClass == other.serviceClass;
	}
}

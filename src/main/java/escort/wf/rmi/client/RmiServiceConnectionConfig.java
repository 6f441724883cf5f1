/*
 * Pairs a service interface with the RMI URL at which it is reached.
 */
package escort.wf.rmi.client;

public class RmiServiceConnectionConfig {
	private final Class<?> serviceClass;
	private final String serviceUrl;

	public RmiServiceConnectionConfig(Class<?> serviceClass, String serviceUrl) {
		// These checks run only when assertions are enabled.
		assert serviceClass != null: "serviceClass can't be null";
		assert serviceUrl != null: "serviceUrl can't be null";

		this.serviceClass = serviceClass;
		this.serviceUrl = serviceUrl;
	}

	public Class<?> getServiceClass() {
		return serviceClass;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RmiServiceConnectionConfig [");
		// getCanonicalName returns null for anonymous or local classes, and null is what gets
		// printed then.
		builder.append(this.serviceClass.getCanonicalName()).append(":").append(this.serviceUrl);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int hashCode() {
		// Equality and hash use only the URL and ignore the service class, so two configs with the
		// same URL but different interfaces compare equal.
		return serviceUrl.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		RmiServiceConnectionConfig other = (RmiServiceConnectionConfig) obj;
		return serviceUrl.equals(other.serviceUrl);
	}
}

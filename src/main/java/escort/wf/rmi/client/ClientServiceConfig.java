/*
 * Immutable lookup key made of a client code and a service class, so each client gets its own
 * cached service per service type.
 */
package escort.wf.rmi.client;

public class ClientServiceConfig<T> {
	private final String clientCode;
	private final Class<T> clazz;
	private final int hashCode;

	public ClientServiceConfig(String clientCode, Class<T> clazz) {
		assert clientCode != null: "clientCode can't be null";
		assert clazz != null: "clazz can't be null";
		this.clientCode = clientCode;
		this.clazz = clazz;
		// Both fields are final, so the hash is computed once as 31 times the class hash plus the
		// code hash.
		hashCode = 31 * clazz.hashCode() + clientCode.hashCode();
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		@SuppressWarnings("unchecked")
		ClientServiceConfig<T> other = (ClientServiceConfig<T>) obj;
		return ((this.clazz == other.clazz) && clientCode.equals(other.clientCode));
	}
}

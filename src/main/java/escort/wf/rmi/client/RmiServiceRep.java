/*
 * Lazily builds, checks and caches one remote proxy for a single connection config, and lets
 * callers drop it so the next request builds a new one. Equality, hash code and string form all
 * come from the config alone, so two reps with equal configs behave as the same entry in maps and
 * sets.
 */
package escort.wf.rmi.client;

import org.springframework.remoting.RemoteAccessException;

public class RmiServiceRep {

    private final RmiServiceConnectionConfig serviceConfig;

    private final RmiServiceProxyFactory rmiServiceProxyFactory;

    /**
     * Null until the first getServiceProxy call, and null again after reset.
     */
    private Object serviceProxy;

    public RmiServiceRep(RmiServiceConnectionConfig serviceConfig, RmiServiceProxyFactory rmiServiceProxyFactory) {
        // The assert only runs with assertions enabled; without them a null config is stored and
        // fails later, in hashCode, equals or the first proxy request.
        assert (serviceConfig != null): "serviceConfig can't be null";
        this.serviceConfig = serviceConfig;
        this.rmiServiceProxyFactory = rmiServiceProxyFactory;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RmiServiceRep [");
        builder.append(serviceConfig);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public int hashCode() {
        return this.serviceConfig.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        RmiServiceRep other = (RmiServiceRep) obj;
        return this.serviceConfig.equals(other.serviceConfig);
    }

    @SuppressWarnings("unchecked")
    public <T> T getServiceProxy() {
        // Reads the field once into a local, so a reset between the check and the return cannot
        // make this method return null.
        Object proxyObject = this.serviceProxy;
        if (proxyObject == null) {
            proxyObject = this.rmiServiceProxyFactory.createFromConfig(this.serviceConfig);
            // The proxy must implement the configured service class before it is cached; a
            // rejected proxy is never stored, so the next call asks the factory again.
            if (!this.serviceConfig.getServiceClass().isAssignableFrom(proxyObject.getClass())) {
                throw new RemoteAccessException("Invalid RMI proxy class");
            }
            this.serviceProxy = proxyObject;
        }
        // Unchecked cast to the caller's expected type; a mismatch shows up as a
        // ClassCastException where the caller assigns the result.
        return (T) proxyObject;
    }

    /**
     * The next getServiceProxy call will create a new proxy through the factory.
     */
    public void reset() {
        this.serviceProxy = null;
    }

}

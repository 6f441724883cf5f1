/*
 * Keeps one RmiServiceRep per service URL in a concurrent map and creates missing entries through
 * a resolver that the caller supplies. A registry instance is obtained through the daemon context.
 */
package escort.wf.rmi.client;

import escort.wf.config.EscortDaemonContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RmiServiceRepRegistry {

    public interface ServiceByUrlResolver {
        RmiServiceRep resolve(String rmiRegistryUrl);
    }

    private final Map<String, RmiServiceRep> serviceByUrlMap = new ConcurrentHashMap<>();

    public RmiServiceRep getByUrl(String serviceUrl, ServiceByUrlResolver resolver) {
        // Fast path: an existing entry is returned without taking the lock; a null URL fails here,
        // because ConcurrentHashMap rejects null keys.
        RmiServiceRep serviceEntry = serviceByUrlMap.get(serviceUrl);
        if (serviceEntry == null) {
            // On a miss, computeIfAbsent runs the resolver at most once per URL; if the resolver
            // returns null, nothing is stored and null is returned.
            synchronized (serviceByUrlMap) {
                serviceEntry = serviceByUrlMap.computeIfAbsent(serviceUrl, resolver::resolve);
            }
        }
        return serviceEntry;
    }

    /**
     * Passes the constructor reference to the context as the factory for this type.
     */
    static RmiServiceRepRegistry getInstance(EscortDaemonContext context) {
        return context.getInstance(
                RmiServiceRepRegistry.class,
                RmiServiceRepRegistry::new
        );
    }

}

/*
 * Hands out the shared RmiServiceRep for its configured service URL by asking the registry. Every
 * provider whose config has the same URL gets the same rep, and with it one cached proxy.
 */
package escort.wf.rmi.client;

public class RmiServiceRepProvider {

    private final RmiServiceProxyFactory rmiServiceProxyFactory;

    private final RmiServiceRepRegistry rmiServiceRepRegistry;

    private final RmiServiceConnectionConfig rmiServiceConnectionConfig;

    public RmiServiceRepProvider(RmiServiceProxyFactory rmiServiceProxyFactory,
                                 RmiServiceRepRegistry rmiServiceRepRegistry,
                                 RmiServiceConnectionConfig rmiServiceConnectionConfig) {
        this.rmiServiceProxyFactory = rmiServiceProxyFactory;
        this.rmiServiceRepRegistry = rmiServiceRepRegistry;
        this.rmiServiceConnectionConfig = rmiServiceConnectionConfig;
    }

    /**
     * The lambda runs only when the registry has no entry for the URL; it ignores its url argument
     * and builds the rep from this provider's own config and factory.
     */
    public RmiServiceRep get() {
        return rmiServiceRepRegistry.getByUrl(
                rmiServiceConnectionConfig.getServiceUrl(),
                (url) -> new RmiServiceRep(rmiServiceConnectionConfig, rmiServiceProxyFactory)
        );
    }

}

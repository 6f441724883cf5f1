package escort.wf.rmi.client;

import escort.wf.config.EscortDaemonContext;
import escort.wf.rmi.RmiConfig;

/**
 * A class that holds components for the HA subsystem.
 */
public final class HighAvailabilityContext {
	private final HighAvailabilityServiceExecutor executor;
	private final RmiServiceProxyFactory rmiServiceProxyFactory;
	private final RmiServiceRepRegistry rmiServiceRepRegistry;
	private final RmiServerUrlResolver rmiServerUrlResolver;
	private final HighAvailabilityServiceRegistry highAvailabilityServiceRegistry;
	private final boolean allowRemote;
	private final boolean allowLocal;
	
	/**
	 * Collects the per-daemon singletons of the HA subsystem. The two flags come from RMI config:
	 * remote is off when RMI is disabled, and local is off when RMI is forced.
	 */
	private HighAvailabilityContext(EscortDaemonContext daemonContext) {
		rmiServiceRepRegistry = RmiServiceRepRegistry.getInstance(daemonContext);
		rmiServiceProxyFactory = RmiServiceProxyFactory.getInstance(daemonContext);
		rmiServerUrlResolver = RmiServerUrlResolver.getInstance(daemonContext);
		executor = HighAvailabilityServiceExecutor.getInstance(daemonContext);
		highAvailabilityServiceRegistry = HighAvailabilityServiceRegistry.getInstance(daemonContext);
		// When both flags are true, the executor tries remote first and falls back to local. When
		// RMI is disabled, only local is used.
		allowRemote = !RmiConfig.isRmiDisabled(daemonContext.getConfigProvider());
		allowLocal = !RmiConfig.isRmiForced(daemonContext.getConfigProvider());
	}
	
	/**
	 * Constructs an instance of this class for a given daemon context.
	 * @param daemonContext a daemon context
	 * @return a constructed instance
	 */
	public static HighAvailabilityContext getInstance(EscortDaemonContext daemonContext) {
		// The daemon context caches one instance per class, so repeated calls with the same
		// context return the same object.
		return daemonContext.getInstance(HighAvailabilityContext.class, () -> new HighAvailabilityContext(daemonContext));
	}
	
	/**
	 * @return an instance of {@link HighAvailabilityServiceExecutor}
	 */
	public HighAvailabilityServiceExecutor getHighAvailabilityServiceExecutor() {
		return executor;
	}
	
	/**
	 * @return an instance of {@link RmiServiceProxyFactory}
	 */
	public RmiServiceProxyFactory getRmiServiceProxyFactory() {
		return rmiServiceProxyFactory;
	}
	
	/**
	 * @return an instance of {@link RmiServiceRepRegistry}
	 */
	public RmiServiceRepRegistry getRmiServiceRegistry() {
		return rmiServiceRepRegistry;
	}
	
	/**
	 * @return an instance of {@link RmiServerUrlResolver}
	 */
	public RmiServerUrlResolver getRmiServerUrlResolver() {
		return rmiServerUrlResolver;
	}
	
	/**
	 * @return an instance of {@link HighAvailabilityServiceRegistry}
	 */
	public HighAvailabilityServiceRegistry getHighAvailabilityServiceRegistry() {
		return highAvailabilityServiceRegistry;
	}

	/**
	 * @return {@code true} iff remote services should be used
	 */
	public boolean isAllowRemote() {
		return allowRemote;
	}

	/**
	 * @return {@code true} iff local services should be used
	 */
	public boolean isAllowLocal() {
		return allowLocal;
	}
}

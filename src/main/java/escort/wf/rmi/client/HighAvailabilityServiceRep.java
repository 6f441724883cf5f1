/*
 * Holds the local and remote variants of one service for failover. The local service is built
 * lazily from a supplier and the remote proxy lazily from an RmiServiceRepProvider, while a
 * disable deadline decides when the remote side may be tried again after a failure.
 */
package escort.wf.rmi.client;

import java.util.function.Supplier;

public class HighAvailabilityServiceRep<S> {
	private static final long PAST = System.currentTimeMillis() - 1827387392L;
	
	
	private final Supplier<S> localServiceProvider;
	
	private final RmiServiceRepProvider remoteServiceRepProvider;
	private S localService;
	private S remoteService;
	private RmiServiceRep rmiServiceRep;
	

	/**
	 * PAST marks the remote side as enabled; any other value is a deadline in epoch milliseconds
	 * before which getRemoteService returns null.
	 */
	private long remoteAvailableAfter = PAST;

	
	public HighAvailabilityServiceRep(Supplier<S> localServiceProvider, RmiServiceRepProvider remoteServiceProvider) {
		this.localServiceProvider = localServiceProvider;
		this.remoteServiceRepProvider = remoteServiceProvider;
	}

	public S getLocalService() {
		S svc = localService;
		if (svc != null) {
			return svc;
		} else {
			return localService = localServiceProvider.get();
		}
	}

	
	public synchronized S getRemoteService() {
		if (remoteService != null) {
			return remoteService;
		} else if (remoteAvailableAfter == PAST) {
			return remoteService = this.getRmiServiceRep().getServiceProxy();
		} else if (remoteAvailableAfter < System.currentTimeMillis()) {
			remoteAvailableAfter = PAST;
			return remoteService = this.getRmiServiceRep().getServiceProxy();
		} else {
			return null;
		}
	}
	
	public synchronized void disableRemote(long timeoutMs) {
		long now = System.currentTimeMillis();
		// Only an expired window is replaced, so failures inside an active window don't extend it:
		// disabling at time 1000 with 900000 ms blocks the remote side until 901000, and
		// getRemoteService rebuilds the proxy after that.
		if (remoteAvailableAfter < now) {
			this.remoteAvailableAfter = now + timeoutMs;
			this.remoteService = null;
			this.getRmiServiceRep().reset();
		}
	}

	private RmiServiceRep getRmiServiceRep() {
		RmiServiceRep rep = this.rmiServiceRep;
		if (rep == null) {
			return this.rmiServiceRep = rep = remoteServiceRepProvider.get();
		}
		return rep;
	}
	
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HighAvailabilityServiceRep [");
		builder.append(this.getRmiServiceRep());
		builder.append("]");
		return builder.toString();
	}

}

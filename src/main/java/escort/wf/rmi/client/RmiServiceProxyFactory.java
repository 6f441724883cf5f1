/*
 * Creates client-side RMI proxies for a service interface and URL using Spring's
 * RmiProxyFactoryBean. Registry connections go through one shared socket factory, which takes its
 * connect timeout from configuration.
 */
package escort.wf.rmi.client;

import escort.server.properties.ConfigProvider;
import escort.server.util.TimeSpan;
import escort.wf.config.EscortDaemonContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.remoting.rmi.RmiProxyFactoryBean;

public class RmiServiceProxyFactory {
	private static Logger LOGGER = LoggerFactory.getLogger(RmiServiceProxyFactory.class);

	private final ConfigProvider configProvider;

	public RmiServiceProxyFactory(ConfigProvider configProvider) {
		this.configProvider = configProvider;
	}


	public Object createFromConfig(RmiServiceConnectionConfig rmiServiceConnectionConfig) {
		return this.createForUrl(rmiServiceConnectionConfig.getServiceClass(), rmiServiceConnectionConfig.getServiceUrl());
	}

	private Object createForUrl(Class<?> interfaceClass, String serviceUrl) {
		LOGGER.debug("Creating proxy for {} on {}", interfaceClass, serviceUrl);
		RmiProxyFactoryBean proxyFactoryBean = new RmiProxyFactoryBean();

		// Skipping the stub lookup means creating a proxy does not contact the server; the lookup
		// happens on the first call, and a connect failure triggers a fresh lookup.
		proxyFactoryBean.setLookupStubOnStartup(false);
		proxyFactoryBean.setRefreshStubOnConnectFailure(true);
		proxyFactoryBean.setServiceInterface(interfaceClass);
		proxyFactoryBean.setServiceUrl(serviceUrl);
		proxyFactoryBean.setBeanClassLoader(this.getClass().getClassLoader());
		RMIClientSocketFactory rmiSocketFactory = EscortRmiSocketFactory.getInstance(configProvider);
		proxyFactoryBean.setRegistryClientSocketFactory(rmiSocketFactory);

		// afterPropertiesSet builds the proxy from the settings above, so it has to run before
		// getObject.
		proxyFactoryBean.afterPropertiesSet();
		return proxyFactoryBean.getObject();
	}

	
	static RmiServiceProxyFactory getInstance(EscortDaemonContext context) {
		return context.getInstance(RmiServiceProxyFactory.class, () ->
			new RmiServiceProxyFactory(context.getConfigProvider()));
	}
	
	private static class EscortRmiSocketFactory implements RMIClientSocketFactory {
		private static final String RMI_CONNECT_TIMEOUT_PROP = "disp.rmi.connectionTimeout";
		private static final int RMI_CONNECT_TIMEOUT_DEFAULT_MS = 4000;
		/**
		 * One instance is shared by all RmiServiceProxyFactory objects; it is built from the first
		 * ConfigProvider passed in, and later providers don't change its timeout.
		 */
		private static RMIClientSocketFactory instance;
		private final int handshakeTimeoutMillis;

		static RMIClientSocketFactory getInstance(ConfigProvider configProvider) {
			if (instance ==  null) {
				instance = new EscortRmiSocketFactory(configProvider);
			}
			return instance;
		}

		private EscortRmiSocketFactory(ConfigProvider configProvider) {
			this.handshakeTimeoutMillis = getHandshakeTimeout(configProvider);
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			Socket socket = new Socket();
			// Linger is turned off so close returns without waiting for unsent data, and connect
			// waits at most the configured timeout instead of the system default.
			socket.setSoLinger(false, 0);
			socket.connect(new InetSocketAddress(host, port), this.handshakeTimeoutMillis);
			return socket;
		}

		private static int getHandshakeTimeout(ConfigProvider configProvider) {
			String connTimeoutSpec = configProvider.getConfig().getProperty(RMI_CONNECT_TIMEOUT_PROP);
			// The 4000 ms default is passed to TimeSpan.asMillis along with the property value,
			// and the result is narrowed to int.
			return (int) TimeSpan.asMillis(connTimeoutSpec, RMI_CONNECT_TIMEOUT_DEFAULT_MS);
		}
	};
}

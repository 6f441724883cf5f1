package escort.wf.rmi.client;

import escort.server.db.config.ClientPropertiesProvider;
import escort.server.properties.ConfigProvider;
import escort.wf.config.EscortDaemonContext;
import escort.wf.rmi.RmiConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RmiServerUrlResolver {
	private final Map<String, String> serverUrlMap = new ConcurrentHashMap<>();
	private final Function<String, String> serverUrlBuilder;

	private RmiServerUrlResolver(EscortDaemonContext daemonContext) {
		// Looks first in the daemon configuration under the URL map prefix plus the client code,
		// then in the client's own properties under that same key, and last takes the host of the
		// client's JDBC URL.
		serverUrlBuilder = (String clientCode) -> {
			ConfigProvider configProvider = daemonContext.getConfigProvider();
			ClientPropertiesProvider dataAccessController = daemonContext.getClientDataAccessController();
			String clientUrlConfig = getClientUrlFromProperties(configProvider, clientCode);

			if (clientUrlConfig == null) {
				clientUrlConfig = getClientUrlFromAuth(dataAccessController, clientCode);
			}

			if (clientUrlConfig == null) {
				Map<String, String> clientProperties = dataAccessController.getClientProperties(clientCode);
				clientUrlConfig = getDbServerHost(clientProperties);
			}

			return normalizeUrl(clientUrlConfig, configProvider);
		};
	}

	static RmiServerUrlResolver getInstance(EscortDaemonContext context) {
		return context.getInstance(RmiServerUrlResolver.class, () ->
				new RmiServerUrlResolver(context));
	}


	public String getServiceUrl(String clientCode, String serviceName) {
		return this.getServerUrl(clientCode) + "/" + serviceName;
	}

	public void refreshConfig() {
		this.serverUrlMap.clear();
	}

	private String getServerUrl(String clientCode) {
		return this.serverUrlMap.computeIfAbsent(clientCode, this.serverUrlBuilder);
	}

	private static String normalizeUrl(String url, ConfigProvider configProvider) {
		java.util.regex.Pattern urlWithPortPattern = Pattern.compile("^((?:rmi\\://)?)([^\\:/]++)(?:\\:(\\d+))?[/]?$");
		Matcher urlMatcher = urlWithPortPattern.matcher(url);

		if (!urlMatcher.matches()) {
			throw new RuntimeException("Invalid RMI URL: " + url);
		}

		String protocol = urlMatcher.group(1);
		String host = urlMatcher.group(2);
		String port = urlMatcher.group(3);


		if (protocol == null || protocol.isEmpty()) {
			protocol = "rmi://";
		}

		if (port == null || port.isEmpty()) {
			port = Integer.toString(RmiConfig.getRmiBasePort(configProvider));
		}

		return protocol + host + ":" + port;
	}

	private static String getClientUrlFromProperties(ConfigProvider configProvider, String clientCode) {
		String clientRmiServerProperty = RmiConfig.RMI_SERVER_URL_MAP_PROPERTY_PREFIX_NAME + clientCode;
		return configProvider.getConfig().getProperty(clientRmiServerProperty);
	}

	private static String getClientUrlFromAuth(ClientPropertiesProvider dataAccessController, String clientCode) {
		String clientRmiServerProperty = RmiConfig.RMI_SERVER_URL_MAP_PROPERTY_PREFIX_NAME + clientCode;

		Map<String, String> clientDbProperties = dataAccessController.getClientProperties(clientCode);
		return clientDbProperties.get(clientRmiServerProperty);
	}

	private static String getDbServerHost(Map<String, String> clientDbProperties) {
		String dbJdbcUrl = clientDbProperties.get("pg.jdbc.client.url");
		if (dbJdbcUrl == null) {
			return null;
		}

		java.util.regex.Pattern cliJdbcUrlPattern = Pattern.compile("^[^/]++//([^:/]++)");
		Matcher hostNameMatcher = cliJdbcUrlPattern.matcher(dbJdbcUrl);
		return hostNameMatcher.find() ? hostNameMatcher.group(1) : null;
	}
}

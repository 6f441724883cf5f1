/*
 * Caches each enabled client's connection properties, loaded from the auth database when
 * constructed, and fills in unknown clients one lookup at a time. getClientProperties tries the
 * map, then a single-row query, then the missing-client handler. Only database results are stored.
 * Registry defaults are merged under each client's own properties, and OLAP connection fields come
 * from OlapVersionDao.
 */
package escort.server.db.config;

import escort.server.properties.MapBuilder;
import escort.server.properties.MapLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ClientDataSourceConfig {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final Map<String, Map<String, String>> connectionPropertiesMap;
    private final ClientPropertiesDaoJdbcImpl clientPropertiesDao;
    private final OlapVersionDao olapVersionDao;

    ClientDataSourceConfig(DataSourceProvider dataSourceProvider, Function<String, Map<String, String>> missingClientHandler) {
        // Calling getAuthDataSource here makes the auth pool if it does not exist yet.
        this.clientPropertiesDao = new ClientPropertiesDaoJdbcImpl(dataSourceProvider.getAuthDataSource());
        // The DAO receives the provider itself, so OLAP lookups run on the client's own Postgres
        // pool.
        this.olapVersionDao = new OlapVersionDaoImpl(dataSourceProvider);
        // This must follow the DAO assignment, because loading reaches
        // buildClientDefaultProperties, which reads the clientPropertiesDao field.
        this.connectionPropertiesMap = loadClientPropertiesMap(clientPropertiesDao);
        this.missingClientHandler = missingClientHandler;
    }

    private final Function<String,Map<String,String>> missingClientHandler;

    /**
     * Handler results are returned but never stored, so the handler is asked again on every miss
     * until the client gets a database row.
     */
    Map<String, String> getClientProperties(String clientCode) {
        Map<String, String> result = connectionPropertiesMap.get(clientCode);
        if (result == null) {
            logger.trace("Loading individual client DB connection info for {}", clientCode);
            result = clientPropertiesDao.getClientProperties(clientCode);
            if (result != null) {
                // Two threads missing the same client may both query; the later put simply
                // replaces the earlier map.
                connectionPropertiesMap.put(clientCode, result);
                logger.debug("Loaded client DB connection info for {}", clientCode);
            } else {
                if(missingClientHandler != null) {
                    logger.trace("Can't find client DB connection info for {}", clientCode);
                    result = missingClientHandler.apply(clientCode);
                } else {
                    logger.warn("Can't find client DB connection info for {}", clientCode);
                }
            }
        }
        return result;
    }

    Map<String, String> buildClientDefaultProperties(String clientCode) {
        return clientPropertiesDao.getClientDefaults(clientCode);
    }

    /**
     * Keys carry the olap.jdbc.client. prefix so the controller can extract them like its other
     * OLAP layers.
     */
    Map<String, String> getOlapDataSourceProperties(String clientCode, String dbCode) {
        OlapVersion olapVersion = olapVersionDao.getOlapVersion(clientCode, dbCode);
        Map<String, String> olapDbProperties = new HashMap<>();
        olapDbProperties.put("olap.jdbc.client.driverClassName", olapVersion.getDriver());
        olapDbProperties.put("olap.jdbc.client.url", olapVersion.getUrl());
        olapDbProperties.put("olap.jdbc.client.username", olapVersion.getUsername());
        olapDbProperties.put("olap.jdbc.client.password", olapVersion.getPassword());
        return olapDbProperties;
    }

    Map<String, Map<String, String>> getClientPropertiesMap() {
        return connectionPropertiesMap;
    }

    private Map<String, Map<String, String>> loadClientPropertiesMap(ClientPropertiesDao clientPropertiesDao) {
        List<ClientProperties> clientDbList = clientPropertiesDao.listAllClientDb();
        // A concurrent map, because getClientProperties adds entries after construction while
        // other threads read.
        Map<String, Map<String, String>> propertiesMap = new ConcurrentHashMap<>(clientDbList.size());
        for (ClientProperties clientProperties : clientDbList) {
            propertiesMap.put(clientProperties.getClientCode(), buildClientProperties(clientProperties));
        }
        return propertiesMap;
    }

    private Map<String, String> buildClientProperties(ClientProperties clientDbProperties) {
        Map<String, String> clientProperties = MapLoader.buildPropertyMap(clientDbProperties.getPropertiesText());
        Map<String, String> defaultProperties = buildClientDefaultProperties(clientDbProperties.getClientCode());
        // The registry defaults are put first and the row's own parsed properties after them.
        return new MapBuilder<>(HashMap::new).putAll(defaultProperties).putAll(clientProperties).build();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> propEntry : connectionPropertiesMap.entrySet()) {
            if (result.length() > 0) {
                result.append(",");
            }
            result.append(propEntry.getKey());
        }
        return result.toString();
    }
}

/*
 * Hands out pooled DataSources for each client's Postgres database, for each client/OLAP database
 * pair, and for the auth database, and exposes per-client connection properties. A client pool is
 * built on first request by layering global defaults, global client settings and that client's own
 * properties, which come from a lazily built ClientDataSourceConfig. The config reads the auth
 * database, and its OLAP lookup queries the client's Postgres pool back through this class. Pools
 * are cached as suppliers in concurrent maps. cleanup() empties every cache and closes the pools
 * that were built, so the next request starts fresh.
 */
package escort.server.db.config;

import escort.server.cache.CachingSupplier;
import escort.server.cache.CachingValueSupplier;
import escort.server.properties.ConfigProvider;
import escort.server.properties.MapBuilder;
import escort.server.properties.PropertyManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.RecoverableDataAccessException;

public final class ClientDataAccessController implements DataSourceProvider, TransactionServiceProvider, ClientPropertiesProvider {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Keyed by client code. computeIfAbsent stores only a supplier; the createPgClientDataSource
     * call sits in a lambda that runs through the supplier's get() afterwards.
     */
    private final Map<String, CachingSupplier<DataSource>> pgClientDataSourcePool = new ConcurrentHashMap<>();
    private final Map<DbVersionKey, CachingSupplier<DataSource>> olapClientDataSourcePool = new ConcurrentHashMap<>();
    /**
     * The auth pool must be usable before any client lookup, because building
     * ClientDataSourceConfig reads the client list through it.
     */
    private final CachingSupplier<DataSource> authDataSourceSupplier = new CachingValueSupplier<>(this::createAuthDataSource);
    private final PooledDataSourceBuilder pooledDataSourceBuilder = new PooledDataSourceBuilder();
    private final ConfigProvider propertyLoader;
    /**
     * Building the config queries every enabled client from the auth database. The first
     * getClientProperties, getClientPropertiesMap or pool creation therefore pays for the auth
     * pool and that full load.
     */
    private final CachingSupplier<ClientDataSourceConfig> dataSourceConfigSupplier;
    /**
     * The lambda in the constructor reads this field on each call, not when the config is built,
     * so a handler set later is used even by a config that already exists.
     */
    private Function<String,Map<String,String>> missingClientHandler;

    public ClientDataAccessController(ConfigProvider configProvider) {
        this.propertyLoader = configProvider;
        this.dataSourceConfigSupplier = new CachingValueSupplier<>(() ->
                new ClientDataSourceConfig(this, clientCode -> missingClientHandler == null ? null : missingClientHandler.apply(clientCode)));
    }

    @Override
    public DataSource getClientDataSource(String clientCode) {
        // ConcurrentHashMap rejects null keys, so this check gives a clear message in place of a
        // NullPointerException from computeIfAbsent.
        if (clientCode == null) {
            throw new RuntimeException("Client code can't be null");
        }
        return getPgDataSource(clientCode);
    }

    @Override
    public TransactionService getTransactionService(String clientCode) {
        DataSource dataSource = getClientDataSource(clientCode);
        // A new TransactionServiceImpl is made on every call, but all of them share the one cached
        // pool for the client.
        return new TransactionServiceImpl(dataSource);
    }

    @Override
    public DataSource getAuthDataSource() {
        return authDataSourceSupplier.get();
    }

    private DataSource createAuthDataSource(){
        // Auth-specific entries are put after the shared defaults.
        Map<String, String> defaultProperties = PropertyManager.extractByPrefix(propertyLoader.getConfig(), "pg.jdbc.default.", true);
        Map<String, String> authProperties = PropertyManager.extractByPrefix(propertyLoader.getConfig(), "pg.jdbc.auth.", true);
        Map<Object, Object> dataSourceProperties = new MapBuilder<>(HashMap::new)
                .putAll(defaultProperties).putAll(authProperties)
                .build();
        return pooledDataSourceBuilder.build(dataSourceProperties);
    }

    /**
     * Fields of the key are passed straight through, so the OLAP pool is built from the same codes
     * the map is keyed by.
     */
    private final Function<DbVersionKey, CachingSupplier<DataSource>> olapDataSourceSupplierBuilder =
            key -> new CachingValueSupplier<>(() -> createOlapClientDataSource(key.getClientCode(), key.getDbCode()));

    @Override
    public DataSource getOlapDataSource(String clientCode, String dbCode) {
        if (clientCode == null) {
            throw new RuntimeException("Client code can't be null, dbCode: " + dbCode);
        }
        if (dbCode == null) {
            throw new RuntimeException("Invalid dbCode: " + dbCode);
        }
        DbVersionKey dbVersionKey = new DbVersionKey(clientCode, dbCode);
        // Equal client/db pairs map to one supplier, so concurrent callers for the same pair share
        // a single pool.
        CachingSupplier<DataSource> dataSourceSupplier = olapClientDataSourcePool.computeIfAbsent(dbVersionKey, olapDataSourceSupplierBuilder);
        return dataSourceSupplier.get();
    }

    @Override
    public Map<String, String> getClientProperties(String clientCode) {
        return dataSourceConfigSupplier.get().getClientProperties(clientCode);
    }

    @Override
    public Map<String, Map<String, String>> getClientPropertiesMap() {
        // The wrapper is a read-only view over the config's live concurrent map, so callers see
        // clients loaded later but cannot add or remove entries.
        return Collections.unmodifiableMap(dataSourceConfigSupplier.get().getClientPropertiesMap());
    }

    /**
     * Each pool map is copied and cleared before its pools are closed. Any request arriving
     * meanwhile gets a new supplier rather than a pool being closed. probe() is used throughout,
     * and a null result is treated as nothing to dispose.
     */
    public void cleanup() {
        PooledDataSourceBuilder dataSourceKiller = pooledDataSourceBuilder;
        Map<String, CachingSupplier<DataSource>> pgClientDataSourcePool = this.pgClientDataSourcePool;
        Map<String, CachingSupplier<DataSource>> escortDataSourcePool = new HashMap<>(pgClientDataSourcePool);
        pgClientDataSourcePool.clear();
        iterateDataSources(escortDataSourcePool.values(), dataSourceKiller::disposeOf);


        Map<DbVersionKey, CachingSupplier<DataSource>> olapClientDataSourcePoolMap = this.olapClientDataSourcePool;
        Map<DbVersionKey, CachingSupplier<DataSource>> olapDataSourcePool =
                new HashMap<>(olapClientDataSourcePoolMap);
        olapClientDataSourcePoolMap.clear();

        iterateDataSources(olapDataSourcePool.values(),
                dataSourceKiller::disposeOf);

        // The auth value is taken, then the supplier is cleared, then the value is disposed of,
        // matching the copy-clear-dispose order used for the maps.
        DataSource authDataSource = authDataSourceSupplier.probe();
        authDataSourceSupplier.clear();
        if (authDataSource != null) {
            dataSourceKiller.disposeOf(authDataSource);
        }

        // Cleared last so the next use rebuilds the config, with a new DAO on the new auth pool,
        // re-reading the client list and registry defaults.
        dataSourceConfigSupplier.clear();
    }

    private void iterateDataSources(Collection<CachingSupplier<DataSource>> suppliers, Consumer<DataSource> consumer) {
        for (CachingSupplier<DataSource> dataSourceSupplier : suppliers) {
            DataSource dataSource = dataSourceSupplier.probe();
            if (dataSource != null) {
                consumer.accept(dataSource);
            }
        }
    }

    /**
     * Drops OLAP entries whose probe() returns null and keeps those that hold a pool. Removing
     * through the iterator is allowed on a ConcurrentHashMap view and throws no
     * ConcurrentModificationException.
     */
    public void cleanUpOlapDataSourceCache() {
        Iterator<CachingSupplier<DataSource>> iterator = olapClientDataSourcePool.values().iterator();
        while (iterator.hasNext()) {
            CachingSupplier<DataSource> supplier = iterator.next();
            if (supplier.probe() == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Layers four maps in this order: global OLAP defaults, global OLAP client settings, the
     * client's registry defaults and the OLAP row fields. Reading the OLAP row goes through the
     * client's Postgres pool, so this may create that pool first.
     */
    private DataSource createOlapClientDataSource(final String clientCode, String dbCode) {
        Map<String, String> defaultProperties = PropertyManager.extractByPrefix(propertyLoader.getConfig(), "olap.jdbc.default.", true);
        Map<String, String> clientDefaults = PropertyManager.extractByPrefix(propertyLoader.getConfig(), "olap.jdbc.client.", true);
        Map<String, String> clientDbDefaults = dataSourceConfigSupplier.get().buildClientDefaultProperties(clientCode);
        // Only the client's registry defaults under the OLAP client prefix take part. The registry
        // text already has the client code substituted.
        clientDbDefaults = PropertyManager.extractByPrefix(clientDbDefaults, "olap.jdbc.client.", true);
        Map<String, String> olapDbProperties = dataSourceConfigSupplier.get().getOlapDataSourceProperties(clientCode, dbCode);
        // getOlapDataSourceProperties writes its keys with the same prefix, so they go through the
        // same extraction as the configured layers.
        olapDbProperties = PropertyManager.extractByPrefix(olapDbProperties, "olap.jdbc.client.", true);
        Map<Object, Object> dataSourceProperties = new MapBuilder<>(HashMap::new)
                .putAll(defaultProperties).putAll(clientDefaults).putAll(clientDbDefaults).putAll(olapDbProperties)
                .build();
        return pooledDataSourceBuilder.build(dataSourceProperties);
    }

    private final Function<String, CachingSupplier<DataSource>> escortDataSourceSupplierBuilder =
            clientCode -> new CachingValueSupplier<>(() -> createPgClientDataSource(clientCode));

    private DataSource getPgDataSource(String clientCode) {
        CachingSupplier<DataSource> containerSupplier = pgClientDataSourcePool.computeIfAbsent(clientCode, escortDataSourceSupplierBuilder);
        return containerSupplier.get();
    }

    private DataSource createPgClientDataSource(final String clientCode) {
        Map<String, String> clientProperties = dataSourceConfigSupplier.get().getClientProperties(clientCode);
        // Unknown clients, with no handler result, fail here before any pool is built.
        if (clientProperties == null) {
            throw new RecoverableDataAccessException("ERROR! Can't connect to " + clientCode + ". Invalid client code.");
        }

        logger.trace("Creating DataSource for <{}>.", clientCode);

        Map<String, String> defaultProperties = PropertyManager.extractByPrefix(propertyLoader.getConfig(), "pg.jdbc.default.", true);
        Map<String, String> clientDefaultProperties = PropertyManager.extractByPrefix(propertyLoader.getConfig(), "pg.jdbc.client.", true);
        // The client's own entries under the pg client prefix are put last, after both global
        // layers.
        Map<String, String> retClientProperties = PropertyManager.extractByPrefix(clientProperties, "pg.jdbc.client.", true);

        // The timezone is appended after any initSQL from the client properties. Example: initSQL
        // "SET search_path TO s;" and timezone "UTC" give "SET search_path TO s;SET SESSION
        // timezone TO 'UTC';". The result replaces any initSQL already extracted into
        // retClientProperties.
        String timezone = clientProperties.get("timezone");
        if (timezone != null) {
            String initSql = clientProperties.get("initSQL");
            initSql = (initSql == null ? "" : initSql) + "SET SESSION timezone TO '" + timezone + "';";
            retClientProperties.put("initSQL", initSql);
        }

        Map<Object, Object> dataSourceProperties = new MapBuilder<>(HashMap::new)
                .putAll(defaultProperties).putAll(clientDefaultProperties).putAll(retClientProperties)
                .build();
        return pooledDataSourceBuilder.build(dataSourceProperties);
    }

    /**
     * The handler is asked for properties of clients with no enabled client_db row. A null answer
     * makes createPgClientDataSource throw.
     */
    public void setMissingClientHandler(Function<String, Map<String, String>> missingClientHandler) {
        this.missingClientHandler = missingClientHandler;
    }

    /**
     * Map key for OLAP pools. getOlapDataSource only builds it from two non-null codes.
     */
    private final static class DbVersionKey {
        private final String clientCode;
        private final String dbCode;

        public DbVersionKey(String clientCode, String dbCode) {
            this.clientCode = clientCode;
            this.dbCode = dbCode;
        }

        private int hashCode = 0;

        @Override
        public int hashCode() {
            // Zero marks "not yet computed", so a pair whose real hash is 0 is recomputed on each
            // call, with the same result. Example: "a" (97) and "b" (98) give 97*31+98 = 3105.
            if (hashCode == 0) {
                hashCode = clientCode.hashCode() * 31 + dbCode.hashCode();
            }
            return hashCode;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            DbVersionKey other = (DbVersionKey) obj;
            // Two keys are equal only when both the client code and the db code match.
            return clientCode.equals(other.clientCode) && dbCode.equals(other.dbCode);
        }

        public String getClientCode() {
            return clientCode;
        }

        public String getDbCode() {
            return dbCode;
        }
    }
}

/*
 * Builds tomcat-jdbc pooled DataSources and closes them. build() puts the caller's map over
 * defaults loaded once from a classpath resource. It falls back from "user" to "username", copies
 * the entries onto PoolProperties bean properties by name, then applies fixed interceptor, JMX and
 * validator settings before creating the pool. disposeOf closes only pools of the private
 * PooledDataSource type made here.
 */
package escort.server.db.config;

import escort.server.properties.MapBuilder;
import escort.server.properties.PropertyManager;
import escort.server.util.BeanAccessor;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.tomcat.jdbc.pool.PoolConfiguration;
import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PooledDataSourceBuilder {
    private static final String POOL_PROPERTIES_FILE = "default-datasource-pool.properties";

    /**
     * Loaded once when the class initializes, from a resource looked up relative to this class.
     */
    private static final Properties DEFAULT_POOL_PROPERTIES = PropertyManager.loadFromResource(POOL_PROPERTIES_FILE, PooledDataSourceBuilder.class);

    private final Logger logger = LoggerFactory.getLogger(PooledDataSourceBuilder.class);

    private final BeanAccessor<PoolProperties> poolPropertiesAccessor = new BeanAccessor<>(PoolProperties.class);

    public DataSource build(Map<Object,Object> dataSourceProperties){

        Map<Object,Object> poolProperties = new MapBuilder<>(HashMap::new)
                .putAll(DEFAULT_POOL_PROPERTIES).putAll(dataSourceProperties)
                .build();

        // Example: a map with user=app and no username gets username=app. With neither key
        // present, username is set to null.
        if (poolProperties.get("username") == null){
            poolProperties.put("username", poolProperties.get("user"));
        }

        PoolProperties poolProps = new PoolProperties();
        try {
            // Failures of the reflective copy are wrapped in a RuntimeException that keeps the
            // cause.
            poolPropertiesAccessor.updateBeanText(poolProps, poolProperties);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException("Couldn't set data source configuration properties", e);
        }

        // These are set after the copy, so the interceptors, JMX flag and validator always
        // override any value given in the property maps.
        poolProps.setJdbcInterceptors(
                "org.apache.tomcat.jdbc.pool.interceptor.ConnectionState;"+
                        "org.apache.tomcat.jdbc.pool.interceptor.StatementFinalizer");
        poolProps.setJmxEnabled(false);
        poolProps.setValidator(new TomcatJdbcConnectionValidator(poolProps));
        DataSource dataSource = new PooledDataSource(poolProps);
        logger.debug("Initialized pooled DataSource for {}", poolProps.getUrl());

        return dataSource;
    }

    public void disposeOf(DataSource dataSource){
        // Any other DataSource type is left open.
        if(dataSource instanceof PooledDataSource){
            ((PooledDataSource)dataSource).close();
        }
    }

    private static class PooledDataSource extends org.apache.tomcat.jdbc.pool.DataSource{
        public PooledDataSource(PoolConfiguration poolProperties) {
            super(poolProperties);
        }

        @Override
        public String toString() {
            String propertiesText = getPoolProperties().toString();
            // The "; " separators become line breaks, so logging the pool shows one property per
            // line.
            propertiesText = propertiesText.replaceAll("; ","\n");
            return propertiesText;
        }
    }
}

/*
 * Reads client rows from common.client_db and the shared default properties text from
 * common.registry through a JdbcTemplate on the given DataSource. getClientProperties parses a
 * client's row and puts it over the registry defaults, with ${client_code} replaced by that
 * client's code. The registry text is read once and kept in a field. Query failures in the list
 * and single-client reads are rethrown as RuntimeException carrying the message and the data
 * source text.
 */
package escort.server.db.config;

import escort.server.properties.MapBuilder;
import escort.server.properties.MapLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public final class ClientPropertiesDaoJdbcImpl implements ClientPropertiesDao {
    private final JdbcTemplate jdbcTemplate;
    /**
     * Null means not yet read. A missing registry row is stored as "", so the query still runs
     * only once.
     */
    private String clientDefaults;

    private static final String SELECT_ALL_CLIENT_INFO_SQL =
            "SELECT client_code, properties FROM common.client_db WHERE enabled";

    private static final String SELECT_CLIENT_INFO_SQL =
            "SELECT properties FROM common.client_db WHERE enabled AND client_code = ?";

    private static final String SELECT_CLIENT_DEFAULTS_SQL =
            "SELECT value FROM common.registry WHERE key = 'client.default.properties'";


    public ClientPropertiesDaoJdbcImpl(final DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        // Rows are fetched from the driver 100 at a time.
        this.jdbcTemplate.setFetchSize(100);
    }

    @Override
    public List<ClientProperties> listAllClientDb(){
        try {
            return jdbcTemplate.query(SELECT_ALL_CLIENT_INFO_SQL,
                    (resultSet, rowNum) -> new ClientProperties(
                            resultSet.getString(1),
                            resultSet.getString(2)
                    ));
        } catch (Exception e) {
            // The message carries the failure text and the data source's toString, which
            // identifies the database used.
            throw new RuntimeException(e.getMessage() + "\n" + jdbcTemplate.getDataSource());
        }
    }

    @Override
    public ClientProperties getClientDb(final String clientCode) {
        if (clientCode == null) {
            // A null code returns null without a query, so getClientProperties returns null for it
            // too.
            return null;
        }
        try {
            return jdbcTemplate.query(SELECT_CLIENT_INFO_SQL,
                    (resultSet) -> resultSet.next() ? new ClientProperties(clientCode, resultSet.getString(1)) : null,
                    clientCode);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage() + "\n" + jdbcTemplate.getDataSource());
        }
    }

    @Override
    public String getClientEscortHomeUrl(String clientQualifier) {
        return null;
    }

    private String getCrossClientDefaults() {
        String clientDefaults = this.clientDefaults;
        if (clientDefaults == null) {
            clientDefaults = jdbcTemplate.query(SELECT_CLIENT_DEFAULTS_SQL,
                    rs -> rs.next() ? rs.getString(1) : "");
            if (clientDefaults == null) {
                clientDefaults = "";
            }
            this.clientDefaults = clientDefaults;
        }
        return clientDefaults;
    }

    @Override
    public Map<String, String> getClientProperties(String clientCode){
        ClientProperties dbProperties = getClientDb(clientCode);
        if (dbProperties == null) {
            return null;
        }
        Map<String,String> clientProperties = MapLoader.buildPropertyMap(dbProperties.getPropertiesText());
        Map<String,String> clientDefaultProperties = getClientDefaults(clientCode);
        // Defaults are put first and the client's row after them.
        return new MapBuilder<>(HashMap::new).putAll(clientDefaultProperties).putAll(clientProperties).build();
    }

    Map<String,String> getClientDefaults(String clientCode){
        String defaultPropertiesText = getCrossClientDefaults();
        defaultPropertiesText = defaultPropertiesText.replaceAll("(?i)\\$\\{client_code\\}", Matcher.quoteReplacement(clientCode));
        return MapLoader.buildPropertyMap(defaultPropertiesText);
    }
}

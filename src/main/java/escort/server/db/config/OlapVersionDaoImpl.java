/*
 * Reads a database code's OLAP connection row (driver, URL, username, password) from xr.olap_db
 * inside the client's own Postgres database. It reaches that database through the
 * DataSourceProvider and builds a new JdbcTemplate on each call. It returns null when no row
 * matches.
 */
package escort.server.db.config;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

public class OlapVersionDaoImpl implements OlapVersionDao {
    private static final String SELECT_OLAP_VERSION = "SELECT jdbc_driver, jdbc_url, username, password FROM xr.olap_db WHERE code = ?";

    private final DataSourceProvider dataSourceProvider;

    public OlapVersionDaoImpl(DataSourceProvider dataSourceProvider) {
        this.dataSourceProvider = dataSourceProvider;
    }

    @Override
    public OlapVersion getOlapVersion(final String clientCode, final String dbCode) {
        // With ClientDataAccessController as provider, this returns the cached client pool,
        // creating it on the first call.
        DataSource clientDataSource = dataSourceProvider.getClientDataSource(clientCode);
        JdbcTemplate jdbcTemplate = new JdbcTemplate(clientDataSource);
        return jdbcTemplate.query(
                SELECT_OLAP_VERSION,
                new Object[]{dbCode},
                new ResultSetExtractor<OlapVersion>() {

                    @Override
                    public OlapVersion extractData(ResultSet rs) throws SQLException, DataAccessException {
                        // Only the first matching row is used; the result also records the db code
                        // it was asked for.
                        if (rs.next()) {
                            OlapVersion olapVersion = new OlapVersion();
                            olapVersion.setDbCode(dbCode);
                            olapVersion.setDriver(rs.getString(1));
                            olapVersion.setUrl(rs.getString(2));
                            olapVersion.setUsername(rs.getString(3));
                            olapVersion.setPassword(rs.getString(4));

                            return olapVersion;
                        }
                        return null;
                    }
                }
        );
    }
}

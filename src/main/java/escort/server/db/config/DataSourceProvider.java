/*
 * Supplies DataSources for a client, the auth database and a client's OLAP database.
 */
package escort.server.db.config;

import javax.sql.DataSource;

public interface DataSourceProvider {
    DataSource getClientDataSource(String clientCode);
    DataSource getAuthDataSource();
    DataSource getOlapDataSource(String clientCode, String dbCode);
}

/*
 * Looks up OLAP connection details for a client and database code.
 */
package escort.server.db.config;

public interface OlapVersionDao {
    OlapVersion getOlapVersion(String clientCode, String dbCode);
}

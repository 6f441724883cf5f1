/*
 * Mutable holder for one database's code, driver, URL and login, filled through setters; each
 * field stays null until its setter runs.
 */
package escort.server.db.config;

/**
 * Connection settings of one OLAP database, as stored in a client's xr.olap_db row.
 */
public class OlapVersion {
    private String dbCode;
    private String driver;
    private String url;
    private String username;
    private String password;

    /**
     * Accepts any value, null included, with no checks or trimming; the same holds for every
     * setter below.
     */
    public void setDbCode(String dbCode) {
        this.dbCode = dbCode;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}

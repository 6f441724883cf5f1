/*
 * Holds a client code and the raw properties text from its client_db row, which MapLoader parses
 * later.
 */
package escort.server.db.config;

public final class ClientProperties {

    private final String clientCode;
    private final String propertiesText;

    public ClientProperties(String clientCode, String properties) {
        this.clientCode = clientCode;
        this.propertiesText = properties;
    }

    public String getClientCode() {
        return clientCode;
    }

    public String getPropertiesText() {
        return propertiesText;
    }
}

/*
 * Gives connection property maps for one client or for all known clients.
 */
package escort.server.db.config;

import java.util.Map;

public interface ClientPropertiesProvider {
    Map<String,String> getClientProperties(String clientCode);
    Map<String, Map<String, String>> getClientPropertiesMap();
}

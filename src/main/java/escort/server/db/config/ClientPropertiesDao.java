/*
 * Reads enabled client database rows and their parsed connection properties by client code.
 */
package escort.server.db.config;

import java.util.List;
import java.util.Map;

public interface ClientPropertiesDao {

    List<ClientProperties> listAllClientDb();
    ClientProperties getClientDb(String clientCode);
    String getClientEscortHomeUrl(String clientQualifier);
    Map<String, String> getClientProperties(String clientCode);
}

/*
 * Loads reference data for dispatch from the database. getLookupInfo gathers user work groups and
 * lookup variable details at once and adds a supplier for registry entries. The registry query
 * runs only when that supplier is called, and again on each call. Global workflow variables are
 * loaded on their own, as a name-to-content map.
 */
package escort.wf.disp.db;

import escort.server.util.FileUtil;
import escort.wf.disp.driver.models.lookup.LookupInfo;
import escort.wf.disp.driver.models.lookup.LookupVariableValue;
import escort.wf.disp.driver.models.lookup.UserWorkGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

@SuppressWarnings({"SqlResolve", "SpellCheckingInspection"})
final class DispDaoGetLookupInfo {

    private final JdbcTemplate jdbcTemplate;
    private static final String SELECT_USER_WORKGROUPS = "SELECT user_code, work_group_code FROM cfg.user_work_group";
    // Read from a resource on the first listWfLookupVarDetails call and kept in a static field
    // after that.
    private static String SELECT_WF_LOOKUP_VAR_DETAILS;
    // Only the timezone code key is fetched.
    private static final String SELECT_REGISTRY_ENTRIES = "SELECT \"key\", \"value\" FROM cfg.registry WHERE key IN ('timezone.code')";
    private static final String GET_GLOBAL_VAR = "SELECT name, content FROM wf.wf_global_var_view";

    DispDaoGetLookupInfo(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    LookupInfo getLookupInfo() {
        LookupInfo lookupInfo = new LookupInfo();
        lookupInfo.setUserWorkGroups(listAllUserWorkGroups());
        lookupInfo.setWfLookupVarDetails(listWfLookupVarDetails());
        lookupInfo.setRegistrySupplier(loadRegistryEntries(jdbcTemplate));
        return lookupInfo;
    }

    private List<UserWorkGroup> listAllUserWorkGroups() {
        return jdbcTemplate.query(
            SELECT_USER_WORKGROUPS,
            (resultSet, rowNum) -> new UserWorkGroup(resultSet.getString(1), resultSet.getString(2))
        );
    }

    private List<LookupVariableValue> listWfLookupVarDetails() {
        if (SELECT_WF_LOOKUP_VAR_DETAILS == null) {
            SELECT_WF_LOOKUP_VAR_DETAILS = FileUtil.loadResource(getClass(), "select-lookup-variable-details.sql");
        }
        return jdbcTemplate.query(
                SELECT_WF_LOOKUP_VAR_DETAILS,
                (resultSet, rowNum) -> new LookupVariableValue(resultSet.getString(1), resultSet.getString(2), resultSet.getString(3), resultSet.getShort(4))
        );
    }

    // The query runs when the caller invokes the supplier, not here, so each call sees the current
    // registry rows.
    private Supplier<Map<String, String>> loadRegistryEntries(JdbcTemplate jdbcTemplate) {
        return () -> jdbcTemplate.query(
            SELECT_REGISTRY_ENTRIES,
            (ResultSetExtractor<Map<String, String>>) resultSet -> {
                Map<String, String> registryEntries = new HashMap<>();
                while (resultSet.next()) {
                    registryEntries.put(resultSet.getString(1), resultSet.getString(2));
                }
                return registryEntries;
            }
        );
    }

    // A name that appears in more than one row keeps the content of the last such row, since
    // HashMap.put replaces earlier values.
    public Map<String,String> loadGlobalWorkflowVars() {
        return jdbcTemplate.query(
                GET_GLOBAL_VAR,
                (ResultSetExtractor<Map<String, String>>) resultSet -> {
                    Map<String, String> globalVars = new HashMap<>();
                    while (resultSet.next()) {
                        globalVars.put(resultSet.getString(1), resultSet.getString(2));
                    }
                    return globalVars;
                }
        );
    }
}

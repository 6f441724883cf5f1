/*
 * Database access for worklist assignments, all through one JdbcTemplate over a client data
 * source. Username lists are joined into one comma-separated string and bound as a single
 * parameter. For the SQL lookup, the query splits that string back into rows. Recalculation,
 * per-user SQL lookup and activity logging each run a single statement.
 */
package escort.wf.assignments.db;

import escort.server.properties.ConfigProvider;
import escort.wf.assignments.engine.AssignmentDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class AssignmentDaoImpl implements AssignmentDao {
    private final JdbcTemplate jdbcTemplate;

    AssignmentDaoImpl(DataSource dataSource, ConfigProvider configProvider) {
        jdbcTemplate = new JdbcTemplate(dataSource);
    }

    @Override
    public int recalculateAssignments(final List<String> usernameList) {
        convertListToString(usernameList, null);
        // Calls the database function for all assignments and returns the integer it yields; the
        // username list is not bound to this statement.
        final String sql = "SELECT wf.assignments_recalc_all();";
        return jdbcTemplate.queryForObject(sql, Integer.class);
    }

    @Override
    public Map<String, String> buildUserAssignmentsSql(final List<String> usernameList) {
        String usernames = convertListToString(usernameList, null);
        // regexp_split_to_table turns the comma-separated parameter into one row per username, so
        // only users with a row in cfg.worklist_assignment_sql are returned.
        final String sql =
                "SELECT sql.username, sql.sql FROM cfg.worklist_assignment_sql AS sql "
                        + "JOIN (SELECT regexp_split_to_table(?, ',')) AS usr(username) "
                        + "ON (sql.username = usr.username);";

        return jdbcTemplate.query(sql, resultSet -> {
            // usernameList must be non-null here, because its size is used for the map even though
            // convertListToString tolerates null.
            Map<String, String> userSqlMap = new HashMap<>(usernameList.size());
            while (resultSet.next()) {
                String username = resultSet.getString(1);
                String userSql = resultSet.getString(2);
                userSqlMap.put(username, userSql);
            }
            // When users were requested but none has stored SQL, a single entry with an empty key
            // and the condition 1=2, which matches no rows, is returned, so a non-empty request
            // never yields an empty map.
            if (!usernameList.isEmpty() && userSqlMap.isEmpty()) {
                userSqlMap.put("", "1=2");
            }
            return userSqlMap;
        }, usernames);
    }

    /**
     * Converts list of strings to comma separated list with optional quote characters around.
     */
    private static String convertListToString(List<String> strings, String quote) {
        // Null or empty input gives null rather than an empty string, so a SQL NULL is bound for
        // the parameter.
        if (strings == null || strings.isEmpty()) {
            return null;
        }
        if (quote == null) {
            quote = "";
        }
        final StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < strings.size(); i++) {
            final String string = strings.get(i);
            // Example: [a, b] with quote "'" gives 'a','b', and with a null quote gives a,b.
            if (i > 0) {
                stringBuilder.append(",");
            }
            stringBuilder.append(quote).append(string).append(quote);
        }
        return stringBuilder.toString();
    }

    @Override
    public void logAction(UUID groupId, String action, List<String> usernameList, String requester) {
        final String sql =
                "INSERT INTO wf.activity_log (resource, action, details, username, group_uuid) VALUES (?, ?, ?, ?, ?);";
        // The usernames are stored as one comma-separated details value, which is NULL when the
        // list is null or empty.
        jdbcTemplate.update(sql,
                new Object[] {"WORKLOAD", action, convertListToString(usernameList, null), requester, groupId});
    }

}

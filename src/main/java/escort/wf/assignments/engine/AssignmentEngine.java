/*
 * Declares two per-client operations: recalculate the given users' assignments for an audit user,
 * and get assignment SQL for users.
 */
package escort.wf.assignments.engine;

import java.util.List;
import java.util.Map;

public interface AssignmentEngine {

    public Integer recalculate(String client, List<String> usernames, String auditUser);

    public Map<String, String> getUserSql(String clientCode, List<String> usernames);

}

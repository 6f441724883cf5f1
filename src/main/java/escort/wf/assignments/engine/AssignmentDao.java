package escort.wf.assignments.engine;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Per-client data access for assignment recalculation; AssignmentEngineImpl calls every method
 * inside a transaction it opens, so implementations should not commit on their own.
 */
public interface AssignmentDao {

    /**
     * Recalculates assignments immediately, returns number of updated records.
     *
     * @param usernames
     * @return number of records updated
     */
    public int recalculateAssignments(List<String> usernames);

    /**
     * Builds SQL required for updating assignments without need to execute SQL,
     * returning map with appropriate SQL's.
     *
     * @param usernames
     * @return map SQL's
     */
    public Map<String, String> buildUserAssignmentsSql(List<String> usernames);

    /**
     * Log action related to assignments.
     *
     * @param actionGroupId
     * @param action
     * @param users
     * @param auditUser
     */
    public void logAction(UUID actionGroupId, String action, List<String> users,
            String auditUser);
}

/*
 * Holds the DAO provider and the daemon context that the assignment engine reads. The transaction
 * and config providers are not stored here; they are read from the daemon context on each call.
 */
package escort.wf.assignments.engine;

import escort.server.db.config.TransactionServiceProvider;
import escort.server.properties.ConfigProvider;
import escort.wf.config.EscortDaemonContext;

public class AssignmentEngineConfig {

    private AssignmentDaoProvider assignmentDaoProvider;
    private EscortDaemonContext daemonContext;

    public AssignmentDaoProvider getAssignmentDaoProvider() {
        return assignmentDaoProvider;
    }

    public void setAssignmentDaoProvider(AssignmentDaoProvider assignmentDaoProvider) {
        this.assignmentDaoProvider = assignmentDaoProvider;
    }

    /**
     * Delegates to the daemon context, so setDaemonContext must have run first, or this throws
     * NullPointerException.
     */
    public TransactionServiceProvider getTransactionServiceProvider() {
        return daemonContext.getClientDataAccessController();
    }

    public ConfigProvider getConfigProvider() {
        return daemonContext.getConfigProvider();
    }

    public EscortDaemonContext getDaemonContext() {
        return daemonContext;
    }

    public void setDaemonContext(EscortDaemonContext daemonContext) {
        this.daemonContext = daemonContext;
    }

}

/*
 * Gathers a DAO provider and a daemon context into one config object, then builds an
 * AssignmentEngineImpl from it. Each built engine holds this same config object, so setter calls
 * made after build also reach engines already built.
 */
package escort.wf.assignments.engine;

import escort.wf.config.EscortDaemonContext;

public class AssignmentEngineBuilder {

    private AssignmentEngineConfig assignmentEngineConfig
            = new AssignmentEngineConfig();

    public AssignmentEngine build() {
        return new AssignmentEngineImpl(assignmentEngineConfig);
    }

    public void setAssignmentDaoProvider(AssignmentDaoProvider assignmentDaoProvider) {
        this.assignmentEngineConfig.setAssignmentDaoProvider(assignmentDaoProvider);
    }

    public void setDaemonContext(EscortDaemonContext daemonContext) {
        this.assignmentEngineConfig.setDaemonContext(daemonContext);
    }

}

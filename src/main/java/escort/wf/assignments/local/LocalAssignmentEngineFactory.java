/*
 * Builds an in-process assignment engine from the daemon context. The context's data-access
 * controller and config provider feed a database DAO provider, and the builder pairs that provider
 * with the context itself. Each get() call creates a new provider and a new engine; nothing is
 * cached.
 */
package escort.wf.assignments.local;

import escort.server.db.config.ClientDataAccessController;
import escort.wf.assignments.db.AssignmentDaoProviderImpl;
import escort.wf.assignments.engine.AssignmentDaoProvider;
import escort.wf.assignments.engine.AssignmentEngine;
import escort.wf.assignments.engine.AssignmentEngineBuilder;
import escort.wf.config.EscortDaemonContext;

import java.util.function.Supplier;

public class LocalAssignmentEngineFactory implements Supplier<AssignmentEngine> {

    private final EscortDaemonContext daemonContext;

    public LocalAssignmentEngineFactory(EscortDaemonContext daemonContext) {
        this.daemonContext = daemonContext;
    }

    @Override
    public AssignmentEngine get() {
        // Initialize assignmentEngine
        ClientDataAccessController dataAccessController
                = daemonContext.getClientDataAccessController();
        
        // The context creates the data-access controller lazily, so the getter call above may
        // construct it.
        AssignmentDaoProvider assignmentDaoProvider
                = new AssignmentDaoProviderImpl(dataAccessController,
                        daemonContext.getConfigProvider());

        AssignmentEngineBuilder assignmentEngineBuilder
                = new AssignmentEngineBuilder();
        assignmentEngineBuilder.setAssignmentDaoProvider(assignmentDaoProvider);
        assignmentEngineBuilder.setDaemonContext(daemonContext);

        return assignmentEngineBuilder.build();
    }

}

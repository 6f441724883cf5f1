/*
 * Recalculates one client's assignments in three separate transactions. The first logs START with
 * the users, the second runs the recalculation, and the third logs END or FAIL under the same
 * random action-group id. The DAO and the transaction service are fetched per client code from the
 * shared config. Web servers are notified only after a run that returns normally; an exception
 * leaves recalculate after FAIL is logged, so no notification is sent. getUserSql only asks the
 * DAO for SQL inside a transaction.
 */
package escort.wf.assignments.engine;

import escort.server.db.config.TransactionService;
import escort.wf.notify.WebCaller;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssignmentEngineImpl implements AssignmentEngine {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final AssignmentEngineConfig assignmentEngineConfig;

    public AssignmentEngineImpl(AssignmentEngineConfig assignmentEngineConfig) {
        this.assignmentEngineConfig = assignmentEngineConfig;
    }

    @Override
    public Integer recalculate(final String clientCode, final List<String> usernames,
            final String requester) {
        logger.debug("AssignmentEngine.recalculate: {}, {}", clientCode, requester);
        final TransactionService transactionService = assignmentEngineConfig
                .getTransactionServiceProvider().getTransactionService(clientCode);

        final AssignmentDao assignmentDao = assignmentEngineConfig
                .getAssignmentDaoProvider().getAssignmentDao(clientCode);

        // One id per run ties the START record to its END or FAIL record, so runs can be matched
        // in the log.
        final UUID actionGroupId = UUID.randomUUID();

        transactionService
                .executeInTransaction(new TransactionService.TransactionServiceCallback<Void>() {
                    @Override
                    public Void execute() {
                        assignmentDao.logAction(actionGroupId, "START", usernames, requester);
                        return null;
                    }
                });

        // The holder stays empty unless recalculateAssignments returns normally, which lets the
        // finally block tell success from failure.
        final ValueHolder<Integer> assignmentCountRef = new ValueHolder<>();

        try {
            Integer assignmentCount = transactionService.executeInTransaction(() -> assignmentDao.recalculateAssignments(usernames));
            assignmentCountRef.setValue(assignmentCount);
        } finally {
            // The outcome is logged in its own transaction, apart from the recalculation's
            // transaction, so it runs whether or not that transaction threw.
            transactionService
                    .executeInTransaction(new TransactionService.TransactionServiceCallback<Void>() {
                        @Override
                        public Void execute() {
                            if (assignmentCountRef.getValue() != null) {
                                assignmentDao.logAction(actionGroupId, "END", null, requester);
                            } else {
                                assignmentDao.logAction(actionGroupId, "FAIL", null, requester);
                            }
                            return null;
                        }
                    });

        }

        // Reached only on success, because an exception from the recalculation propagates out of
        // the finally block.
        notifyWebServers(clientCode, requester);

        return assignmentCountRef.getValue();
    }

    @Override
    public Map<String, String> getUserSql(final String clientCode, final List<String> usernames) {
        final TransactionService transactionService = assignmentEngineConfig
                .getTransactionServiceProvider().getTransactionService(clientCode);

        return transactionService
                .executeInTransaction(new TransactionService.TransactionServiceCallback<Map<String, String>>() {
                    @Override
                    public Map<String, String> execute() {
                        // Unlike recalculate, this looks up the DAO inside the transaction
                        // callback.
                        AssignmentDao assignmentDao = assignmentEngineConfig
                                .getAssignmentDaoProvider().getAssignmentDao(clientCode);

                        return assignmentDao.buildUserAssignmentsSql(usernames);
                    }
                });
    }

    /**
     * Builds a new WebCaller on each call. The fixed sender "assignments" and the message "done"
     * go with the client code and the requester.
     */
    private void notifyWebServers(String clientCode, String requester) {
        WebCaller webCaller = new WebCaller(assignmentEngineConfig.getDaemonContext());

        Map<String, String> params = new HashMap<>();
        params.put("sender", "assignments");
        params.put("client", clientCode);
        params.put("user", requester);
        params.put("msg", "done");

        webCaller.notifyReady(params, false);
    }

    /**
     * A mutable box, because locals captured by the anonymous callback must be effectively final.
     */
    static class ValueHolder<T> {

        private T value;

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }

    }

}

package escort.server.db.config;

/**
 * Transaction service provided by the project.
 */
public interface TransactionService {

    /**
     * Work run inside a transaction; its return value is passed back to the caller.
     */
    public static interface TransactionServiceCallback<T> {
        T execute();
    }

    <T> T executeInTransaction(TransactionServiceCallback<T> callback);
}

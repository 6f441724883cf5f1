package escort.server.db.config;

/**
 * Returns transaction service for the given client.
 */
public interface TransactionServiceProvider {
    /**
     * The code selects which client's transaction service is returned.
     */
    TransactionService getTransactionService(String code);
}

/*
 * Runs caller callbacks inside a Spring transaction on one data source. The transaction template
 * is created lazily on the first call using double-checked locking, then reused by every later
 * call on this instance.
 */
package escort.server.db.config;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * {@link TransactionService} implementation.
 */
public class TransactionServiceImpl implements TransactionService {
    private DataSource dataSource;

    /**
     * Volatile so that a thread seeing a non-null template through the unlocked first read also
     * sees it fully constructed.
     */
    private volatile TransactionTemplate transactionTemplate;

    public TransactionServiceImpl(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public <T> T executeInTransaction(final TransactionServiceCallback<T> callback) {
        TransactionTemplate localTransactionTemplate = this.transactionTemplate;
        if (localTransactionTemplate == null) {
            synchronized (this) {
                // Re-read under the lock so that two threads racing past the first null check
                // build only one template.
                localTransactionTemplate = this.transactionTemplate;
                if (localTransactionTemplate == null) {
                    PlatformTransactionManager transactionManager = new DataSourceTransactionManager(dataSource);
                    this.transactionTemplate = localTransactionTemplate = new TransactionTemplate(transactionManager);
                }
            }
        }
        // The template commits when the callback returns and rolls back when it throws a runtime
        // exception, using the template's default propagation and isolation.
        return localTransactionTemplate.execute(new TransactionCallback<T>() {

            @Override
            public T doInTransaction(TransactionStatus status) {
                return callback.execute();
            }
        });
    }
}

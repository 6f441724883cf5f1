/*
 * Validates pooled connections for the Tomcat JDBC pool. On the init action with init SQL
 * configured, it executes that SQL; otherwise it asks the driver through Connection.isValid. Both
 * paths read the validation query timeout from the shared pool configuration. Both log a
 * SQLException and return false instead of throwing it.
 */
package escort.server.db.config;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.tomcat.jdbc.pool.PoolConfiguration;
import org.apache.tomcat.jdbc.pool.PooledConnection;
import org.apache.tomcat.jdbc.pool.Validator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tomcat jdbc connection validator.
 */
public class TomcatJdbcConnectionValidator implements Validator {
    private static final Logger LOGGER = LoggerFactory.getLogger(TomcatJdbcConnectionValidator.class);

    /**
     * Read on every call, so changes made to the init SQL or timeout on this configuration apply
     * to later validations.
     */
    private final PoolConfiguration poolProperties;

    public TomcatJdbcConnectionValidator(PoolConfiguration poolProperties) {
        this.poolProperties = poolProperties;
    }

    @Override
    public boolean validate(Connection connection, int validateAction) {
        // The pool's init validation action runs the configured init SQL
        if (PooledConnection.VALIDATE_INIT == validateAction && poolProperties.getInitSQL() != null) {
            return runSql(connection, poolProperties.getInitSQL());
        }

        boolean isValid = false;
        try {
            int validationQueryTimeout = poolProperties.getValidationQueryTimeout();
            // JDBC treats isValid(0) as waiting with no limit, so a zero or negative pool timeout
            // is replaced; for example, a configured -1 becomes a 5 second check.
            if (validationQueryTimeout <= 0) {
                validationQueryTimeout = 5;  // Make sure the timeout is not disabled
            }

            isValid = connection.isValid(validationQueryTimeout);

        } catch (SQLException e) {
            LOGGER.error("Failed to validate connection: {}", e);
        }
        return isValid;
    }

    /**
     * Returns true only when execute completes without SQLException; try-with-resources closes the
     * statement on both outcomes.
     */
    private boolean runSql(Connection connection, String query) {
        boolean result = false;
        try (Statement stmt = connection.createStatement()) {
            int validationQueryTimeout = poolProperties.getValidationQueryTimeout();
            // Unlike validate, a non-positive timeout here leaves the statement's own default
            // instead of substituting 5.
            if (validationQueryTimeout > 0) {
                // Needs to be seconds
                stmt.setQueryTimeout(validationQueryTimeout);
            }
            stmt.execute(query);
            result = true;
        } catch (SQLException e) {
            LOGGER.error("Unable to validate connection using query: {}, {}", query, e);
        }
        return result;
    }


}

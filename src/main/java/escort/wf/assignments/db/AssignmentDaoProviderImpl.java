/*
 * Hands out an assignment DAO for a client code by wrapping that client's data source from the
 * data source provider. Each call builds a new DAO with its own JdbcTemplate; nothing is cached
 * here.
 */
package escort.wf.assignments.db;

import escort.server.db.config.DataSourceProvider;
import escort.server.properties.ConfigProvider;
import escort.wf.assignments.engine.AssignmentDao;
import escort.wf.assignments.engine.AssignmentDaoProvider;

/**
 * Returns assignment dao for the given client code.
 */
public class AssignmentDaoProviderImpl implements AssignmentDaoProvider {
    private DataSourceProvider dataSourceProvider;
    private ConfigProvider configProvider;

    public AssignmentDaoProviderImpl(DataSourceProvider dataSourceProvider, ConfigProvider configProvider) {
        this.dataSourceProvider = dataSourceProvider;
        this.configProvider = configProvider;
    }

    @Override
    public AssignmentDao getAssignmentDao(String clientCode) {
        // The client code selects only the data source; the same configuration provider is passed
        // to every DAO.
        return new AssignmentDaoImpl(dataSourceProvider
                .getClientDataSource(clientCode), configProvider);
    }

}

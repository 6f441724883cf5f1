/*
 * Supplies one DAO per client. Each getDispDao call builds a new DispDaoImpl, with its own
 * JdbcTemplate, over the data source that DataSourceProvider returns for the client code, together
 * with the shared config provider.
 */
package escort.wf.disp.db;

import escort.server.db.config.DataSourceProvider;
import escort.server.properties.ConfigProvider;
import escort.wf.disp.driver.dao.DispDao;
import escort.wf.disp.driver.dao.DispDaoProvider;

/**
 * Disp Dao Provider Implementation
 */
public final class DispDaoProviderImpl implements DispDaoProvider {

	private final DataSourceProvider dataSourceProvider;
	private final ConfigProvider configProvider;

	public DispDaoProviderImpl(DataSourceProvider dataSourceProvider, ConfigProvider configProvider) {
		this.dataSourceProvider = dataSourceProvider;
		this.configProvider = configProvider;
	}

	@Override
	public DispDao getDispDao(String clientCode) {
		return new DispDaoImpl(
				dataSourceProvider.getClientDataSource(clientCode), configProvider);
	}
}

/*
 * Hands out a KPI data-access object per client by building a new KpiDaoImpl on that client's data
 * source on each call. The same ConfigProvider is shared by every object it creates.
 */
package escort.wf.kpi.db;

import escort.server.db.config.DataSourceProvider;
import escort.server.properties.ConfigProvider;
import escort.wf.kpi.engine.KpiDao;
import escort.wf.kpi.engine.KpiDaoProvider;

public class KpiDaoProviderImpl implements KpiDaoProvider {
  private DataSourceProvider dataSourceProvider;
  private ConfigProvider configProvider;
  
  public KpiDaoProviderImpl(DataSourceProvider dataSourceProvider, ConfigProvider configProvider) {
    this.dataSourceProvider = dataSourceProvider;
    this.configProvider = configProvider;
  }
  
  @Override
  public KpiDao getKpiDao(String clientCode) {
    return new KpiDaoImpl(dataSourceProvider.getClientDataSource(clientCode), 
        configProvider);
  }
  
}

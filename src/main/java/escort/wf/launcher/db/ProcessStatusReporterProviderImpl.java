/*
 * Creates a database-backed status reporter for a given client. It looks up that client's data
 * source and transaction service and wraps them in a ProcessStatusReporterImpl, passing the shared
 * config provider along.
 */
package escort.wf.launcher.db;

import escort.server.db.config.DataSourceProvider;
import escort.server.db.config.TransactionService;
import escort.server.db.config.TransactionServiceProvider;
import escort.server.properties.ConfigProvider;
import escort.wf.launcher.driver.ProcessStatusReporter;
import escort.wf.launcher.driver.ProcessStatusReporterProvider;

import javax.sql.DataSource;

public class ProcessStatusReporterProviderImpl implements ProcessStatusReporterProvider {

  private DataSourceProvider dataSourceProvider;
  private ConfigProvider configProvider;
  private TransactionServiceProvider transactionServiceProvider;

  public ProcessStatusReporterProviderImpl(DataSourceProvider dataSourceProvider,
      TransactionServiceProvider transactionServiceProvider, ConfigProvider configProvider) {
    this.dataSourceProvider = dataSourceProvider;
    this.transactionServiceProvider = transactionServiceProvider;
    this.configProvider = configProvider;
  }

  @Override
  public ProcessStatusReporter getStatusReporter(String clientCode) {
    DataSource dataSource = dataSourceProvider.getClientDataSource(clientCode);
    TransactionService transactionService = transactionServiceProvider.getTransactionService(clientCode);
    return new ProcessStatusReporterImpl(dataSource, transactionService, configProvider);
  }


}

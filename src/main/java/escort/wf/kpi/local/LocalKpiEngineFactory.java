/*
 * Builds a KpiEngine inside the current process on each get call. It wraps the daemon context's
 * client data-access controller and config provider in a KpiDaoProviderImpl, then passes that and
 * the context itself to a fresh KpiEngineBuilder. Nothing is cached here.
 */
package escort.wf.kpi.local;

import escort.server.db.config.ClientDataAccessController;
import escort.wf.config.EscortDaemonContext;
import escort.wf.kpi.db.KpiDaoProviderImpl;
import escort.wf.kpi.engine.KpiDaoProvider;
import escort.wf.kpi.engine.KpiEngine;
import escort.wf.kpi.engine.KpiEngineBuilder;

import java.util.function.Supplier;

public class LocalKpiEngineFactory implements Supplier<KpiEngine> {
  private final EscortDaemonContext daemonContext;

  public LocalKpiEngineFactory(EscortDaemonContext daemonContext) {
    this.daemonContext = daemonContext;
  }

  public KpiEngine get() {
    ClientDataAccessController dataAccessController = daemonContext.getClientDataAccessController();
    KpiDaoProvider kpiDaoProvider = new KpiDaoProviderImpl(dataAccessController, daemonContext.getConfigProvider());

    KpiEngineBuilder kpiBuilder = new KpiEngineBuilder();
    kpiBuilder.setKpiDaoProvider(kpiDaoProvider);
    kpiBuilder.setDaemonContext(daemonContext);

    return kpiBuilder.build();
  }
}

/*
 * Supplies the three hooks that HighAvailabilityServiceProvider needs for the KPI engine. The
 * first is a HighAvailabilityKpiEngine wrapper. The second is a LocalKpiEngineFactory built from
 * the daemon context as the in-process supplier. The third is a config pairing the KpiEngine
 * interface with the service name held in KpiEngineRmiConfig. The constructor passes the daemon
 * context on to the base class.
 */
package escort.wf.kpi.rmi.client;

import escort.wf.config.EscortDaemonContext;
import escort.wf.kpi.engine.KpiEngine;
import escort.wf.kpi.local.LocalKpiEngineFactory;
import escort.wf.kpi.rmi.KpiEngineRmiConfig;
import escort.wf.rmi.client.HighAvailabilityServiceBase;
import escort.wf.rmi.client.HighAvailabilityServiceConfig;
import escort.wf.rmi.client.HighAvailabilityServiceProvider;

import java.util.function.Supplier;

public class HighAvailabilityKpiEngineProvider extends HighAvailabilityServiceProvider<KpiEngine> {

  public HighAvailabilityKpiEngineProvider(EscortDaemonContext daemonContext) {
    super(daemonContext);
  }

  @Override
  protected HighAvailabilityServiceBase<KpiEngine> createHighAvailabilityService() {
    return new HighAvailabilityKpiEngine();
  }

  @Override
  protected Supplier<KpiEngine> createLocalServiceProvider(EscortDaemonContext daemonContext) {
    return new LocalKpiEngineFactory(daemonContext);
  }

  @Override
  protected HighAvailabilityServiceConfig<KpiEngine> getHighAvailabilityServiceConfig() {
    return new HighAvailabilityServiceConfig<>(KpiEngine.class, KpiEngineRmiConfig.SERVICE_NAME);
  }
}

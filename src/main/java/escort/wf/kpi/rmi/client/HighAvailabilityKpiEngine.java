/*
 * A KpiEngine whose calls all go through the inherited execute method. getService returns an
 * anonymous KpiEngine in which each of the three methods hands execute a lambda. That lambda calls
 * the same method, with the same arguments, on whatever KpiEngine execute supplies, and the method
 * returns the Integer that execute yields.
 */
package escort.wf.kpi.rmi.client;

import escort.wf.kpi.engine.KpiEngine;
import escort.wf.rmi.client.HighAvailabilityServiceBase;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HighAvailabilityKpiEngine extends HighAvailabilityServiceBase<KpiEngine> {
  private static Logger LOGGER = LoggerFactory.getLogger(HighAvailabilityKpiEngine.class);

  public HighAvailabilityKpiEngine() {
  }

  @Override
  protected KpiEngine getService() {
    return new KpiEngine() {
      @Override
      public Integer updateKpis(String clientCode) {
        return execute(service -> service.updateKpis(clientCode));
      }

      @Override
      public Integer updateKpi(String clientCode, String kpiName) {
        return execute(service -> service.updateKpi(clientCode, kpiName));
      }

      @Override
      public Integer updateKpiList(String clientCode, List<String> kpiNames) {
        return execute(service -> service.updateKpiList(clientCode, kpiNames));
      }
    };
  }
}

/*
 * Fills one KpiEngineConfig through its setters and builds a KpiEngineImpl on it. The engine keeps
 * that same config object, so setter calls made after build also change engines already built.
 */
package escort.wf.kpi.engine;

import escort.wf.config.EscortDaemonContext;

public class KpiEngineBuilder {

    private KpiEngineConfig kpiEngineConfig;

    public KpiEngineBuilder() {
        kpiEngineConfig = new KpiEngineConfig();
    }

    public KpiEngine build() {
        return new KpiEngineImpl(kpiEngineConfig);
    }

    public void setKpiDaoProvider(KpiDaoProvider kpiDaoProvider) {
        kpiEngineConfig.setKpiDaoProvider(kpiDaoProvider);
    }

    public void setDaemonContext(EscortDaemonContext daemonContext) {
        kpiEngineConfig.setDaemonContext(daemonContext);
    }

}

/*
 * Holds the DAO provider and the daemon context for the engine. The transaction service provider
 * and config provider are not stored; each getter reads them from the daemon context on every
 * call, so the daemon context must be set before either is used or a NullPointerException follows.
 */
package escort.wf.kpi.engine;

import escort.server.db.config.TransactionServiceProvider;
import escort.server.properties.ConfigProvider;
import escort.wf.config.EscortDaemonContext;

public class KpiEngineConfig {

    private KpiDaoProvider kpiDaoProvider;
    private EscortDaemonContext daemonContext;

    public KpiDaoProvider getKpiDaoProvider() {
        return kpiDaoProvider;
    }

    public void setKpiDaoProvider(KpiDaoProvider kpiDaoProvider) {
        this.kpiDaoProvider = kpiDaoProvider;
    }

    public TransactionServiceProvider getTransactionServiceProvider() {
        // The client data access controller is what serves as the transaction service provider.
        return daemonContext.getClientDataAccessController();
    }

    public ConfigProvider getConfigProvider() {
        return daemonContext.getConfigProvider();
    }

    public EscortDaemonContext getDaemonContext() {
        return daemonContext;
    }

    public void setDaemonContext(EscortDaemonContext daemonContext) {
        this.daemonContext = daemonContext;
    }

}

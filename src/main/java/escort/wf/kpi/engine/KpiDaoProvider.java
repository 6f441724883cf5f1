/*
 * Supplies the KpiDao for a client code; the engine asks for one inside each transaction callback.
 */
package escort.wf.kpi.engine;

public interface KpiDaoProvider {
    KpiDao getKpiDao(String clientCode);
}

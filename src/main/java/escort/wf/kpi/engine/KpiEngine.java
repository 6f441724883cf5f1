/*
 * Entry points that recompute KPIs for one client: all of them, a single one by name, or a list of
 * names.
 */
package escort.wf.kpi.engine;

import java.util.List;

public interface KpiEngine {
    Integer updateKpis(String clientCode);
    Integer updateKpi(String clientCode, String kpiName);
    Integer updateKpiList(String clientCode, List<String> kpiList);
}

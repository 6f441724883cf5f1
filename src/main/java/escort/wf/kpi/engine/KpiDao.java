/*
 * Contract the KPI engine uses for one client's data: it reads KPI definitions and lookup maps,
 * fetches rows for SQL the engine builds, saves alerts and per-KPI summaries, and clears earlier
 * results before a recalculation.
 */
package escort.wf.kpi.engine;

import escort.wf.kpi.vo.ComparisonOperator;
import escort.wf.kpi.vo.KpiAlert;
import escort.wf.kpi.vo.SystemKpiDefinition;

import java.util.List;
import java.util.Map;

public interface KpiDao {      

    List<SystemKpiDefinition> getSystemKpis();
    
    /**
     * Returns a list even for one name; the engine loops over it, so an empty list means nothing
     * is saved for that name.
     */
    List<SystemKpiDefinition> getSystemKpi( String kpiName );
    
    Map<String, ComparisonOperator> getOperatorMap();
    Map<String, String> getAlertLevelMap();
    Map<Integer, String> getDispTypeMap();

    List<String> getKpiWorkGroups(int kpiId);
    List< Map<String, Object> > getFilteredRows(String sql);

    void saveKpiDetail(List<KpiAlert> alert);
    void saveKpiFederated(SystemKpiDefinition kpiDefinition, String filterList, String alertLevel);

    void clearKpi(String kpiName);
    void clearAllKpi();
}

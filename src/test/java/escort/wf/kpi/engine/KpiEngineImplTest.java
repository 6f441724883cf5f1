/*
 * Runs KpiEngineImpl.recalculate on a single KPI against a proxied DAO and captures the overall
 * alert level it saves. The result shows the worst alert among the KPI's rows is kept, and that a
 * condition whose type is not in the alert-level map adds nothing.
 */
package escort.wf.kpi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import escort.wf.kpi.vo.ComparisonOperator;
import escort.wf.kpi.vo.SystemKpiDefinition;

class KpiEngineImplTest {

    @Test
    void overallLevelIsTheWorstAlertOfTheKpi() throws Exception {
        // With no rows, the overall level is excellent.
        assertEquals("E", overallLevel());
        assertEquals("E", overallLevel(1, 1));
        assertEquals("C", overallLevel(1, 2, 1));
        assertEquals("P", overallLevel(2, 3, 1));
        // Problem wins over caution whatever order the rows come in.
        assertEquals("P", overallLevel(3, 2));
        // a level missing from cfg.wf_kpi_alert_level does not count
        assertEquals("E", overallLevel(4, 1));
        // The row with count 4 matches the warn condition, which is not in the level map, so only
        // the caution row from count 2 decides.
        assertEquals("C", overallLevel(4, 2));
    }

    /** Each row holds only a count; the KPI says problem from 3, caution from 2, excellent from 1. */
    private static String overallLevel(long... counts) throws Exception {
        SystemKpiDefinition kpi = new SystemKpiDefinition();
        kpi.setKpiName("K");
        kpi.setAggLevel("C");
        kpi.setDeclaration("<wf_kpi><conditions>"
                + "<condition type=\"warn\" operator=\"OR\"><check name=\"Count\" operator=\"EQ\" value=\"4\"/></condition>"
                + "<condition type=\"problem\" operator=\"OR\"><check name=\"Count\" operator=\"GE\" value=\"3\"/></condition>"
                + "<condition type=\"caution\" operator=\"OR\"><check name=\"Count\" operator=\"EQ\" value=\"2\"/></condition>"
                + "<condition type=\"excellent\" operator=\"OR\"><check name=\"Count\" operator=\"EQ\" value=\"1\"/></condition>"
                + "</conditions></wf_kpi>");
        ComparisonOperator eq = new ComparisonOperator();
        eq.setLabel("=");
        // Each row holds only the count and track 1.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (long count : counts)
            rows.add(Map.of("cnt", count, "track_code", 1));
        List<String> levels = new ArrayList<>();
        // Methods not handled below return an empty map.
        KpiDao dao = (KpiDao) Proxy.newProxyInstance(KpiDao.class.getClassLoader(), new Class<?>[] {KpiDao.class}, (proxy, method, args) -> {
            switch (method.getName()) {
            case "getOperatorMap": return Map.of("EQ", eq, "GE", eq);
            case "getAlertLevelMap": return Map.of("PROBLEM", "P", "CAUTION", "C", "EXCELLENT", "E");
            case "getFilteredRows": return rows;
            case "getKpiWorkGroups": return List.of();
            // The third argument is the overall level, and one save per KPI produces a single
            // letter once joined.
            case "saveKpiFederated": return levels.add((String) args[2]);
            default: return Map.of();
            }
        });
        // The level comes only from saveKpiFederated, which joins into a one-letter string.
        new KpiEngineImpl(null).recalculate(List.of(kpi), dao);
        return levels.stream().collect(Collectors.joining());
    }
}

/*
 * Drives KpiChecker.calculateKpiAlerts with hand-built aggregate rows and conditions. For each
 * row, the first condition that is met gives the alert level, mapped to its short form, and a
 * criteria string built from the condition's checks. The checker gets operator codes with their
 * display labels, a level map keyed in upper case, and an empty third map. row, condition and
 * check build the inputs, and meets reduces one check on one row to its criteria, or null when it
 * is not met.
 */
package escort.wf.kpi.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import escort.wf.kpi.jaxb.Check;
import escort.wf.kpi.jaxb.Condition;
import escort.wf.kpi.jaxb.ConditionList;
import escort.wf.kpi.vo.ComparisonOperator;
import escort.wf.kpi.vo.KpiAlert;

class KpiCheckerTest {
    /**
     * The alert-level keys are upper case, yet "Problem" still maps to P, so the type is matched
     * without regard to case.
     */
    private final KpiChecker checker = new KpiChecker(operators(), Map.of("PROBLEM", "P", "CAUTION", "C", "EXCELLENT", "E"), Map.of());

    @Test
    void firstConditionMetGivesTheAlert() {
        ConditionList conditions = new ConditionList();
        // Conditions are tried in order. The check-less excellent condition matches no row. The
        // expected alerts show that the condition written with lower-case "and" matches no row
        // either, even though every row has a count of 1 or more.
        conditions.setConditions(List.of(
                condition("excellent", "AND"),
                condition("problem", "and", check("Count", "GE", "1")),
                condition("Problem", "AND", check("Average", "GE", "7"), check("Count", "GT", "4")),
                condition("caution", "OR", check("TotalBalance", "GT", "1000.5"), check("Oldest", "GE", "30")),
                condition("warn", "OR", check("Count", "GE", "1"))));

        // Row 1 has average age 7 and count 5, so it meets the second problem condition. Row 2 has
        // average age 6 but a total of 1000.51 > 1000.5, so it is caution. Row 3 has count 4 but
        // oldest 30 >= 30, so it is also caution. Row 4 only meets warn.
        List<KpiAlert> alerts = checker.calculateKpiAlerts(List.of(
                row(7, 5, 10, "1000.50", "200.10"),
                row(6, 5, 10, "1000.51", "200.10"),
                row(7, 4, 30, "0", "0"),
                row(1, 1, 1, "0", "0")), "K1", conditions);

        assertEquals(4, alerts.size());
        KpiAlert first = alerts.get(0);
        // "Average" is shown as "Average Age", while the operator code becomes its label.
        assertEquals("K1 P (Average Age >= 7 AND Count > 4)", first.getKpiName() + " " + first.getAlertLevel() + " " + first.getConditionCriteria());
        // The alert copies the row's fields. Track name repeats the track code, and the balances
        // keep their scale.
        assertEquals("12 12 3 A G Q 5 7 10 1000.50 200.10", first.getTrackCode() + " " + first.getTrackName() + " "
                + first.getDispositionType() + " " + first.getDispositionCode() + " " + first.getDispositionGroup() + " "
                + first.getDispositionQual() + " " + first.getCount() + " " + first.getAverageAge() + " "
                + first.getMaximumAge() + " " + first.getTotalBalance() + " " + first.getAverageBalance());
        // Both checks of the OR condition appear in the criteria, though only the balance check
        // held.
        assertEquals("C (TotalBalance > 1000.5 OR Oldest >= 30)", alerts.get(1).getAlertLevel() + " " + alerts.get(1).getConditionCriteria());
        assertEquals("C", alerts.get(2).getAlertLevel());
        // a level missing from cfg.wf_kpi_alert_level is kept as written
        assertEquals("warn", alerts.get(3).getAlertLevel());

        ConditionList none = new ConditionList();
        // Count 5 is not above 5, and the unknown name does not make its check true, so this row
        // gives no alert.
        none.setConditions(List.of(condition("problem", "OR", check("Count", "GT", "5"), check("Unknown", "GT", "0"))));
        assertEquals(0, checker.calculateKpiAlerts(List.of(row(7, 5, 10, "0", "0")), "K1", none).size());
    }

    @Test
    void eachCheckComparesItsAggregate() {
        Map<String, Object> row = row(7, 5, 30, "1000.50", "250.125");
        // Each line puts one check against a row with average age 7, count 5, oldest 30, total
        // 1000.50 and average balance 250.125.
        assertEquals("(Average Age = 7)", meets(row, "Average", "EQ", "7"));
        assertNull(meets(row, "Average", "NE", "7"));
        assertEquals("(Count > 4)", meets(row, "Count", "gt", "4"));
        // Operator codes are matched without regard to case, and the check name is shown exactly
        // as written.
        assertEquals("(count >= 5)", meets(row, "count", "Ge", "5"));
        assertNull(meets(row, "Count", "GT", "5"));
        assertNull(meets(row, "Oldest", "LT", "30"));
        assertEquals("(Oldest <= 30)", meets(row, "Oldest", "LE", "30"));
        // 1000.50 and 1000.5 compare as equal values despite their different scale.
        assertEquals("(TotalBalance >= 1000.5)", meets(row, "TotalBalance", "GE", "1000.5"));
        assertNull(meets(row, "TotalBalance", "gt", "1000.5"));
        // The average balance is compared unrounded: 250.125 < 250.13.
        assertEquals("(AverageBalance < 250.13)", meets(row, "AverageBalance", "LT", "250.13"));
        assertEquals("(AverageBalance <> 250)", meets(row, "AverageBalance", "NE", "250"));
        assertNull(meets(row, "AverageBalance", "EQ", "250"));
        // An operator code missing from the map never matches.
        assertNull(meets(row, "Count", "XX", "1"));
    }

    @Test
    void countOfAnyNumberTypeAndNullBalanceSum() {
        Map<String, Object> row = row(7, 5, 30, "0", "0");
        // An Integer count is accepted where rows normally hold a Long.
        row.put("cnt", 5);
        // A null balance fails its check, and Count = 5 carries the OR instead.
        row.put("total_balance", null);
        ConditionList conditions = new ConditionList();
        conditions.setConditions(List.of(condition("problem", "OR", check("TotalBalance", "GT", "0"), check("Count", "EQ", "5"))));

        KpiAlert alert = checker.calculateKpiAlerts(List.of(row), "K", conditions).get(0);

        assertEquals("5 null (TotalBalance > 0 OR Count = 5)", alert.getCount() + " " + alert.getTotalBalance() + " " + alert.getConditionCriteria());
    }

    private String meets(Map<String, Object> row, String name, String operator, String value) {
        ConditionList conditions = new ConditionList();
        conditions.setConditions(List.of(condition("problem", "OR", check(name, operator, value))));
        List<KpiAlert> alerts = checker.calculateKpiAlerts(List.of(row), "K", conditions);
        // Null means the single condition did not hold for the row.
        return alerts.isEmpty() ? null : alerts.get(0).getConditionCriteria();
    }

    private static Map<String, Object> row(int avgAge, long count, int maxAge, String total, String average) {
        // Copying into a HashMap keeps the row mutable and able to hold null, which Map.of
        // rejects.
        Map<String, Object> row = new HashMap<>(Map.of("track_code", 12, "disp_type_code", 3, "disp_code", "A", "disp_group", "G", "disp_qual", "Q"));
        row.putAll(Map.of("avg_age", avgAge, "cnt", count, "max_age", maxAge,
                "total_balance", new BigDecimal(total), "avg_balance", new BigDecimal(average)));
        return row;
    }

    private static Condition condition(String type, String operator, Check... checks) {
        Condition condition = new Condition();
        condition.setType(type);
        condition.setOperator(operator);
        condition.setChecks(List.of(checks));
        return condition;
    }

    private static Check check(String name, String operator, String value) {
        Check check = new Check();
        check.setName(name);
        check.setOperator(operator);
        check.setValue(value);
        return check;
    }

    private static Map<String, ComparisonOperator> operators() {
        Map<String, ComparisonOperator> operators = new HashMap<>();
        // Pairs of operator code and display label. The label is what the criteria strings show.
        String[] codes = {"EQ", "=", "NE", "<>", "LT", "<", "GT", ">", "GE", ">=", "LE", "<="};
        for (int i = 0; i < codes.length; i += 2) {
            ComparisonOperator op = new ComparisonOperator();
            op.setCode(codes[i]);
            op.setLabel(codes[i + 1]);
            operators.put(codes[i], op);
        }
        return operators;
    }
}

package escort.wf.kpi.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import escort.TestDatabase;
import escort.TestDatabase.Result;

class LocalRunnerTest {

    private static final List<String> FEDERATED = List.of(
            "DENIALS_BY_GROUP G C (Disposition Group begins with DENIAL) or (Track = 2 AND Disposition Code contains BILL) ",
            "OPEN_WORK C P (Track = 1 AND Disposition Type in 1,2) AND (Disposition Code <> DONE) ",
            "QUALIFIER_AGING Q P (Disposition Type <= Review AND Disposition Code not in DONE,HOLD) AND (Disposition Qualifier does not end with 2) ");

    private static final List<String> DETAILS = List.of(
            "DENIALS_BY_GROUP C 2 3 DENY DENIAL_MED - 2 2000.00 1000.00 35 30 (AverageBalance >= 1000 OR Oldest > 30)",
            "DENIALS_BY_GROUP E 2 3 DENY DENIAL_ADM - 1 200.00 200.00 8 8 (Count <= 5 AND Oldest < 30)",
            "OPEN_WORK C 1 1 BILL - - 3 1650.00 550.00 45 25 (Count >= 2 AND Average Age > 20)",
            "OPEN_WORK E 1 2 WAIT - - 1 600.00 600.00 15 15 (Count >= 1)",
            "OPEN_WORK P 1 1 CALL - - 2 2580.00 1290.00 70 38 (Oldest >= 60 OR TotalBalance > 5000)",
            "QUALIFIER_AGING C 1 2 WAIT PAYER PRIMARY 1 600.00 600.00 15 15 (AverageBalance >= 600 OR Oldest >= 30)",
            "QUALIFIER_AGING C 2 3 DENY DENIAL_MED APPEAL1 2 2000.00 1000.00 35 30 (AverageBalance >= 600 OR Oldest >= 30)",
            "QUALIFIER_AGING E 1 1 BILL CLAIM SECONDARY 1 150.00 150.00 10 10 (Count = 1)",
            "QUALIFIER_AGING E 1 1 CALL FOLLOWUP PRIMARY 1 80.00 80.00 5 5 (Count = 1)",
            "QUALIFIER_AGING E 2 3 REBILL DENIAL_ADM FIX 1 50.00 50.00 2 2 (Count = 1)",
            "QUALIFIER_AGING P 1 1 BILL CLAIM PRIMARY 2 1500.00 750.00 45 33 (Oldest > 40 AND Count > 1)");

    @Test
    void demoKpisAllOneAndListLeaveTheirAlerts() throws Exception {
        try (TestDatabase db = TestDatabase.create()) {
            Result all = db.run(LocalRunner.class, "-c", "DEMO");
            assertEquals(0, all.exitCode, all.toString());
            assertEquals(FEDERATED, federated(db));
            assertEquals(DETAILS, details(db));

            db.jdbc.execute("TRUNCATE wf.kpi_detail, wf.kpi_federated");
            Result one = db.run(LocalRunner.class, "-c", "DEMO", "-k", "OPEN_WORK");
            assertEquals(0, one.exitCode, one.toString());
            assertEquals(FEDERATED.subList(1, 2), federated(db));
            assertEquals(DETAILS.subList(2, 5), details(db));

            // the list adds its two KPIs and leaves OPEN_WORK as it was
            String openWorkCalculated = calculated(db);
            Result list = db.run(LocalRunner.class, "-c", "DEMO", "-l", "DENIALS_BY_GROUP, QUALIFIER_AGING");
            assertEquals(0, list.exitCode, list.toString());
            assertEquals(FEDERATED, federated(db));
            assertEquals(DETAILS, details(db));
            assertEquals(openWorkCalculated, calculated(db));
        }
    }

    @Test
    void missingClientCodeEndsWithExitOne() throws Exception {
        Result result = TestDatabase.runProgram(LocalRunner.class, "-i", "dispositioner.properties", "-k", "OPEN_WORK");
        assertEquals(1, result.exitCode, result.toString());
        assertTrue(result.output.contains("Missing client code argument"), result.toString());
    }

    private static List<String> federated(TestDatabase db) {
        return db.jdbc.queryForList("SELECT concat_ws(' ', kpi_name, agg_level, alert_level, filter) FROM wf.kpi_federated ORDER BY 1", String.class);
    }

    private static List<String> details(TestDatabase db) {
        return db.jdbc.queryForList("SELECT concat_ws(' ', kpi_name, alert_level, track_code, disp_type, disp_code, coalesce(disp_group, '-'),"
                + " coalesce(disp_qual, '-'), record_count, total_balance, average_balance, max_age, avg_age, condition_criteria)"
                + " FROM wf.kpi_detail", String.class).stream().sorted().collect(Collectors.toList());
    }

    private static String calculated(TestDatabase db) {
        return db.jdbc.queryForObject("SELECT calculated::text FROM wf.kpi_federated WHERE kpi_name = 'OPEN_WORK'", String.class);
    }
}

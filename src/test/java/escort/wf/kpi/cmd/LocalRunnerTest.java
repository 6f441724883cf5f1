/*
 * Runs the command-line runners against a test database. The dispositioner runs first so accounts
 * have tracks, and the KPI runner then runs for all KPIs, for one KPI (-k) and for a list (-l).
 * Each run is checked by reading back wf.kpi_federated and wf.kpi_detail. A second test covers
 * tracks with no disposition or balance and a declaration that will not parse, and a third covers
 * the exit code when the client code is missing.
 */
package escort.wf.kpi.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import escort.TestDatabase;
import escort.TestDatabase.Result;

class LocalRunnerTest {

    /**
     * Each entry is KPI name, aggregation level, overall alert level and filter text, in the shape
     * federated() builds.
     */
    private static final List<String> FEDERATED = List.of(
            "OPEN_WORK C P (Disposition Type in 1,2,3) AND (Disposition Code does not contain PAID) ",
            "PAYMENTS_BY_STATE G C (Track = 2 AND Disposition Type = Action) or (Disposition Code in WAIT,PARTPAID) ",
            "QUALIFIER_AGING Q P (Disposition Type >= Action AND Disposition Code not in ONREVIEW,CREDIT) AND (Disposition Code does not begin with PART) ");

    // the review tracks opened by the run are new, the billing tracks of March 2024 old; the
    // work groups of QUALIFIER_AGING leave out the reviews (#nemo)
    private static final List<String> DETAILS = List.of(
            "OPEN_WORK C 1 2 WAIT - - 1 1200.00 old (Average Age > 365 AND AverageBalance >= 1000)",
            "OPEN_WORK C 2 1 COLLECT - - 1 3000.00 old (Average Age > 365 AND AverageBalance >= 1000)",
            "OPEN_WORK E 3 3 AUDIT - - 2 14000.00 new (Count >= 1 AND Oldest < 30)",
            "OPEN_WORK P 1 1 FOLLOWUP - - 2 11000.00 old (Oldest > 365 AND TotalBalance > 5000)",
            "PAYMENTS_BY_STATE C 1 2 WAIT CA - 1 1200.00 old (AverageBalance >= 2000 OR Oldest > 365)",
            "PAYMENTS_BY_STATE C 2 1 COLLECT NY - 1 3000.00 old (AverageBalance >= 2000 OR Oldest > 365)",
            "QUALIFIER_AGING C 1 1 FOLLOWUP NY 2000 1 3000.00 old (AverageBalance >= 2000 OR Count > 1)",
            "QUALIFIER_AGING C 2 1 COLLECT NY - 1 3000.00 old (AverageBalance >= 2000 OR Count > 1)",
            "QUALIFIER_AGING E 1 2 WAIT CA - 1 1200.00 old (AverageBalance < 2000)",
            "QUALIFIER_AGING P 1 1 FOLLOWUP CA 2000 1 8000.00 old (Oldest > 365 AND TotalBalance > 5000)");

    @Test
    void demoKpisAllOneAndListCheckTheDispositionersTracks() throws Exception {
        try (TestDatabase db = TestDatabase.create()) {
            // -A runs the dispositioner over the accounts, which opens the tracks the KPIs then
            // aggregate.
            Result disp = db.run(escort.wf.disp.cmd.LocalRunner.class, "-c", "DEMO", "-A");
            assertEquals(0, disp.exitCode, disp.toString());

            Result all = db.run(LocalRunner.class, "-c", "DEMO");
            assertEquals(0, all.exitCode, all.toString());
            assertEquals(FEDERATED, federated(db));
            assertEquals(DETAILS, details(db));

            // Emptying both tables makes the -k run's output show only what that run wrote:
            // OPEN_WORK's one summary row and its four detail rows.
            db.jdbc.execute("TRUNCATE wf.kpi_detail, wf.kpi_federated");
            Result one = db.run(LocalRunner.class, "-c", "DEMO", "-k", "OPEN_WORK");
            assertEquals(0, one.exitCode, one.toString());
            assertEquals(FEDERATED.subList(0, 1), federated(db));
            assertEquals(DETAILS.subList(0, 4), details(db));

            // the list adds its two KPIs and leaves OPEN_WORK as it was
            String openWorkCalculated = calculated(db);
            // The list comes with a space after the comma, so names are expected to be trimmed.
            Result list = db.run(LocalRunner.class, "-c", "DEMO", "-l", "PAYMENTS_BY_STATE, QUALIFIER_AGING");
            assertEquals(0, list.exitCode, list.toString());
            assertEquals(FEDERATED, federated(db));
            assertEquals(DETAILS, details(db));
            // An unchanged calculated value shows the list run did not write OPEN_WORK again.
            assertEquals(openWorkCalculated, calculated(db));
        }
    }

    @Test
    void tracksWithoutDispositionOrBalanceAndDeclarationsThatCannotBeRead() throws Exception {
        try (TestDatabase db = TestDatabase.create()) {
            assertEquals(0, db.run(escort.wf.disp.cmd.LocalRunner.class, "-c", "DEMO", "-A").exitCode);
            // accounts 3 and 5 are left on track 1 with no disposition
            db.jdbc.execute("UPDATE wf.client_var_value SET balance = NULL WHERE xreference_id IN (3, 5);"
                    + " INSERT INTO cfg.wf_kpi (name, agg_level, declaration) VALUES ('ALL_TRACKS', 'C', '<wf_kpi><conditions>"
                    + "<condition type=\"problem\" operator=\"OR\"><check name=\"TotalBalance\" operator=\"GT\" value=\"5000\"/>"
                    + "<check name=\"Count\" operator=\"GE\" value=\"1\"/></condition></conditions></wf_kpi>')");

            Result all = db.run(LocalRunner.class, "-c", "DEMO");
            assertEquals(0, all.exitCode, all.toString());
            // "1 - 2 - P": track 1, no disposition type, two records, a null total shown as "-",
            // and a problem alert. Count >= 1 raised it, since the null total did not pass the
            // balance check.
            assertEquals(List.of("1 - 2 - P"), db.jdbc.queryForList("SELECT concat_ws(' ', track_code, coalesce(disp_type::text, '-'), record_count,"
                    + " coalesce(total_balance::text, '-'), alert_level) FROM wf.kpi_detail WHERE kpi_name = 'ALL_TRACKS' AND disp_code IS NULL", String.class));

            // a run that cannot read a declaration fails and changes nothing
            String results = "SELECT kpi_name || calculated || (SELECT count(*) FROM wf.kpi_detail d WHERE d.kpi_name = f.kpi_name) FROM wf.kpi_federated f ORDER BY 1";
            List<String> before = db.jdbc.queryForList(results, String.class);
            // An unclosed root element leaves this declaration unreadable for both the full run
            // and the list run.
            db.jdbc.update("UPDATE cfg.wf_kpi SET declaration = '<wf_kpi>' WHERE name = 'PAYMENTS_BY_STATE'");
            assertEquals(1, db.run(LocalRunner.class, "-c", "DEMO").exitCode);
            assertEquals(1, db.run(LocalRunner.class, "-c", "DEMO", "-l", "PAYMENTS_BY_STATE,QUALIFIER_AGING").exitCode);
            assertEquals(before, db.jdbc.queryForList(results, String.class));
            // The four KPIs are the three demo KPIs and ALL_TRACKS.
            assertEquals(4, before.size());
        }
    }

    @Test
    void missingClientCodeEndsWithExitOne() throws Exception {
        // No -c argument is given, so the run ends before any KPI work.
        Result result = TestDatabase.runProgram(LocalRunner.class, "-i", "dispositioner.properties", "-k", "OPEN_WORK");
        assertEquals(1, result.exitCode, result.toString());
        assertTrue(result.output.contains("Missing client code argument"), result.toString());
    }

    private static List<String> federated(TestDatabase db) {
        return db.jdbc.queryForList("SELECT concat_ws(' ', kpi_name, agg_level, alert_level, filter) FROM wf.kpi_federated ORDER BY 1", String.class);
    }

    /**
     * Rows are sorted in Java, so the comparison does not depend on the database's row order. The
     * CASE gives null for ages between the two bands, and concat_ws leaves nulls out.
     */
    private static List<String> details(TestDatabase db) {
        return db.jdbc.queryForList("SELECT concat_ws(' ', kpi_name, alert_level, track_code, disp_type, disp_code, coalesce(disp_group, '-'),"
                + " coalesce(disp_qual, '-'), record_count, total_balance, CASE WHEN max_age > 365 AND avg_age > 365 THEN 'old'"
                + " WHEN max_age < 30 THEN 'new' END, condition_criteria) FROM wf.kpi_detail", String.class)
                .stream().sorted().collect(Collectors.toList());
    }

    private static String calculated(TestDatabase db) {
        // Text form of the timestamp, so two runs can be compared as strings.
        return db.jdbc.queryForObject("SELECT calculated::text FROM wf.kpi_federated WHERE kpi_name = 'OPEN_WORK'", String.class);
    }
}

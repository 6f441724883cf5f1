/*
 * Runs the worklist-assignment LocalRunner as a program against a test database. It checks the
 * worklist rows the run rewrites and the pair of wf.activity_log entries it writes under one
 * group_uuid: START and END on success, START and FAIL when the recalculation breaks. Accounts
 * above 9000 are inserted here, so the WORKLISTS query sees only rows the test controls.
 */
package escort.wf.assignments.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import escort.TestDatabase;
import escort.TestDatabase.Result;

class LocalRunnerTest {

    /**
     * Each row is "username xref_id", sorted, limited to the test's own accounts above 9000, so a
     * run's outcome compares as one list.
     */
    private static final String WORKLISTS =
            "SELECT username || ' ' || xref_id FROM wf.worklist_assignment WHERE xref_id > 9000 ORDER BY 1";

    @Test
    void recalculatesTheWorklistsBetweenStartAndEndRows() throws Exception {
        try (TestDatabase db = TestDatabase.create()) {
            // Balances 10 and 5000 put 9001 with alice and 9002 with bob; the engine test shows
            // alice's predicate is balance < 1000.
            db.jdbc.update("INSERT INTO wf.client_var_value (xreference_id, balance) VALUES (9001, 10), (9002, 5000)");

            // bob is named twice across two -u options, yet the START details hold each user once,
            // so duplicates collapse.
            Result run = db.run(LocalRunner.class, "-c", "DEMO", "-u", "bob,alice", "-u", "bob");

            assertEquals(0, run.exitCode, run.toString());
            assertEquals(List.of("alice 9001", "bob 9002"), db.jdbc.queryForList(WORKLISTS, String.class));
            List<Map<String, Object>> log = db.jdbc.queryForList(
                    "SELECT resource, action, details, username, group_uuid FROM wf.activity_log ORDER BY id");
            assertEquals(2, log.size(), log.toString());
            assertEquals(List.of("WORKLOAD", "START", "!utility"),
                    List.of(log.get(0).get("resource"), log.get(0).get("action"), log.get(0).get("username")));
            // The order of users in the details is not fixed, so both orders are accepted.
            assertTrue(List.of("alice,bob", "bob,alice").contains(log.get(0).get("details")), log.toString());
            assertEquals("END", log.get(1).get("action"));
            // END carries no details, and the same group_uuid as START ties both entries to one
            // run.
            assertNull(log.get(1).get("details"));
            assertEquals(log.get(0).get("group_uuid"), log.get(1).get("group_uuid"));
        }
    }

    @Test
    void failsWithoutClientOrWhenTheRecalculationFails() throws Exception {
        try (TestDatabase db = TestDatabase.create()) {
            // With no -c the runner exits 1 before it logs anything, as the zero count below
            // shows.
            Result noClient = db.run(LocalRunner.class);
            assertEquals(1, noClient.exitCode, noClient.toString());
            assertTrue(noClient.output.contains("Missing client code argument"), noClient.toString());
            assertEquals(0, db.jdbc.queryForObject("SELECT count(*) FROM wf.activity_log", Integer.class));

            db.jdbc.update("INSERT INTO wf.client_var_value (xreference_id, balance) VALUES (9001, 10)");
            // An existing assignment for alice plus a predicate for bob that names an unknown
            // column make the recalculation fail.
            db.jdbc.update("INSERT INTO wf.worklist_assignment (username, xref_id) VALUES ('alice', 9002)");
            db.jdbc.update("UPDATE cfg.worklist_assignment_sql SET sql = 'no_such_column > 0' WHERE username = 'bob'");

            Result failed = db.run(LocalRunner.class, "-c", "DEMO");

            assertNotEquals(0, failed.exitCode, failed.toString());
            assertTrue(failed.output.contains("no_such_column"), failed.toString());
            // The earlier row survives and 9001 gets none, so a failed run leaves the worklists as
            // they were.
            assertEquals(List.of("alice 9002"), db.jdbc.queryForList(WORKLISTS, String.class));
            List<Map<String, Object>> log = db.jdbc.queryForList("SELECT action, group_uuid FROM wf.activity_log ORDER BY id");
            // The failure is logged as FAIL, paired with START under one group_uuid.
            assertEquals(List.of("START", "FAIL"), List.of(log.get(0).get("action"), log.get(1).get("action")));
            assertEquals(log.get(0).get("group_uuid"), log.get(1).get("group_uuid"));
        }
    }
}

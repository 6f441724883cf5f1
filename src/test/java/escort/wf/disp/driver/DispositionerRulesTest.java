/*
 * Edits rows of the DEMO workflow's cfg tables case by case, then runs accounts in this process
 * through LocalDispositionerFactory. It checks the resulting tracks, the disp_log entries and the
 * rule trace. Each run builds a new daemon context from the default dispositioner.properties and
 * the test config, so edits made between runs take effect, and disposes it in finally. Several
 * cases show a rule error logged against one account while the other accounts of the same run
 * still get their tracks.
 */
package escort.wf.disp.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import escort.TestDatabase;
import escort.server.properties.PropertyLoader;
import escort.wf.config.DefaultConfig;
import escort.wf.config.EscortDaemonContext;
import escort.wf.disp.local.LocalDispositionerFactory;

/**
 * The rules of the demo workflow, changed case by case, run in this process on a few accounts.
 */
class DispositionerRulesTest {
    private TestDatabase db;

    @BeforeEach
    void createDatabase() throws Exception {
        db = TestDatabase.create();
    }

    @AfterEach
    void dropDatabase() {
        db.close();
    }

    /** Runs the listed accounts with a freshly loaded workflow and returns the rule trace. */
    private String run(int... xrefIds) {
        // Rebuilt on every call, so cfg changes made just before are loaded.
        PropertyLoader config = new PropertyLoader(new String[] {
                DefaultConfig.processConfigurationFileName("dispositioner.properties"), db.configFile.getAbsolutePath()});
        EscortDaemonContext daemonContext = new EscortDaemonContext(config, false);
        try {
            XrefIdSet xrefIdSet = new XrefIdSet();
            xrefIdSet.setXrefIds(xrefIds);
            // The execution stack holds trace lines such as "Pointer(105):1,BILLING,-->OVER
            // LIMIT", checked by substring below.
            return new LocalDispositionerFactory(daemonContext).get().run("DEMO", xrefIdSet, "#test").getExecutionStack();
        } finally {
            daemonContext.dispose();
        }
    }

    private List<String> tracks(int xrefId) {
        // One account's tracks as track:event:dispType:dispCode, with NULLs shown empty.
        return db.jdbc.queryForList("SELECT format('%s:%s:%s:%s', track, event_code, disp_type, disp_code) FROM wf.xref_track"
                + " WHERE xreference_id = ? ORDER BY track", String.class, xrefId);
    }

    private List<String> log() {
        // Log entries as xref:type:message, in id order.
        return db.jdbc.queryForList("SELECT xref_id || ':' || type || ':' || message FROM wf.disp_log ORDER BY id", String.class);
    }

    @Test
    void pointersJumpToTheirConnectorAndAnEndlessJumpFailsItsAccountOnly() {
        String trace = run(1);
        // Item 105 jumps to connector 106, and the subroutine call at 103 enters item 901.
        assertTrue(trace.contains("Pointer(105):1,BILLING,-->OVER LIMIT\nConnector(106):1,BILLING,<--OVER LIMIT\nComment(107)"), trace);
        assertTrue(trace.contains("SubroutineCall(103):1,BILLING,-->ADJUST\nSubroutineEnter(901):0,ADJUST"), trace);

        // Sending 106 back to 105 makes an endless loop, and the old tracks are cleared so only
        // this run counts.
        db.jdbc.update("UPDATE cfg.wf_item SET next_item_id = 105 WHERE id = 106");
        db.jdbc.update("DELETE FROM wf.xref_track");
        run(1, 2);
        // Account 1 gets no tracks, while account 2 in the same run finishes normally.
        assertEquals(Arrays.asList(), tracks(1));
        assertEquals(Arrays.asList("1:BILL:2:WAIT"), tracks(2));
        List<String> log = log();
        assertEquals(1, log.size(), log.toString());
        // The single error belongs to account 1 and names the hop count.
        assertTrue(log.get(0).startsWith("1:E:") && log.get(0).contains("Very high number of HOPs"), log.toString());
    }

    @Test
    void aLogicalFormulaMustGiveABoolean() {
        // Item 110's formula is made to give the balance, not a boolean.
        db.jdbc.update("UPDATE cfg.wf_item_logical SET expression = 'BALANCE' WHERE id = 110");
        run(1, 2);
        assertEquals(Arrays.asList("1:BILL:1:FOLLOWUP", "2:COLL:1:COLLECT"), tracks(1));
        // Account 2, which reaches item 110, fails alone; account 1 keeps its usual tracks.
        assertEquals(Arrays.asList(), tracks(2));
        List<String> log = log();
        assertTrue(log.size() == 1 && log.get(0).startsWith("2:E:") && log.get(0).contains("Formula result is not a boolean"), log.toString());
    }

    @Test
    void terminatingDispositionsCloseOrEndInError() {
        db.jdbc.update("UPDATE wf.client_var_value SET balance = -10 WHERE xreference_id = 5");
        // Account 5 gets a credit balance, and disposition 111 gets code 3.
        db.jdbc.update("UPDATE cfg.wf_item_disposition SET disp_code = '3' WHERE id = 111");
        run(3, 5, 4);
        // a credit fails the qualifier of code 1: the error code of the rule
        assertEquals(Arrays.asList("1:PAY:0:CREDIT"), tracks(5));
        // code 2: the error code of the rule, whatever the qualifier
        assertEquals(Arrays.asList("1:BILL:1:FOLLOWUP", "2:COLL:0:ONREVIEW", "3:REVIEW:3:AUDIT"), tracks(4));
        // no other code
        assertEquals(Arrays.asList(), tracks(3));
        List<String> log = log();
        // Only account 3, with the code that fits no case, is logged as an error.
        assertTrue(log.size() == 1 && log.get(0).startsWith("3:E:") && log.get(0).contains("Invalid TERMINATE disposition"), log.toString());
    }

    @Test
    void trackQuestionsAskForEventsOrForADisposition() {
        // the review track keeps its event but no disposition
        db.jdbc.update("UPDATE cfg.wf_item_disposition SET disp_type = 0, disp_code = '0', order_formula = NULL WHERE id = 302");
        run(4);
        assertEquals(Arrays.asList("1:BILL:1:FOLLOWUP", "2:COLL:1:COLLECT", "3:REVIEW::"), tracks(4));

        // Question type 0 on item 203 turns the collections disposition into 0:ONREVIEW.
        db.jdbc.update("UPDATE cfg.wf_item_track_question SET question_type = 0 WHERE id = 203");
        run(4);
        assertEquals(Arrays.asList("1:BILL:1:FOLLOWUP", "2:COLL:0:ONREVIEW", "3:REVIEW::"), tracks(4));

        // Type 2 on the same question makes account 4 fail, with an error logged against it.
        db.jdbc.update("UPDATE cfg.wf_item_track_question SET question_type = 2 WHERE id = 203");
        run(4);
        assertTrue(log().get(0).startsWith("4:E:"), log().toString());
    }

    @Test
    void aTrackPointerToATrackWhoseExpressionIsFalse() {
        // Track 2 now holds only above 5000, which account 1 does not reach.
        db.jdbc.update("UPDATE cfg.wf_track SET expression = 'BALANCE > 5000', false_expression_behavior = 1 WHERE track_code = 2");
        // Each case gives a pointer behavior, then the rows expected for account 1 after
        // 1:BILL:1:FOLLOWUP: none for 0, a bare 0:0 disposition for 1, the usual COLLECT for 2.
        String[][] cases = {{"0"}, {"1", "2:BILL:0:0"}, {"2", "2:COLL:1:COLLECT"}};
        for (String[] behaviorAndTrack : cases) {
            // The string parameter is cast to smallint in SQL.
            db.jdbc.update("UPDATE cfg.wf_item_track_pointer SET behavior = ?::smallint WHERE id = 109", behaviorAndTrack[0]);
            // Tracks are cleared so each case starts from nothing.
            db.jdbc.update("DELETE FROM wf.xref_track");
            run(1);
            List<String> expected = new ArrayList<>(Arrays.asList("1:BILL:1:FOLLOWUP"));
            expected.addAll(Arrays.asList(behaviorAndTrack).subList(1, behaviorAndTrack.length));
            assertEquals(expected, tracks(1), "behavior " + behaviorAndTrack[0]);
        }
        // No behavior counts as an error.
        assertEquals(Arrays.asList(), log());
    }

    @Test
    void aFalseTrackExpressionClearsTheDispositionAndTheEventsReplay() {
        run(4);
        // The second run sees the balance lowered below the limit on tracks the first run wrote.
        db.jdbc.update("UPDATE wf.client_var_value SET balance = 100 WHERE xreference_id = 4");
        run(4);
        // below the limit now; collections replays its event and asks again; review loses its disposition
        assertEquals(Arrays.asList("1:BILL:2:WAIT", "2:COLL:1:COLLECT", "3:REVIEW::"), tracks(4));
        // The REVIEW event from the first run stays a single row after the second run.
        assertEquals(Integer.valueOf(1), db.jdbc.queryForObject(
                "SELECT count(*)::integer FROM wf.xref_event WHERE xreference_id = 4 AND event_code = 'REVIEW'", Integer.class));
    }

    @Test
    void anEventLoggedThroughAConnectorPointsBackToTheFinishedConnector() {
        // collections logs PAY on billing, whose wait points to collections again
        db.jdbc.update("UPDATE cfg.wf_item SET next_item_id = 120 WHERE id = 201");
        // Item 122 now leads to 109, closing the loop through collections.
        db.jdbc.update("UPDATE cfg.wf_item SET next_item_id = 109 WHERE id = 122");
        run(1);
        assertEquals(Arrays.asList(), log());
        // Account 1 ends with PAY on both tracks and no error.
        assertEquals(Arrays.asList("1:PAY:2:PARTPAID", "2:PAY::"), tracks(1));
    }

    @Test
    void anAssignmentToAnUnknownVariableStopsTheClient() {
        // Assignment 903 now targets the unknown variable NONE.
        db.jdbc.update("UPDATE cfg.wf_item_assignment SET variable_name = 'NONE' WHERE id = 903");
        // The failure escapes run as a RuntimeException, and account 1 gets no tracks.
        assertThrows(RuntimeException.class, () -> run(1));
        assertEquals(Arrays.asList(), tracks(1));
    }
}

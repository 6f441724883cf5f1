/*
 * Runs the dispositioner's LocalRunner as a separate program, once per action option. Each test
 * gets a database with the demo workflow and accounts, created before it and closed after it. The
 * test then reads back the track, event, queue, batch, session and log tables. ALL_TRACKS is the
 * result for all six accounts, and tracksOf picks out some accounts' rows, so every action is
 * checked against one table. run insists on exit code 0, so tests that expect failure call db.run
 * directly.
 */
package escort.wf.disp.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import escort.TestDatabase;
import escort.TestDatabase.Result;
import escort.wf.config.EscortDaemonContext;
import escort.wf.disp.driver.Dispositioner;

/**
 * The dispositioner run as a user runs it, once per action, on the demo workflow and accounts.
 */
class LocalRunnerTest {
    /**
     * Each track renders as xref:track:event:dispType:dispCode. format shows NULL as empty, so a
     * track with no disposition reads like "3:1:BILL::".
     */
    private static final String TRACKS = "SELECT format('%s:%s:%s:%s:%s', xreference_id, track, event_code, disp_type, disp_code)"
            + " FROM wf.xref_track ORDER BY xreference_id, track";
    /**
     * Lists only events with source E6C or E6T, with the track and event they came from. In the
     * expected E6T rows those two fields are empty.
     */
    private static final String NEW_EVENTS = "SELECT format('%s:%s:%s:%s:%s:%s', xreference_id, event_code, event_qual, source,"
            + " source_track_code, source_event_code) FROM wf.xref_event WHERE source IN ('E6C', 'E6T') ORDER BY xreference_id, event_code";
    /**
     * Tracks of accounts 1 to 6 after a run over all accounts, in the same order as the TRACKS
     * query.
     */
    private static final List<String> ALL_TRACKS = Arrays.asList(
            "1:1:BILL:1:FOLLOWUP", "1:2:COLL:1:COLLECT", "2:1:BILL:2:WAIT", "3:1:BILL::",
            "4:1:BILL:1:FOLLOWUP", "4:2:COLL:0:ONREVIEW", "4:3:REVIEW:3:AUDIT", "5:1:PAY::", "6:3:REVIEW:3:AUDIT");

    private TestDatabase db;

    @BeforeEach
    void createDatabase() throws Exception {
        db = TestDatabase.create();
    }

    @AfterEach
    void dropDatabase() {
        db.close();
    }

    /**
     * Any non-zero exit fails the test, with the program's output in the message.
     */
    private Result run(String... args) throws Exception {
        Result result = db.run(LocalRunner.class, args);
        assertEquals(0, result.exitCode, result.toString());
        return result;
    }

    private List<String> rows(String sql) {
        return db.jdbc.queryForList(sql, String.class);
    }

    /**
     * Matching on the "id:" prefix keeps 1 from taking rows of other ids that start with 1. The
     * order of ALL_TRACKS is kept, so tracksOf(4, 6) gives the three rows of 4, then the one row
     * of 6.
     */
    private static List<String> tracksOf(Integer... xrefIds) {
        List<String> prefixes = Arrays.stream(xrefIds).map(id -> id + ":").collect(Collectors.toList());
        return ALL_TRACKS.stream().filter(track -> prefixes.stream().anyMatch(track::startsWith)).collect(Collectors.toList());
    }

    @Test
    void listedAccountsGetTheTracksAndEventsOfTheWorkflow() throws Exception {
        Result result = run("-c", "DEMO", "-x", "1,2");
        // 2/2 means both listed accounts were read and both were updated.
        assertTrue(result.output.contains("batches=1,accounts/updated=2/2"), result.toString());
        assertEquals(tracksOf(1, 2), rows(TRACKS));
        // the limit of New York doubled by the subroutine, the message of the comment, the balance as order
        assertEquals(Arrays.asList("2000:Balance over the credit limit:3000.00"),
                rows("SELECT format('%s:%s:%s', disp_qual, disp_message, disp_order) FROM wf.xref_track WHERE disp_code = 'FOLLOWUP'"));
        // Of accounts 1 and 2, only account 1 gets a new event: COLL qualified NY, sourced from
        // its track 1 BILL.
        assertEquals(Arrays.asList("1:COLL:NY:E6C:1:BILL"), rows(NEW_EVENTS));
    }

    @Test
    void eachListIsASessionOfItsOwn() throws Exception {
        Result result = run("-c", "DEMO", "-x", "1", "-x", "2");
        // Splitting on "Finished DispSession" gives one more piece than there are matches, so
        // length - 1 = 2 sessions for the two -x lists.
        assertEquals(2, result.output.split("Finished DispSession").length - 1, result.toString());
        assertEquals(tracksOf(1, 2), rows(TRACKS));
    }

    @Test
    void accountsOfASelect() throws Exception {
        // The trailing ';' of the select is accepted, and balances above 5000 pick accounts 4 and
        // 6.
        Result result = run("-c", "DEMO", "-s", "select xreference_id from wf.client_var_value where balance > 5000;");
        assertTrue(result.output.contains("accounts/updated=2/2"), result.toString());
        assertEquals(tracksOf(4, 6), rows(TRACKS));
        assertEquals(Arrays.asList("4:COLL:CA:E6C:1:BILL", "4:REVIEW::E6T::", "6:REVIEW::E6T::"), rows(NEW_EVENTS));
    }

    @Test
    void allAccountsAndASecondRunChangesNothing() throws Exception {
        Result result = run("-c", "DEMO", "-A");
        // All six accounts are read and updated on a first run.
        assertTrue(result.output.contains("batches=1,accounts/updated=6/6"), result.toString());
        assertEquals(ALL_TRACKS, rows(TRACKS));
        List<String> events = rows(NEW_EVENTS);
        assertEquals(4, events.size());

        result = run("-c", "DEMO", "-A");
        // The second run reads the same six accounts but updates none, and leaves tracks and
        // events unchanged.
        assertTrue(result.output.contains("batches=1,accounts/updated=6/0"), result.toString());
        assertEquals(ALL_TRACKS, rows(TRACKS));
        assertEquals(events, rows(NEW_EVENTS));
    }

    @Test
    void accountsWithErrorsInTheLog() throws Exception {
        // Account 2 has an error entry and account 3 only an informational one.
        db.jdbc.update("INSERT INTO wf.disp_log (xref_id, type, message) VALUES (2, 'E', 'failed'), (3, 'I', 'note')");
        // -e takes only accounts with an 'E' entry, so 2 gets tracks and 3 does not. The error
        // entry goes and the 'I' entry stays.
        run("-c", "DEMO", "-e");
        assertEquals(tracksOf(2), rows(TRACKS));
        assertEquals(Arrays.asList("3:I"), rows("SELECT xref_id || ':' || type FROM wf.disp_log"));
    }

    @Test
    void queuedAccountsWithoutBatch() throws Exception {
        // Account 2 is queued twice but counted once. The closing bracket right after accounts=2
        // shows no updated count for this mode, and the queue ends empty.
        db.jdbc.update("INSERT INTO wf.disp_queue (xref_id) VALUES (1), (2), (2)");
        Result result = run("-c", "DEMO", "-u");
        assertTrue(result.output.contains("batches=1,accounts=2]"), result.toString());
        assertEquals(tracksOf(1, 2), rows(TRACKS));
        assertEquals(0, rows("SELECT xref_id::text FROM wf.disp_queue").size());
    }

    @Test
    void batchesLeftInTheQueue() throws Exception {
        db.jdbc.update("INSERT INTO wf.disp_session (id) VALUES (7)");
        db.jdbc.update("INSERT INTO wf.disp_batch (id, session_id) VALUES (70, 7), (71, 7)");
        // Two batches of an earlier session 7 hold accounts 3, 4 and 5; -b processes both and
        // deletes the batch rows.
        db.jdbc.update("INSERT INTO wf.disp_queue (xref_id, batch_id) VALUES (3, 70), (4, 71), (5, 71)");
        Result result = run("-c", "DEMO", "-b");
        assertTrue(result.output.contains("batches=2,accounts/updated=3/3"), result.toString());
        assertEquals(tracksOf(3, 4, 5), rows(TRACKS));
        assertEquals(0, rows("SELECT id::text FROM wf.disp_batch").size());
    }

    @Test
    void maintenanceRemovesOrphansAndOldLogsOnly() throws Exception {
        // Account 99 is not one of the demo accounts, so its track and event are orphans.
        db.jdbc.update("INSERT INTO wf.xref_track (xreference_id, track, event_code, event_date) VALUES (99, 1, 'BILL', now())");
        db.jdbc.update("INSERT INTO wf.xref_event (xreference_id, event_code, event_date) VALUES (99, 'BILL', now())");
        // Only the entry 31 days old should go; today's entry stays.
        db.jdbc.update("INSERT INTO wf.disp_log (xref_id, type, message, logged) VALUES (1, 'E', 'old', now() - interval '31 days'), (2, 'E', 'new', now())");
        // Session 7 has no batches.
        db.jdbc.update("INSERT INTO wf.disp_session (id) VALUES (7)");
        run("-c", "DEMO", "-m");
        // -m removes the orphans and the empty session without dispositioning, so no demo account
        // gets tracks either.
        assertEquals(0, rows(TRACKS).size());
        assertEquals(0, rows("SELECT id::text FROM wf.xref_event WHERE xreference_id = 99").size());
        assertEquals(Arrays.asList("new"), rows("SELECT message FROM wf.disp_log"));
        assertEquals(0, rows("SELECT id::text FROM wf.disp_session").size());
    }

    @Test
    void clearEmptiesTheQueue() throws Exception {
        db.jdbc.update("INSERT INTO wf.disp_session (id) VALUES (7)");
        db.jdbc.update("INSERT INTO wf.disp_batch (id, session_id) VALUES (70, 7)");
        // One queued account sits in batch 70 and one has no batch; --clear removes both, plus the
        // batch, and runs no rules.
        db.jdbc.update("INSERT INTO wf.disp_queue (xref_id, batch_id) VALUES (1, 70), (2, NULL)");
        run("-c", "DEMO", "--clear");
        assertEquals(0, rows("SELECT xref_id::text FROM wf.disp_queue").size());
        assertEquals(0, rows("SELECT id::text FROM wf.disp_batch").size());
        assertEquals(0, rows(TRACKS).size());
    }

    @Test
    void theRequesterIsLoggedAndNotified() throws Exception {
        // The server's handler thread adds to this list, and the test thread reads it after the
        // run.
        List<String> calls = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, read back below to build the notify URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/done", exchange -> {
            calls.add(exchange.getRequestURI().getRawQuery());
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The notify URL is appended to the config file the runner reads, pointing at this
            // server.
            Files.write(db.configFile.toPath(), ("completion.notify.urls=http://127.0.0.1:" + server.getAddress().getPort() + "/done\n")
                    .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            Result result = run("-c", "DEMO", "-x", "2", "-l", "bob");
            assertTrue(result.output.contains("DEMO: Launching dispositioning (by #bob)"), result.toString());
        } finally {
            server.stop(0);
        }
        // Exactly one completion call arrives during the run.
        assertEquals(1, calls.size(), calls.toString());
        assertTrue(Arrays.asList(calls.get(0).split("&")).containsAll(
                Arrays.asList("sender=dispositioner", "client=DEMO", "user=%23bob", "msg=done")), calls.toString());
    }

    @Test
    void wrongInputEndsWithItsMessage() throws Exception {
        // Each row holds the expected message first, then the arguments; copyOfRange drops the
        // message. 99999999999 is too large for an int.
        String[][] cases = {
                {"Invalid '-x' arguments.", "-c", "DEMO", "-x", "abc"},
                {"Error converting xrefIds.", "-c", "DEMO", "-x", "99999999999"},
                {"Missing client code argument", "-x", "1"},
                {"Invalid dispositioning options. Nothing to do.", "-c", "DEMO"}};
        for (String[] arguments : cases) {
            Result result = db.run(LocalRunner.class, Arrays.copyOfRange(arguments, 1, arguments.length));
            assertEquals(1, result.exitCode, result.toString());
            assertTrue(result.output.contains(arguments[0]), result.toString());
        }
        // None of the rejected runs wrote a track.
        assertEquals(0, rows(TRACKS).size());
    }

    @Test
    void aRunThatFailsWithAnErrorExitsWith1() throws Exception {
        // buildDispositioner throws an Error rather than an Exception, and the run still exits 1
        // and prints the failure.
        Result result = db.run(BrokenRunner.class, "-c", "DEMO", "-A");
        assertEquals(1, result.exitCode, result.toString());
        assertTrue(result.output.contains("DispositionerImpl failed"), result.toString());
    }

    /** A runner whose dispositioner misses a class. */
    static class BrokenRunner extends AbstractRunner {
        /**
         * Gives db.run an entry point built the same way as LocalRunner's.
         */
        public static void main(String[] args) {
            new BrokenRunner().run(args);
        }

        @Override
        protected Dispositioner buildDispositioner(DispositionerRunnerConfig config, EscortDaemonContext daemonContext) {
            // The Error is thrown at the point where the dispositioner would be built, before any
            // account is read.
            throw new NoClassDefFoundError("escort/wf/disp/driver/DispositionerImpl");
        }
    }
}

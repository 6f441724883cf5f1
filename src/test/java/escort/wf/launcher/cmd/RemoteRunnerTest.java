/*
 * Runs RemoteRunner as a command against a test database and checks its output and the LAUNCHER
 * rows it writes to wf.activity_log. A valid ECHO run must exit with 0 and log from SUBMITTED
 * through FINISHED under one group. An unknown process must exit with 1 and add no rows.
 */
package escort.wf.launcher.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import escort.TestDatabase;
import escort.TestDatabase.Result;

class RemoteRunnerTest {

    @Test
    void runsTheConfiguredCommandAndLeavesItsStatusRows() throws Exception {
        try (TestDatabase db = TestDatabase.create()) {
            // Appending disp.rmi=disable makes the runner start the process itself without trying
            // a daemon first.
            Files.write(db.configFile.toPath(), "disp.rmi=disable\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

            Result run = db.run(RemoteRunner.class, "-c", "DEMO", "-p", "ECHO", "a", "b c");

            assertEquals(0, run.exitCode, run.toString());
            // ECHO prints client, process and user, then the arguments a and b c joined by spaces.
            assertTrue(run.output.contains("\nDEMO ECHO #cmd a b c\n"), run.toString());
            List<Map<String, Object>> log = db.jdbc.queryForList(
                    "SELECT action, details, username, group_uuid FROM wf.activity_log WHERE resource = 'LAUNCHER' ORDER BY id");
            Map<String, Object> first = log.get(0);
            Map<String, Object> last = log.get(log.size() - 1);
            assertEquals(List.of("SUBMITTED", "FINISHED"), List.of(first.get("action"), last.get("action")), log.toString());
            assertEquals("Process: ECHO\necho DEMO ECHO #cmd a b c", last.get("details"));
            assertEquals("#cmd", last.get("username"));
            // Every log row of the run shares one group_uuid.
            assertEquals(1L, log.stream().map(row -> row.get("group_uuid")).distinct().count(), log.toString());

            Result unknown = db.run(RemoteRunner.class, "-c", "DEMO", "-p", "NOPE");

            assertEquals(1, unknown.exitCode, unknown.toString());
            assertTrue(unknown.output.contains("Process FAILED: Couldn't launch task: Invalid process code: NOPE"), unknown.toString());
            // Comparing the count of all activity rows with the earlier total shows that the
            // failed launch logged nothing.
            assertEquals(log.size(), db.jdbc.queryForObject("SELECT count(*) FROM wf.activity_log", Integer.class));
        }
    }
}

/*
 * Checks two start-up behaviours of the runners: options read from an argument file, one token per
 * line, and a log configuration file that cannot be found.
 */
package escort.wf.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import escort.TestDatabase;
import escort.TestDatabase.Result;
import escort.wf.disp.cmd.DispositionerRunnerConfig;

class RunnerConfigTest {

    @Test
    void argumentFileIsReadAsIfItsLinesStoodBeforeTheCommandLine(@TempDir Path dir) throws Exception {
        // An empty properties file is enough to satisfy -i; nothing is read from it here.
        Path config = Files.writeString(dir.resolve("file.properties"), "");
        // The file holds -c DEMO and -x 1,2. Together with -A on the command line, these give the
        // client and two account sets.
        Path arguments = Files.writeString(dir.resolve("args"), "-c\nDEMO\n-x\n1,2\n");

        DispositionerRunnerConfig runnerConfig = new DispositionerRunnerConfig();
        runnerConfig.initialize(new String[] {"-i", config.toString(), "-a", arguments.toString(), "-A"});

        assertEquals("DEMO", runnerConfig.getClientCode());
        assertEquals(2, runnerConfig.getXrefIdSetList().size());
    }

    @Test
    void aLogConfigurationFileThatIsNotFoundLeavesTheLoggingInPlace(@TempDir Path dir) throws Exception {
        Path config = Files.writeString(dir.resolve("log.properties"), "log.config.file=missing-logback.xml\n");

        // Start-up gets past the missing logback file, reaches argument checking and exits 1 only
        // for the missing client.
        Result run = TestDatabase.runProgram(escort.wf.assignments.cmd.LocalRunner.class, "-i", config.toString());

        assertEquals(1, run.exitCode, run.toString());
        assertTrue(run.output.contains("Missing client code argument"), run.toString());
    }
}

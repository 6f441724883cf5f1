/*
 * Checks that --version and --help each end LocalRunner with exit 0, printing the build line or
 * the usage text.
 */
package escort.wf.disp.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import escort.TestDatabase;
import escort.TestDatabase.Result;

class RunnerOptionsTest {

    @Test
    void versionAndHelpEndTheRunWithExitZero() throws Exception {
        Result version = TestDatabase.runProgram(LocalRunner.class, "--version");
        assertEquals(0, version.exitCode, version.toString());
        // (?s) lets .* cross line breaks; the build line needs a numeric build and a compile time
        // with hh:mm:ss.
        assertTrue(version.output.matches("(?s).*Build: \\d+; compiled: .*\\d\\d:\\d\\d:\\d\\d.*"), version.toString());

        Result help = TestDatabase.runProgram(LocalRunner.class, "--help");
        assertEquals(0, help.exitCode, help.toString());
        assertTrue(help.output.contains("usage: dispositioner"), help.toString());
    }
}

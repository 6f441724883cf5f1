/*
 * Checks that ProcessInfo prints its command line quoting only arguments that contain whitespace,
 * with their inner quotes escaped, while a"b stays bare.
 */
package escort.wf.launcher.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ProcessInfoTest {

    @Test
    void commandLineQuotesOnlyArgumentsWithWhitespace() {
        ProcessInfo processInfo = new ProcessInfo("DEMO", "X");
        processInfo.setCommandLine(List.of("run", "a\"b", "x y", "q \"z\""));

        assertEquals("run a\"b \"x y\" \"q \\\"z\\\"\"", processInfo.toString());
    }
}

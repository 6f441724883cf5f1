/*
 * Parses dispositioner command lines directly, with no run. Checks the client, the requesting user
 * and the list of account sets, which follows the order of the action options.
 */
package escort.wf.disp.cmd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import escort.wf.disp.driver.XrefIdSet;

class DispositionerRunnerConfigTest {

    private static DispositionerRunnerConfig parse(String... args) {
        DispositionerRunnerConfig config = new DispositionerRunnerConfig();
        config.initialize(args);
        return config;
    }

    @Test
    void eachActionOptionIsASetInCommandLineOrder() {
        DispositionerRunnerConfig config = parse("-i", "dispositioner.properties", "-c", "DEMO", "-l", "bob",
                "-x", ";1, 2;3", "--clear", "-x", "4");
        assertEquals("DEMO", config.getClientCode());
        // The -l user is stored with a leading #.
        assertEquals("#bob", config.getUsername());
        List<XrefIdSet> sets = config.getXrefIdSetList();
        assertEquals(3, sets.size());
        assertArrayEquals(new int[] {1, 2, 3}, sets.get(0).getXrefIds());
        // --clear becomes its own set between the two -x sets, marked truncate and with no account
        // filter.
        assertTrue(sets.get(1).isTruncate() && !sets.get(1).hasAccountFilter());
        assertArrayEquals(new int[] {4}, sets.get(2).getXrefIds());

        // Without -l the user defaults to #nemo.
        assertEquals("#nemo", parse("-i", "dispositioner.properties", "-c", "DEMO", "-A").getUsername());
    }
}

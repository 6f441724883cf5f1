/*
 * Checks how PropertyLoader merges configuration, using the files a DispositionerRunnerConfig
 * collects from repeated -i options. Files given later override earlier ones, while keys set only
 * in the classpath defaults or only in earlier files are kept. A second test covers
 * PropertyManager's prefix extraction with and without stripping, and ${NAME} substitution.
 */
package escort.server.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import escort.wf.disp.cmd.DispositionerRunnerConfig;

class PropertyLoaderTest {

    @Test
    void laterConfigFilesWinAndMissingDefaultsAreSkipped(@TempDir Path dir) throws Exception {
        Path first = Files.writeString(dir.resolve("first.properties"), "disp.rmi.registry.port=12000\nkey=first\nonly.first=1\n");
        Path second = Files.writeString(dir.resolve("second.properties"), "key=second\n");
        DispositionerRunnerConfig runnerConfig = new DispositionerRunnerConfig();
        // Two -i options name the files in order; -c DEMO and -A are further runner arguments.
        runnerConfig.initialize(new String[] {"-i", first.toString(), "-i", second.toString(), "-c", "DEMO", "-A"});

        Properties config = new PropertyLoader(runnerConfig.getConfigurationFileNames()).getConfig();
        // The second file's value wins for a key set in both files, while a key only in the first
        // file is kept.
        assertEquals("second", config.getProperty("key"));
        assertEquals("1", config.getProperty("only.first"));
        // -i overrides the classpath dispositioner.properties, whose other keys stay
        assertEquals("12000", config.getProperty("disp.rmi.registry.port"));
        // Neither file sets this key, so its value comes from the classpath defaults.
        assertEquals("escort-logback.xml", config.getProperty("log.config.file"));
    }

    @Test
    void prefixExtractionAndVariableSubstitution() {
        // With stripping on, the prefix is cut from matching keys; "pg.jdbc.clientx" lacks the dot
        // after "client", so it is left out.
        Map<String, String> pool = PropertyManager.extractByPrefix(
                Map.of("pg.jdbc.client.url", "jdbc:x", "pg.jdbc.clientx", "no", "pg.jdbc.auth.url", "auth"),
                "pg.jdbc.client.", true);
        assertEquals(Map.of("url", "jdbc:x"), pool);
        // With stripping off, matching keys keep their full names and other keys are dropped.
        assertEquals(Map.of("pg.jdbc.auth.url", "auth"),
                PropertyManager.extractByPrefix(Map.of("pg.jdbc.auth.url", "auth", "x", "y"), "pg.jdbc.auth.", false));

        // Every known ${NAME} is replaced, including repeats, while an unknown one stays as
        // written.
        assertEquals("run DEMO as #bob ${UNKNOWN} DEMO",
                PropertyManager.substituteVars("run ${CLIENT_CODE} as ${ESCORT_USER} ${UNKNOWN} ${CLIENT_CODE}",
                        Map.of("CLIENT_CODE", "DEMO", "ESCORT_USER", "#bob")));
    }
}

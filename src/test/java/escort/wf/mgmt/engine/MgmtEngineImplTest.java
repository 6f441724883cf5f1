/*
 * Checks the management engine against a real daemon context and log file. The first test rewrites
 * a properties file and flushes the configuration, then fills the context cache and flushes one
 * client's entries followed by all of them. The second test writes marked lines through logback
 * and reads them back through getLog with different time windows, limits and starting bytes.
 */
package escort.wf.mgmt.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.core.FileAppender;
import escort.server.cache.CompoundKey;
import escort.server.cache.EscortCache;
import escort.server.properties.PropertyLoader;
import escort.wf.config.EscortDaemonContext;
import escort.wf.config.LogConfigurer;

class MgmtEngineImplTest {

    @TempDir
    Path dir;

    private MgmtEngine build(EscortDaemonContext daemonContext) {
        MgmtEngineBuilder builder = new MgmtEngineBuilder();
        builder.setDaemonContext(daemonContext);
        return builder.build();
    }

    @Test
    void flushConfigRereadsTheFilesAndFlushCacheDropsTheNamespace() throws Exception {
        Path config = Files.writeString(dir.resolve("a.properties"), "k=1\n");
        EscortDaemonContext daemonContext = new EscortDaemonContext(new PropertyLoader(config.toString()), false);
        MgmtEngine engine = build(daemonContext);
        // Changing the file after the engine is built only takes effect once flushConfig rereads
        // it.
        Files.writeString(config, "k=2\n");
        engine.flushConfig();
        assertEquals("2", daemonContext.getConfigProvider().getConfig().getProperty("k"));

        EscortCache cache = daemonContext.getCache();
        CompoundKey demo = new CompoundKey("DEMO", "x");
        CompoundKey other = new CompoundKey("OTHER", "x");
        // On a miss, get stores the loader's value; otherwise it returns the cached one. A later
        // "new" loader therefore shows whether the entry was dropped.
        cache.get(demo, key -> "old");
        cache.get(other, key -> "old");
        // A DEMO key with ANY_KEY drops every DEMO entry but leaves OTHER's; null then drops them
        // all.
        engine.flushCache(new CompoundKey("DEMO", CompoundKey.ANY_KEY));
        assertEquals("new", cache.get(demo, key -> "new"));
        assertEquals("old", cache.get(other, key -> "new"));
        engine.flushCache(null);
        assertEquals("new", cache.get(other, key -> "new"));
        daemonContext.dispose();
    }

    @Test
    void getLogReturnsTheMatchingLinesOfTheWindowFromTheGivenByte() throws Exception {
        LogConfigurer.initialize(Map.of("log.dir", dir.toString(), "log.level", "WARN"));
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        Path logFile = Path.of(((FileAppender<?>) root.getAppender("FILE")).getFile());
        Logger logger = LoggerFactory.getLogger(getClass());
        // A unique marker stops lines from earlier runs of this test from matching.
        String marker = "mark" + System.nanoTime();
        logger.warn("{} one", marker);
        logger.warn("unrelated line");
        // The offset is the file size after the first two lines, so reading from it skips marker
        // one.
        int offset = (int) Files.size(logFile);
        logger.error("{} two", marker, new IllegalStateException(marker + " cause"));
        // getLog works here with no daemon context at all.
        MgmtEngine engine = build(null);
        Date start = new Date(System.currentTimeMillis() - 60000);
        Date end = new Date(System.currentTimeMillis() + 60000);

        // Three lines match: marker one, marker two and the exception line that names the marker.
        // The unrelated line and the stack frames do not. A limit of 1 keeps only the first line,
        // newline included.
        String all = engine.getLog(start, end, marker, 10, 0);
        assertEquals(3, all.split("\n").length, all);
        assertEquals(all.substring(0, all.indexOf('\n') + 1), engine.getLog(start, end, marker, 1, 0));
        String fromOffset = engine.getLog(start, end, marker, 10, offset);
        assertEquals(2, fromOffset.split("\n").length, fromOffset);
        assertEquals(true, fromOffset.endsWith("java.lang.IllegalStateException: " + marker + " cause\n"), fromOffset);
        // A window ending one minute after the epoch excludes every line.
        assertEquals("", engine.getLog(new Date(0), new Date(60000), marker, 10, 0));
    }
}

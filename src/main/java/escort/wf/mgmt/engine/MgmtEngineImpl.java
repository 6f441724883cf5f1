/*
 * Carries out management requests against the daemon context and the logback log file. flushConfig
 * and flushCache look up the config provider and the cache through the config on each call. getLog
 * finds the root logger's file, reads it from a byte offset and returns matching lines joined by
 * newlines, stopping after maxLines matches.
 */
package escort.wf.mgmt.engine;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class MgmtEngineImpl implements MgmtEngine {

    /**
     * The date at the start of each line of the log file, as escort-logback.xml writes it.
     */
    private static final String LOG_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private final MgmtEngineConfig mgmtEngineConfig;

    public MgmtEngineImpl(MgmtEngineConfig mgmtEngineConfig) {
        this.mgmtEngineConfig = mgmtEngineConfig;
    }

    @Override
    public void flushConfig() {
        mgmtEngineConfig.getDaemonContext().getConfigProvider().flushConfig();
    }

    @Override
    public void flushCache(Object namespace) {
        mgmtEngineConfig.getDaemonContext().getCache().flushCacheResource(namespace);
    }

    /**
     * Reads the log file from byte lastByteIdx on. A line without a date of its own (a stack trace
     * line) takes the date of the line above it.
     */
    @Override
    public String getLog(Date startInstant, Date endInstant, String lineMatchPattern, int maxLines, int lastByteIdx) {
        // find searches the whole line, so an empty pattern matches every line. An invalid pattern
        // throws PatternSyntaxException before the file is opened.
        Pattern linePattern = Pattern.compile(lineMatchPattern);
        SimpleDateFormat timestampFormat = new SimpleDateFormat(LOG_TIMESTAMP_FORMAT);
        // Strict parsing rejects out-of-range fields. Parsing with a ParsePosition returns null
        // instead of throwing when a line does not start with a timestamp.
        timestampFormat.setLenient(false);
        StringBuilder lines = new StringBuilder();
        int lineCount = 0;
        try (InputStream input = Files.newInputStream(Paths.get(getLogFileName()))) {
            // An offset in the middle of a line leaves a partial first line without a timestamp.
            // It is dropped, like every undated line before the first dated one.
            input.skip(lastByteIdx);
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, Charset.defaultCharset()));
            Date lineInstant = null;
            String line;
            // A maxLines of zero or less returns an empty string without reading any line.
            // Otherwise the reading goes on to the end of the file unless maxLines matches come
            // first.
            while (lineCount < maxLines && (line = reader.readLine()) != null) {
                Date timestamp = timestampFormat.parse(line, new ParsePosition(0));
                if (timestamp != null) {
                    lineInstant = timestamp;
                }
                // The range includes both ends, so a line stamped exactly at startInstant or
                // endInstant is kept.
                if (lineInstant != null && !lineInstant.before(startInstant) && !lineInstant.after(endInstant)
                        && linePattern.matcher(line).find()) {
                    lines.append(line).append('\n');
                    lineCount++;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return lines.toString();
    }

    /**
     * The file of the first file appender of the root logger.
     */
    private static String getLogFileName() {
        // This cast works only when slf4j is bound to logback, and the file is looked up again on
        // every getLog call.
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        Iterator<Appender<ILoggingEvent>> appenders =
                loggerContext.getLogger(Logger.ROOT_LOGGER_NAME).iteratorForAppenders();
        while (appenders.hasNext()) {
            Appender<ILoggingEvent> appender = appenders.next();
            if (appender instanceof FileAppender) {
                // Rolling file appenders extend FileAppender, so the current file of the first
                // file appender found is used.
                return ((FileAppender<ILoggingEvent>) appender).getFile();
            }
        }
        throw new IllegalStateException("No log file is configured");
    }
}

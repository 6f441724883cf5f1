/*
 * Collects the rows of one batch save as SQL literal text in five separate buffers, then splices
 * each non-empty buffer into a SQL template loaded from a resource. Callers may add tracks,
 * deletions, xref events and log messages in any order. dumpSqlInto always emits the statements in
 * one fixed order: event inserts, track deletes by id, track inserts, track deletes by xref, and
 * batch log inserts. The templates are static and start null, so reloadSqlResources must run
 * before dumpSqlInto meets any non-empty buffer. addValue writes each value inline: strings are
 * quoted with doubled quotes, dates become to_timestamp calls, and numbers and all other objects
 * are written through toString.
 */
package escort.wf.disp.db;

import escort.server.util.FileUtil;
import escort.wf.disp.driver.models.disp.DispLogMessage;
import escort.wf.disp.driver.models.xref.DispXrefTrack;
import escort.wf.disp.driver.models.xref.XrefEvent;
import escort.wf.disp.driver.models.xref.XrefTrack;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

class SaveBatchSqlBuilder {
    private static final char SQL_QUOTE_CHAR = '\'';
    /**
     * The templates are shared by every builder instance, and each call to reloadSqlResources
     * replaces all five of them.
     */
    private static String DELETE_TRACKS_BY_ID_SQL_TEMPLATE;
    private static String INSERT_TRACKS_SQL_TEMPLATE;
    private static String DELETE_TRACKS_BY_XREF_SQL_TEMPLATE;
    private static String INSERT_XREF_EVENTS_SQL_TEMPLATE;
    private static String INSERT_BATCH_LOG_SQL_TEMPLATE;

    /**
     * Each template is loaded by FileUtil.loadResource relative to the DispDaoBatchSaver class,
     * not this class.
     */
    static void reloadSqlResources() {
        DELETE_TRACKS_BY_ID_SQL_TEMPLATE = FileUtil.loadResource(DispDaoBatchSaver.class, "persist-delete-tracks.sql");
        INSERT_TRACKS_SQL_TEMPLATE = FileUtil.loadResource(DispDaoBatchSaver.class, "persist-tracks.sql");
        DELETE_TRACKS_BY_XREF_SQL_TEMPLATE = FileUtil.loadResource(DispDaoBatchSaver.class, "persist-delete-tracks-by-xref.sql");
        INSERT_XREF_EVENTS_SQL_TEMPLATE = FileUtil.loadResource(DispDaoBatchSaver.class, "persist-insert-xref-events.sql");
        INSERT_BATCH_LOG_SQL_TEMPLATE = FileUtil.loadResource(DispDaoBatchSaver.class, "persist-insert-batch-logs.sql");
    }

    /**
     * Each buffer holds only comma-separated tuples or ids, with no statement text.
     * appendIfNotEmpty puts a separator before every entry except the first.
     */
    private StringBuilder trackInsertValuesBuilder = new StringBuilder();
    private StringBuilder trackDeleteByIdBuilder = new StringBuilder();
    private StringBuilder trackDeleteByXrefBuilder = new StringBuilder();
    private StringBuilder logEventInsertValuesBuilder = new StringBuilder();
    private StringBuilder batchLogInsertValuesBuilder = new StringBuilder();

    /**
     * Writes one 15-value tuple taken from the track, its available track and its last disposition
     * event. The values are positional, so changing their order changes which template column each
     * value lands in. A null event or available track throws NullPointerException.
     */
    public void addXrefTrackForUpsert(DispXrefTrack track) {
        appendIfNotEmpty(trackInsertValuesBuilder, ",\n");
        XrefTrack disp = track.getAvailableTrack();
        XrefEvent event = track.getLastDispositionEvent();
        addValues(
            trackInsertValuesBuilder,
            track.getXrefId(),
            track.getTrackCode(),
            event.getEventCode(),
            event.getEventDate(),
            event.getEventQual(),
            event.getEventWait(),
            disp.getDispType(),
            disp.getDispCode(),
            disp.getDispGroup(),
            disp.getDispQual(),
            disp.getDispOrder(),
            disp.getDispMessage(),
            disp.getForceEventSelection(),
            track.getSourceTrackCode(),
            event.getUserLogin()
        );
    }

    /**
     * Insert and update both go into the same buffer as an upsert, so they produce identical SQL.
     */
    public void addXrefTrackForInsert(DispXrefTrack track) {
        addXrefTrackForUpsert(track);
    }

    public void addXrefTrackForUpdate(DispXrefTrack track) {
        addXrefTrackForUpsert(track);
    }
    
    /**
     * The ids are joined by a bare comma, with no newline, for example 3,7,9. A null id is written
     * as the literal null.
     */
    public void addTrackForDeleteById(Integer trackId) {
        appendIfNotEmpty(trackDeleteByIdBuilder, ",");
        addValue(trackDeleteByIdBuilder, trackId);
    }

    public void addTrackForDeleteByXrefId(Integer missingXrefId) {
        appendIfNotEmpty(trackDeleteByXrefBuilder, ",\n");
        addValue(trackDeleteByXrefBuilder, missingXrefId);
    }

    /**
     * Writes an 11-value tuple. The sixth value is a SqlExpression, so addValue's fallback branch
     * prints false unquoted instead of as a string.
     */
    public void addLogEventForInsert(XrefEvent event) {
        appendIfNotEmpty(logEventInsertValuesBuilder, ",\n");
        addValues(
            logEventInsertValuesBuilder,
            event.getXrefId(),
            event.getEventCode(),
            event.getEventDate(),
            event.getEventQual(),
            event.getEventWait(),
            new SqlExpression("false"),
            event.getSource(),
            event.getUserLogin(),
            event.getLaunchingTrackCode(),
            event.getSourceTrackCode(),
            event.getSourceEventCode()
        );
    }

    /**
     * Writes three values. The type is rendered according to its runtime class, so an enum or
     * other object goes through toString unquoted.
     */
    public void addLogMessageForInsert(DispLogMessage message) {
        appendIfNotEmpty(batchLogInsertValuesBuilder, ",\n");
        addValues(
            batchLogInsertValuesBuilder,
            message.getXrefId(), message.getType(), message.getMessage()
        );
    }

    /**
     * Empty buffers are skipped. The buffers are never cleared, so a second call emits the same
     * rows again.
     */
    public void dumpSqlInto(StringBuilder sqlCollector) {
        appendWithSqlFromTemplate(sqlCollector, INSERT_XREF_EVENTS_SQL_TEMPLATE, logEventInsertValuesBuilder);
        appendWithSqlFromTemplate(sqlCollector, DELETE_TRACKS_BY_ID_SQL_TEMPLATE, trackDeleteByIdBuilder);
        appendWithSqlFromTemplate(sqlCollector, INSERT_TRACKS_SQL_TEMPLATE, trackInsertValuesBuilder);
        appendWithSqlFromTemplate(sqlCollector, DELETE_TRACKS_BY_XREF_SQL_TEMPLATE, trackDeleteByXrefBuilder);
        appendWithSqlFromTemplate(sqlCollector, INSERT_BATCH_LOG_SQL_TEMPLATE, batchLogInsertValuesBuilder);
    }

    /**
     * Wraps the values in parentheses with commas and no spaces. For example, 5, "A" and null give
     * (5,'A',null).
     */
    private void addValues(StringBuilder stringBuilder, Object... values) {
        stringBuilder.append("(");
        boolean firstValue = true;
        for (Object value : values) {
            if (!firstValue) {
                stringBuilder.append(",");
            }
            firstValue = false;
            addValue(stringBuilder, value);
        }
        stringBuilder.append(")");
    }

    /**
     * Null is tested first, so escapeString never receives null from here. Because Timestamp is a
     * Date subclass, it is told apart inside the Date branch. Booleans and SqlExpression fall
     * through to toString and are written unquoted.
     */
    private void addValue(StringBuilder stringBuilder, Object value) {
        if (value == null) {
            stringBuilder.append("null");
        } else if (value instanceof String) {
            escapeString(stringBuilder, value.toString());
        } else if (value instanceof Number) {
            stringBuilder.append(value.toString());
        } else if (value instanceof  Date) {
            long secSince1970;
            long nanos;
            // Timestamp carries nanosecond precision in getNanos, which already includes the
            // millisecond part, so only whole seconds are taken from getTime. Seconds are floored,
            // so a date before 1970 gets a positive fraction: -500 ms gives -1 + 0.500000000.
            if (value instanceof Timestamp) {
                Timestamp timestamp = (Timestamp)value;
                secSince1970 = Math.floorDiv(timestamp.getTime(), 1000);
                nanos = timestamp.getNanos();
            } else {
                long msSince1970 = ((Date) value).getTime();
                secSince1970 = Math.floorDiv(msSince1970, 1000);
                // Milliseconds become nanoseconds, for example 1500 ms gives 1 second and
                // 500000000 nanos, printed as to_timestamp(1.500000000).
                nanos = Math.floorMod(msSince1970, 1000) * 1000_000;
            }
            // BigDecimal.valueOf(nanos, 9) has scale 9, so the sum always prints nine fractional
            // digits. For example, 10 seconds with 0 nanos gives to_timestamp(10.000000000).
            BigDecimal seconds = BigDecimal.valueOf(secSince1970).add(BigDecimal.valueOf(nanos, 9));
            stringBuilder.append("to_timestamp(").append(seconds.toPlainString()).append(")");
        } else {
            stringBuilder.append(value.toString());
        }
    }

    /**
     * The template needs a '?' marker. Only the first one is replaced, so any later '?' passes
     * through unchanged. Each emitted statement ends with a newline.
     */
    private void appendWithSqlFromTemplate(StringBuilder sqlCollector, String template, StringBuilder tokenValue) {
        if (tokenValue.length() > 0) {
            int tokenPosition = template.indexOf('?');
            sqlCollector.append(template, 0, tokenPosition);
            sqlCollector.append(tokenValue);
            sqlCollector.append(template, tokenPosition + 1, template.length());
            sqlCollector.append("\n");
        }
    }

    /**
     * Separators go only between entries, so a buffer never starts with a comma.
     */
    private StringBuilder appendIfNotEmpty(StringBuilder stringBuilder, String appender) {
        if (stringBuilder.length() > 0) {
            stringBuilder.append(appender);
        }
        return stringBuilder;
    }

    /**
     * A null source appends nothing, not even the quotes. Any other value is wrapped in single
     * quotes. For example, O'Brien becomes 'O''Brien'.
     */
    public static void escapeString(StringBuilder resultStringBuilder, String sourceString) {
        if (sourceString == null) {
            return;
        }
        int charIndex;
        int regionStart = 0;
        int sourceLength = sourceString.length();

        resultStringBuilder.append(SQL_QUOTE_CHAR);
        // each embedded quote is doubled
        while ((charIndex = sourceString.indexOf(SQL_QUOTE_CHAR, regionStart)) > -1) {
            resultStringBuilder.append(sourceString, regionStart, charIndex);
            resultStringBuilder.append(SQL_QUOTE_CHAR).append(SQL_QUOTE_CHAR);
            regionStart = charIndex + 1;
        }

        // Copies the text after the last quote, or the whole string when it has no quote.
        resultStringBuilder.append(sourceString, regionStart, sourceLength);
        resultStringBuilder.append(SQL_QUOTE_CHAR);
    }
}

/*
 * Writes a processed batch back to the database as a single SQL script. Changed tracks, their new
 * events, tracks of missing xrefs and the batch's log messages are gathered in a
 * SaveBatchSqlBuilder, dumped into one StringBuilder and run in a single execute call. New tracks
 * and events are first checked against column widths, which are loaded once into a static
 * EntityValueChecker.
 */
package escort.wf.disp.db;

import escort.server.util.FileUtil;
import escort.wf.disp.driver.models.disp.DispBatch;
import escort.wf.disp.driver.models.disp.EntityValueChecker;
import escort.wf.disp.driver.models.xref.DispXrefTrack;
import escort.wf.disp.driver.models.xref.Xref;
import escort.wf.disp.driver.models.xref.XrefEvent;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

final class DispDaoBatchSaver {

    /**
     * Loaded while the class initializes; runQueueAnalyze runs it as it is.
     */
    private static String ANALYZE_SQL = FileUtil.loadResource(DispDaoBatchSaver.class, "analyze.sql");
    private final static Logger LOGGER = LoggerFactory.getLogger(DispDaoBatchSaver.class);
    private static final String TABLE_COL_WIDTHS_SQL_FILE = "select-table-widths.sql";
    /**
     * Built on first use from the column-width query and then shared by all instances.
     */
    private static EntityValueChecker valueChecker;

    static {
        // The builder's SQL resources must be loaded before any persistBatch call uses a
        // SaveBatchSqlBuilder.
        SaveBatchSqlBuilder.reloadSqlResources();
    }
    private final JdbcTemplate jdbcTemplate;

    DispDaoBatchSaver(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Only xrefs that report needsSaving are written. The log messages are added after the track
     * changes, so validation messages raised during includeXref are saved too. The account list is
     * cleared before the script runs, and nothing is executed when the script is empty.
     */
    void persistBatch(DispBatch batch) {
        StringBuilder batchSqlStatementBuilder = new StringBuilder(batch.getXrefList().size() * 256 + 1024);
        SaveBatchSqlBuilder saveBatchSqlBuilder = new SaveBatchSqlBuilder();

        for (Xref xref : batch.getXrefList()) {
            if (xref.needsSaving()) {
                includeXref(xref, batch, saveBatchSqlBuilder);
            }
        }
        for (Integer missingXrefId : batch.getMissingXrefs()) {
            saveBatchSqlBuilder.addTrackForDeleteByXrefId(missingXrefId);
        }
        generateBatchLogSql(batch, saveBatchSqlBuilder);

        saveBatchSqlBuilder.dumpSqlInto(batchSqlStatementBuilder);

        generateDismissBatchSql(batch, batchSqlStatementBuilder);

        batch.clearAccountList();

        if (batchSqlStatementBuilder.length() > 0) {
            jdbcTemplate.execute(batchSqlStatementBuilder.toString());
        }
        batch.setPersisted(true);
    }

    void runQueueAnalyze() {
        jdbcTemplate.execute(ANALYZE_SQL);
    }

    @SuppressWarnings({"java:S3776", "java:S135"})
    void includeXref(Xref xref, DispBatch batch, SaveBatchSqlBuilder saveBatchSqlBuilder) {
        EntityValueChecker valueChecker = getValueChecker(jdbcTemplate);
        Collection<DispXrefTrack> changedTracks = xref.getChangedTracks();
        Set<XrefEvent> logEvents = new HashSet<>(changedTracks.size());

        for (DispXrefTrack dispXrefTrack : changedTracks) {
            XrefEvent xrefEvent = dispXrefTrack.getCurrentTrackEvent();
            if (xrefEvent != null && !xrefEvent.isPersisted() && logEvents.add(xrefEvent)) {
                valueChecker.validate(xrefEvent, batch.getDispLog());
                saveBatchSqlBuilder.addLogEventForInsert(xrefEvent);
            }

            if (dispXrefTrack.getCurrentTrack().isEmpty()) {
                saveBatchSqlBuilder.addTrackForDeleteById(dispXrefTrack.getPersistedTrack().getId());
            } else {
                valueChecker.validate(dispXrefTrack, batch.getDispLog());
                if (dispXrefTrack.getPersistedTrack() == null) {
                    saveBatchSqlBuilder.addXrefTrackForInsert(dispXrefTrack);
                } else {
                    saveBatchSqlBuilder.addXrefTrackForUpdate(dispXrefTrack);
                }
            }
        }
        batch.reportUpdatedXref(xref);
    }

    private StringBuilder generateDismissBatchSql(DispBatch batch, StringBuilder batchUpdateSqlBuilder) {
        if (batch.getId() >= 0) {
        }
        return batchUpdateSqlBuilder;
    }

    private void generateBatchLogSql(DispBatch batch, SaveBatchSqlBuilder saveBatchLogSqlBuilder) {
        batch.getDispLog().getMessages().forEach(message -> saveBatchLogSqlBuilder.addLogMessageForInsert(message));
    }

    private static EntityValueChecker getValueChecker(JdbcTemplate jdbcTemplate) {
        if (valueChecker == null) {
            String valueCheckerSql = FileUtil.loadResource(DispDaoBatchSaver.class, TABLE_COL_WIDTHS_SQL_FILE);
            valueChecker = jdbcTemplate.query(valueCheckerSql, (ResultSetExtractor<EntityValueChecker>) EntityValueChecker::new);
        }
        return valueChecker;
    }
}

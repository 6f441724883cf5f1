/*
 * Builds dispatch batches in the database and then hands them out one at a time, with the
 * accounts, tracks and events each one holds. buildBatches runs first: it may empty or clean up
 * the queue, then turns the session's xref selection into one SELECT, puts it into the
 * batch-building template and stores the returned counts in the session. nextBatch is then called
 * again and again: it locks and loads the next batch and, while every remaining batch is locked,
 * sleeps with a growing delay. Each SQL template is read once per class load into static strings
 * and filled by plain text substitution of '?' marks.
 */
package escort.wf.disp.db;

import escort.server.properties.ConfigProvider;
import escort.server.util.FileUtil;
import escort.server.util.TimeSpan;
import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.DispSession;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.DispBatchBuilder;
import escort.wf.disp.driver.models.disp.DispBatch;
import escort.wf.disp.driver.models.xref.Xref;
import escort.wf.disp.driver.models.xref.XrefEvent;
import escort.wf.disp.driver.models.xref.XrefTrack;
import escort.wf.disp.util.StopWatch;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.StatementCallback;

/**
 * Package-private helper; every query goes through the one JdbcTemplate passed to the constructor.
 */
final class DispDaoBatchLoader {

    private final static Logger LOGGER = LoggerFactory.getLogger(DispDaoBatchLoader.class);
    private static String GET_BATCH;
    private static String BUILD_BATCHES_SQL_TEMPLATE;
    private static String MAINT_CLEANUP_SQL;
    private static String BUILD_UNBATCHED_SQL;
    private static String EMPTY_QUEUE_SQL;

    private final int accountMaxBatchSize;
    private final int lockedBatchMinSleepMs;
    private final int lockedBatchMaxSleepMs;
    private final int lockedBatchMaxAttempts;

    private final JdbcTemplate jdbcTemplate;
    /**
     * Case-insensitive and DOTALL, allowing leading whitespace; \b keeps a word like DISTINCTX
     * from matching. Used to tell whether a single SELECT already removes duplicates.
     */
    private static final Pattern selectDistinctPat = Pattern.compile("(?is)^\\s*+SELECT\\s++DISTINCT\\b");
    /**
     * Comma-separated list of active client variable names, built on first use by getCvvFieldList
     * and then kept for the life of this instance.
     */
    private String accountFieldList;

    static {
        // The templates are needed before any instance exists; readSqlResources can also be called
        // again to reload them.
        readSqlResources();
    }

    DispDaoBatchLoader(JdbcTemplate jdbcTemplate, ConfigProvider configProvider) {
        this.jdbcTemplate = jdbcTemplate;
        Properties config = configProvider.getConfig();

        // Integer.parseInt throws NumberFormatException on a non-numeric value; the defaults apply
        // only when the property is absent.
        accountMaxBatchSize = Integer.parseInt(config.getProperty("disp.accountMaxBatchSize", "1000"));
        // The sleep bounds are read as time spans through TimeSpan and narrowed to int
        // milliseconds; nap() grows the delay from the minimum toward the maximum.
        lockedBatchMinSleepMs = (int)TimeSpan.asMillis(config.getProperty("disp.lockedBatchMinSleep"), 100L);
        lockedBatchMaxSleepMs = (int)TimeSpan.asMillis(config.getProperty("disp.lockedBatchMaxSleep"), 1000L);
        lockedBatchMaxAttempts = Integer.parseInt(config.getProperty("disp.lockedBatchMaxAttempts", "65"));
    }

    static void readSqlResources() {
        GET_BATCH = FileUtil.loadResource(DispDaoBatchLoader.class, "lock-load-batch.sql");
        BUILD_BATCHES_SQL_TEMPLATE = FileUtil.loadResource(DispDaoBatchLoader.class, "build-batches-template.sql");
        MAINT_CLEANUP_SQL = FileUtil.loadResource(DispDaoBatchLoader.class, "maint-cleanup.sql");
        BUILD_UNBATCHED_SQL = FileUtil.loadResource(DispDaoBatchLoader.class, "build-unbatched-template.sql");
        EMPTY_QUEUE_SQL = FileUtil.loadResource(DispDaoBatchLoader.class, "empty-queue.sql");
    }

    /**
     * On an empty selection this throws UnsupportedOperationException. Truncate and maintenance
     * cleanup run first, independently of each other, before any batch is built. Only the first
     * matching branch among account filter, unbatched and batched is taken; if none matches, the
     * session is returned unchanged.
     */
    DispSession buildBatches(DispSession session) {
        LOGGER.debug("Building batches: {}", session.getXrefIdSet());

        if (session.getXrefIdSet().isEmpty()) {
            throw new UnsupportedOperationException("Unknown or unsupported operation");
        }

        if (session.getXrefIdSet().isTruncate()) {
            jdbcTemplate.execute(EMPTY_QUEUE_SQL);
        }
        if (session.getXrefIdSet().isMaintenance()) {
            jdbcTemplate.execute(MAINT_CLEANUP_SQL);
        }
        if (session.getXrefIdSet().hasAccountFilter()) {
            List<String> xrefSelectList = new ArrayList<>();
            if (session.getXrefIdSet().isAll()) {
                // "All" ignores every other selector, so explicit ids, custom SQL and the errored
                // flag are not added.
                xrefSelectList.add("SELECT xref_id AS id FROM wf.client_var_alias_view");
            } else {
                if (session.getXrefIdSet().hasXrefIds()) {
                    xrefSelectList.add(createSelectXrefsSql(session.getXrefIdSet().getXrefIds()));
                }
                if (session.getXrefIdSet().hasSql()) {
                    // A trailing semicolon is stripped because this text gets wrapped in a
                    // subquery or joined with UNION, where a terminator would be a syntax error.
                    xrefSelectList.add(session.getXrefIdSet().getSql().replaceFirst("\\;\\s*$", ""));
                }
                if (session.getXrefIdSet().isErrored()) {
                    xrefSelectList.add("SELECT xref_id FROM wf.disp_log WHERE type='E'");
                }
            }
            // Reached when the filter is set but none of ids, SQL or errored supplied a query.
            if (xrefSelectList.isEmpty()) {
                throw new DispException("Invalid input: {}", session.getXrefIdSet());
            }
            StringBuilder xrefInsertSql = new StringBuilder();
            if (xrefSelectList.size() == 1) {
                String singleSql = xrefSelectList.get(0);
                // A single query is wrapped as "SELECT DISTINCT * FROM (q) t" so that duplicate
                // ids are removed. It is left as it is when it already starts with SELECT
                // DISTINCT, or when it is the "all" view query.
                if (session.getXrefIdSet().isAll() || selectDistinctPat.matcher(singleSql).find()) {
                    xrefInsertSql.append(singleSql);
                } else {
                    xrefInsertSql.append("SELECT DISTINCT * FROM (")
                            .append(singleSql).append(") t");
                }
            } else {
                // With two or more queries no wrapper is needed, since UNION itself removes
                // duplicates. For example, ids 3 and 7 plus the errored flag give "SELECT xref_id
                // FROM unnest(ARRAY[3,7]) t(xref_id)\nUNION\nSELECT xref_id FROM wf.disp_log WHERE
                // type='E'".
                for (int sqlIndex = 0; sqlIndex < xrefSelectList.size(); ++sqlIndex) {
                    if (sqlIndex > 0) {
                        xrefInsertSql.append("\nUNION\n");
                    }
                    String selectSql = xrefSelectList.get(sqlIndex);
                    xrefInsertSql.append(selectSql);
                }
            }
            // The template's '?' marks take, in order, the xref SELECT and then the maximum batch
            // size.
            String createBatchesSql = prepareSql(BUILD_BATCHES_SQL_TEMPLATE, xrefInsertSql.toString(), accountMaxBatchSize);
            return generateBatches(createBatchesSql, session);
        } else if (session.getXrefIdSet().isUnbatched()) {
            String createBatchesSql = prepareSql(BUILD_UNBATCHED_SQL, accountMaxBatchSize);
            return generateBatches(createBatchesSql, session);
        } else if (session.getXrefIdSet().isBatched()) {
            // Batches already exist, so the session is set up with no counts and nothing is built.
            session.initSession(null, null, null);
        }
        return session;
    }

    /**
     * The session id and the active variable column list are put into the lock-and-load template
     * once, before the retry loop. A batch with rows is returned at once, and so is an empty batch
     * that reports nothing remaining. Otherwise the loop sleeps and tries again. With the default
     * 65, that is up to 66 queries and 65 naps; the loop throws when attemptsLeft reaches 0.
     */
    DispBatch nextBatch(DispContext dispContext) {
        DispSession session = dispContext.getSession();
        Integer sessionId = session.getSessionId();
        String getBatchSql = prepareSql(GET_BATCH, sessionId, getCvvFieldList());
        DispBatch batch = null;
        for (int attemptsLeft = lockedBatchMaxAttempts, napTimeMs = lockedBatchMinSleepMs;; attemptsLeft--) {
            batch = getAvailableBatch(getBatchSql, dispContext);
            if (batch.getSize() > 0) {
                return batch;
            }
            if (batch.getRemained() == 0) {
                return batch;   // end of batches reached
            }
            // guess all good batches are currently locked, so wait for the completion of the next good one
            LOGGER.debug("All GOOD batches are locked, taking a nap");
            // nap() sleeps for the current delay and returns the next one. With the defaults of
            // 100 and 1000 ms the delays run 100, 200, ..., 1000, then stay at 1000. That is about
            // 60.5 s of sleeping before the exception.
            if (!(attemptsLeft > 0 && (napTimeMs = nap(napTimeMs)) > 0)) {
                throw new DispException("Failed to lock a batch in the reasonable timeframe. DispositionerImpl failed.");
            }
        }
    }

    /**
     * On interrupt the thread's interrupt flag is set again before the DispException is thrown, so
     * callers higher up can still see the interruption.
     */
    private int nap(int napTimeMs) {
        try {
            LOGGER.trace("Batch is locked, sleeping {} ms", napTimeMs);
            Thread.sleep(napTimeMs);
        } catch (InterruptedException e) {
            LOGGER.error("Waiting for an unlocked batch was interrupted: {}", e.getMessage());
            Thread.currentThread().interrupt();
            throw new DispException("Failed to lock a batch. DispositionerImpl failed.");
        }
        // Linear backoff: each call adds the minimum once, capped at the maximum.
        return Math.min(napTimeMs + lockedBatchMinSleepMs, lockedBatchMaxSleepMs);
    }

    /**
     * Runs the whole multi-result script on one Statement so that populateBatch can keep reading
     * its later result sets. The first result set's first row gives the batch id and two counts
     * for the DispBatch.
     */
    private DispBatch getAvailableBatch(String getBatchSql, DispContext dispContext) {
        return jdbcTemplate.execute((StatementCallback<DispBatch>) (Statement stmt) -> {
            // Room for several rows per account, since tracks and events follow the account rows.
            stmt.setFetchSize(8 * accountMaxBatchSize);
            LOGGER.trace("Locking and loading the next batch ...");
            try {
                // The loop skips leading update counts until a result set is current or no results
                // are left.
                stmt.execute(getBatchSql);
                while (stmt.getUpdateCount() != -1 && !stmt.getMoreResults());
            } catch (SQLException e) {
                // SQLSTATE 55000 naming the batch id sequence is turned into a batch with id -1
                // and zero counts instead of an error. Every other SQLException is rethrown, and
                // JdbcTemplate translates it.
                if ("55000".equals(e.getSQLState()) && e.getMessage().indexOf("\"disp_batch_id_seq\"") > -1) {
                    return new DispBatch(-1, dispContext.getSession(), 0, 0);
                } else {
                    throw e;
                }
            }

            LOGGER.trace("Batch data has been received from the server");
            DispBatch batch = null;
            try (ResultSet rs = stmt.getResultSet()) {
                if (rs.next()) {
                    batch = new DispBatch(rs.getInt(1), dispContext.getSession(), rs.getInt(2), rs.getInt(3));
                    LOGGER.trace("Batch info has been retrieved: {}", batch);
                }
            } catch (SQLException e) {
                LOGGER.error("Couldn't retrieve batch info: {}", DispException.wrapException(e));
            }
            // No info row, or a failure reading it, gives an id -1 placeholder whose disp log
            // carries an error message for the caller.
            if (batch == null) {
                batch = new DispBatch(-1, dispContext.getSession(), 0, 0);
                batch.getDispLog().error("Failed to load batch. See server logs.");
            }
            // The batch is registered on the context before being filled, because the builder is
            // obtained from the batch with this context.
            dispContext.setCurrentBatch(batch);
            if (batch.getSize() > 0) {
                populateBatch(batch.getBatchBuilder(dispContext), batch, stmt);
            }
            return batch;
        });
    }

    /**
     * The build script's update counts are skipped and its first result row must hold three
     * integers, which go to session.initSession. Without a result set or a row it throws
     * DispException. Any later results are drained so that the statement is fully consumed before
     * it closes.
     */
    private DispSession generateBatches(String createBatchesSql, DispSession session) {
        StopWatch stopWatch = new StopWatch();
        jdbcTemplate.execute(
                (StatementCallback<Void>) stmt -> {
                    stmt.execute(createBatchesSql);
                    while (stmt.getUpdateCount() != -1) {
                        stmt.getMoreResults();
                    }
                    try (ResultSet resultSet = stmt.getResultSet()) {
                        if (resultSet == null) {
                            throw new DispException("Can't generate batch, rs=null");
                        }
                        if (!resultSet.next()) {
                            throw new DispException("Can't generate batch");
                        }
                        session.initSession(
                                JdbcValueConverter.convertToInteger(resultSet.getObject(1)),
                                JdbcValueConverter.convertToInteger(resultSet.getObject(2)),
                                JdbcValueConverter.convertToInteger(resultSet.getObject(3))
                        );
                    }
                    while (stmt.getMoreResults() || (stmt.getUpdateCount() != -1)); // just in case
                    return null;
                }
        );

        LOGGER.debug("Batches built, {}, duration={}ms", session, stopWatch);
        return session;
    }

    /**
     * Expects three more result sets after the batch info, in this order: accounts, tracks,
     * events. Each loop of the form "while (!getMoreResults() && getUpdateCount() != -1)" moves
     * past update counts to the next result set.
     */
    private void populateBatch(DispBatchBuilder batchBuilder, DispBatch batch, Statement stmt) throws SQLException {
        while (!stmt.getMoreResults() && stmt.getUpdateCount() != -1); // move to accounts
        try (ResultSet resultSet = stmt.getResultSet()) {
            int fieldCount = resultSet.getMetaData().getColumnCount();
            while (resultSet.next()) {
                Xref xref = new Xref(resultSet.getInt(1));
                // Column 1 is the xref id, so the array holds the rest. With 5 columns, the values
                // of columns 2 to 5 go to indexes 0 to 3, in the same order as the variable names
                // from getCvvFieldList.
                Object clientVarValues[] = new Object[fieldCount-1];
                for (int fieldIndex=2; fieldIndex <= fieldCount; ++fieldIndex) {
                    Object value = resultSet.getObject(fieldIndex);
                    if (value != null) {
                        Class<? extends Object> valueClass = value.getClass();
                        if (valueClass == String.class) {
                            // Empty strings become null, so that blank and missing values look the
                            // same to the callers.
                            if (value.toString().isEmpty()) {
                                value = null;
                            }
                        } else if (valueClass == Timestamp.class) {
                            // JDBC Timestamps become plain java.util.Date holding the same
                            // millisecond instant.
                            value = new Date(((Timestamp)value).getTime());
                        }
                    }
                    clientVarValues[fieldIndex-2] = value;
                }
                xref.setAccountVariables(clientVarValues);
                batchBuilder.addXref(xref);
            }
        }
        while (!stmt.getMoreResults() && stmt.getUpdateCount() != -1); // move to tracks
        try (ResultSet resultSet = stmt.getResultSet()) {
            while (resultSet.next()) {
                XrefTrack xrefTrack = new XrefTrack(resultSet.getInt(2), resultSet.getInt(3));
                xrefTrack.setId(resultSet.getInt(1));
                xrefTrack.setEventCode(resultSet.getString(4));
                xrefTrack.setEventDate(resultSet.getTimestamp(5));
                xrefTrack.setEventQual(resultSet.getString(6));
                xrefTrack.setEventWait(JdbcValueConverter.convertToShort(resultSet.getObject(7)));
                xrefTrack.setDispType(JdbcValueConverter.convertToShort(resultSet.getObject(8)));
                xrefTrack.setDispCode(resultSet.getString(9));
                xrefTrack.setDispGroup(resultSet.getString(10));
                xrefTrack.setDispQual(resultSet.getString(11));
                xrefTrack.setDispMessage(resultSet.getString(12));
                xrefTrack.setDispOrder(resultSet.getString(13));
                xrefTrack.setUserLogin(resultSet.getString(14));
                // Rows that come from the database are marked persisted, so they are not inserted
                // again when saved.
                xrefTrack.setPersisted(true);
                batchBuilder.addXrefTrack(xrefTrack);
            }
        }
        LOGGER.trace("Initialized xref tracks: {}", batch);

        while (!stmt.getMoreResults() && stmt.getUpdateCount() != -1); // move to track_logs
        // Events are numbered 1, 2, 3, ... in the order the rows arrive across the whole batch,
        // not per xref.
        int eventSeqNo = 0;
        try (ResultSet resultSet = stmt.getResultSet()) {
            while (resultSet.next()) {
                XrefEvent xrefEvent = new XrefEvent(resultSet.getInt(2));
                xrefEvent.setId(resultSet.getInt(1));
                xrefEvent.setEventCode(resultSet.getString(3));
                xrefEvent.setEventDate(resultSet.getTimestamp(4));
                xrefEvent.setEventQual(resultSet.getString(5));
                xrefEvent.setEventWait(JdbcValueConverter.convertToShort(resultSet.getObject(6)));
                xrefEvent.setLaunchingTrackCode(JdbcValueConverter.convertToInteger(resultSet.getObject(7)));
                xrefEvent.setUserLogin(resultSet.getString(8));
                xrefEvent.setSource(resultSet.getString(9));
                xrefEvent.setPersisted(true);
                ++eventSeqNo;
                xrefEvent.setSeqNo(eventSeqNo);
                batchBuilder.addXrefEvent(xrefEvent);
            }
        }
        while (stmt.getMoreResults() || stmt.getUpdateCount() != -1); // just in case

        LOGGER.trace("Initialized xref events: {}", batch);
    }

    /**
     * The names are sorted and joined with commas, for example "a,b,c". The query runs only while
     * the cache is null, so variables activated later are not seen by this instance. 13 characters
     * per name is only a starting capacity for the builder.
     */
    private String getCvvFieldList() {
        if (accountFieldList == null) {
            List<String> cliVarValFields = jdbcTemplate.query(
                    "SELECT wf_client_var_name FROM cfg.wf_var_table_meta WHERE active ORDER BY wf_client_var_name;",
                    (ResultSet rs, int rowNum) -> rs.getString(1)
            );
            StringBuilder sqlBuilder = new StringBuilder(cliVarValFields.size() * 13);
            for (String fieldName : cliVarValFields) {
                if (sqlBuilder.length() > 0) {
                    sqlBuilder.append(',');
                }
                sqlBuilder.append(fieldName);
            }
            accountFieldList = sqlBuilder.toString();
        }
        return accountFieldList;
    }

    /**
     * Each id becomes a numeric literal. Only ints reach the SQL text, so no quoting is needed.
     */
    private String createSelectXrefsSql(int... xrefIds) {
        StringJoiner joiner = new StringJoiner(",");
        for (int xrefId : xrefIds) {
            joiner.add(Integer.toString(xrefId));
        }
        return "SELECT xref_id FROM unnest(ARRAY[" + joiner.toString() + "]) t(xref_id)";
    }

    /**
     * Replaces each '?' in turn with the next argument's string form: "x=? y=?" with (5, "a")
     * gives "x=5 y=a". The template must not hold more '?' than there are args, including any
     * literal '?'. Extra args are ignored.
     */
    private String prepareSql(String sql, Object... args) {
        final char placeHolder = '?';
        StringBuilder result = new StringBuilder(sql.length() + args.length * 7);
        int pos = 0;
        for (int argIndex=0, newPos; (newPos = sql.indexOf(placeHolder, pos)) > -1; pos = newPos + 1) {
            result.append(sql, pos, newPos);
            result.append(args[argIndex++]);
        }
        result.append(sql, pos, sql.length());
        return result.toString();
    }
}

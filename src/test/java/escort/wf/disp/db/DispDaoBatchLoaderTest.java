/*
 * Drives DispDaoImpl directly. buildBatches turns an account filter into queued rows grouped into
 * batches; nextBatch then hands those batches out in order, with their account variables, while
 * holding a row lock. Config appended to the test file sets batches of two and a short,
 * two-attempt lock wait, so the locked case fails within tens of milliseconds. All steps share one
 * database, so each depends on the queue the step before left behind.
 */
package escort.wf.disp.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import escort.TestDatabase;
import escort.server.properties.PropertyLoader;
import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.DispSession;
import escort.wf.disp.driver.XrefIdSet;
import escort.wf.disp.driver.context.ClientContext;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.disp.DispBatch;
import escort.wf.disp.exparser.EscortExpressionParserFactory;

class DispDaoBatchLoaderTest {

    /**
     * Fills a new XrefIdSet through the callback and builds batches for a session requested by
     * #test.
     */
    private static DispSession build(DispDaoImpl dao, Consumer<XrefIdSet> filter) {
        XrefIdSet set = new XrefIdSet();
        filter.accept(set);
        return dao.buildBatches(new DispSession(set, "#test", false));
    }

    /**
     * Queued ids ordered by batch, then id. string_agg gives null on an empty queue, which the
     * final empty-queue check relies on.
     */
    private static String queue(TestDatabase db) {
        return db.jdbc.queryForObject("SELECT string_agg(xref_id::text, ',' ORDER BY batch_id, xref_id) FROM wf.disp_queue", String.class);
    }

    @Test
    void filtersAreBatchedBySizeAndTheBatchesTakenInOrderUnderLock() throws Exception {
        try (TestDatabase db = TestDatabase.create()) {
            // Batch size 2, 10 to 20 ms between lock attempts, at most 2 attempts.
            Files.write(db.configFile.toPath(), ("disp.accountMaxBatchSize=2\ndisp.lockedBatchMinSleep=10ms\n"
                    + "disp.lockedBatchMaxSleep=20ms\ndisp.lockedBatchMaxAttempts=2\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            PropertyLoader config = new PropertyLoader(new String[] {db.configFile.getAbsolutePath()});
            DispDaoImpl dao = new DispDaoImpl(db.jdbc.getDataSource(), config);
            // Account 99 has a track but no account data, as the missing xrefs show later.
            db.jdbc.update("INSERT INTO wf.xref_track (xreference_id, track, event_code, event_date) VALUES (99, 1, 'BILL', now())");

            // ids and a select are joined, the select without its ';'
            DispSession session = build(dao, set -> {
                // The duplicate 3 counts once: 99, 3, 1 and the select's 5 make four accounts,
                // split into two batches of two.
                set.setXrefIds(new int[] {99, 3, 1, 3});
                set.setSql("select 5 ;");
            });
            assertEquals(Arrays.asList(2, 4), Arrays.asList(session.getBatchCount(), session.getAccountCount()));
            // Sorted, the queue 1,3,5,99 means batches {1,3} and {5,99}.
            assertEquals("1,3,5,99", queue(db));

            // The DEMO client context gets the parser, the same config and this dao, and is loaded
            // before a DispContext is built on it.
            ClientContext clientContext = new ClientContext("DEMO");
            clientContext.setExpressionParser(new EscortExpressionParserFactory().getParser());
            clientContext.setConfigProvider(config);
            clientContext.setDispDaoProvider(clientCode -> dao);
            clientContext.load();
            DispContext dispContext = new DispContext(clientContext, session);

            DispBatch batch = dao.nextBatch(dispContext);
            // The first batch has accounts 1 and 3 in id order. getRemained goes 2, 1, 0 as
            // batches are taken.
            assertEquals(Arrays.asList(2, 2, 1, 3), Arrays.asList(batch.getSize(), batch.getRemained(),
                    batch.getXrefList().get(0).getXrefId(), batch.getXrefList().get(1).getXrefId()));
            // Account 1's variables 0 and 1 come back as 3000.00 and NY, loaded with the batch.
            assertEquals(new BigDecimal("3000.00"), batch.getXrefList().get(0).getAccountVariable(0));
            assertEquals("NY", batch.getXrefList().get(0).getAccountVariable(1));

            // the last batch is held by another run: wait, then give up
            try (Connection other = db.jdbc.getDataSource().getConnection()) {
                other.setAutoCommit(false);
                // The other connection keeps its transaction open holding FOR UPDATE on every
                // batch row. After two attempts nextBatch gives up, and closing the connection
                // ends the transaction.
                other.createStatement().executeQuery("SELECT id FROM wf.disp_batch FOR UPDATE").close();
                assertThrows(DispException.class, () -> dao.nextBatch(dispContext));
            }
            batch = dao.nextBatch(dispContext);
            // The unlocked batch is still there: size 2, but only account 5 loaded.
            assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(batch.getSize(), batch.getRemained(), batch.getXrefList().size()));
            // 99 is reported missing instead of silently dropped.
            assertEquals(Collections.singleton(99), batch.getMissingXrefs());
            batch = dao.nextBatch(dispContext);
            // With no batch left, size and remained are 0 and the queue is empty.
            assertEquals(Arrays.asList(0, 0), Arrays.asList(batch.getSize(), batch.getRemained()));
            assertEquals(null, queue(db));

            // all accounts win over the other filters, after the queue is emptied
            db.jdbc.update("INSERT INTO wf.disp_queue (xref_id) VALUES (7)");
            session = build(dao, set -> {
                set.setTruncate();
                set.setAll();
                set.setXrefIds(new int[] {99});
            });
            // All six accounts win over id 99 and fill three batches of two.
            assertEquals(Arrays.asList(3, 6), Arrays.asList(session.getBatchCount(), session.getAccountCount()));
            assertEquals("1,2,3,4,5,6", queue(db));

            // batches of any session
            session = build(dao, XrefIdSet::setBatched);
            assertArrayEquals(new Integer[] {null, null, null},
                    new Integer[] {session.getSessionId(), session.getBatchCount(), session.getAccountCount()});
            DispContext anySession = new DispContext(clientContext, session);
            // nextBatch takes whatever batches are queued, here the three just built, so remained
            // reads 3, then 2.
            assertEquals(Arrays.asList(3, 2), Arrays.asList(dao.nextBatch(anySession).getRemained(), dao.nextBatch(anySession).getRemained()));
        }
    }
}

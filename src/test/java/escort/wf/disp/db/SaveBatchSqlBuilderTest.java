/*
 * Checks XrefEvent equality, then how SaveBatchSqlBuilder renders queued events and log messages
 * into one SQL text. That text is executed on a test database to confirm the stored values match
 * the inputs.
 */
package escort.wf.disp.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import escort.TestDatabase;
import escort.wf.disp.driver.models.disp.DispLog;
import escort.wf.disp.driver.models.xref.XrefEvent;

class SaveBatchSqlBuilderTest {

    private static XrefEvent event(int xrefId, Date date, String qual) {
        XrefEvent event = new XrefEvent(xrefId);
        event.setEventCode("BILL");
        event.setEventDate(date);
        event.setEventQual(qual);
        event.setUserLogin("#nemo");
        return event;
    }

    @Test
    void eventsOfTheSameCodeAndDateAreLoggedOnce() {
        Set<XrefEvent> logEvents = new HashSet<>();
        // The two events differ only in seqNo, and the set keeps one, so seqNo takes no part in
        // equality.
        for (int seqNo = 1; seqNo <= 2; seqNo++) {
            XrefEvent event = event(1, new Date(1500), null);
            event.setSeqNo(seqNo);
            logEvents.add(event);
        }
        assertEquals(1, logEvents.size());
    }

    @Test
    void valuesAreRenderedAsSqlThatStoresThem() throws Exception {
        // The builder's SQL resources are loaded before the builder is created.
        SaveBatchSqlBuilder.reloadSqlResources();
        SaveBatchSqlBuilder builder = new SaveBatchSqlBuilder();
        // Dates of 1500, -1500 and -877 ms cover positive, negative and negative fractional
        // seconds. The qualifiers cover a quote, null and empty.
        builder.addLogEventForInsert(event(1, new Date(1500), "it's"));
        builder.addLogEventForInsert(event(2, new Date(-1500), null));
        builder.addLogEventForInsert(event(3, new Date(-877), ""));
        DispLog log = new DispLog();
        // The {} placeholder is filled with x, giving "Failed x" for account 4 with type E.
        log.errorXref(4, "Failed {}", "x");
        builder.addLogMessageForInsert(log.getMessages().get(0));
        StringBuilder sql = new StringBuilder();
        builder.dumpSqlInto(sql);

        String text = sql.toString();
        // Seconds go out with nine decimals, the quote is doubled, null stays null, and the source
        // is E6S.
        assertTrue(text.contains("(1,'BILL',to_timestamp(1.500000000),'it''s',null,false,'E6S','#nemo',null,null,null)"), text);
        assertTrue(text.contains("to_timestamp(-1.500000000)"), text);
        // Only the inserts for what was added are written, so no track statement appears.
        assertTrue(text.startsWith("INSERT INTO wf.xref_event") && !text.contains("xref_track"), text);
        try (TestDatabase db = TestDatabase.create()) {
            db.jdbc.execute(text);
            // -877 ms is stored as 23:59:59.123 of the day before the epoch. format shows both a
            // null and an empty qualifier as nothing.
            assertEquals(Arrays.asList("1:1970-01-01 00:00:01.5:it's", "2:1969-12-31 23:59:58.5:", "3:1969-12-31 23:59:59.123:"),
                    db.jdbc.queryForList("SELECT format('%s:%s:%s', xreference_id, event_date AT TIME ZONE 'UTC', event_qual)"
                            + " FROM wf.xref_event WHERE source = 'E6S' ORDER BY xreference_id", String.class));
            assertEquals("4:E:Failed x", db.jdbc.queryForObject("SELECT format('%s:%s:%s', xref_id, type, message) FROM wf.disp_log", String.class));
        }
    }
}

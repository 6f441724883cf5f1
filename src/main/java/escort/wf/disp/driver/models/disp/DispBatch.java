/*
 * Holds one batch of xrefs within a DispSession, together with the batch's error log and counters.
 * A DispBatchBuilderImpl fills it through addXref and reports the ids of tracks or events that
 * match no loaded xref as missing. process then runs each xref against the DispContext. Any
 * exception becomes an xref error in the DispLog, so the remaining xrefs still run. After
 * persistence the flag is set, and clearAccountList can drop the xref list while the batch stays
 * in use for reporting.
 */
package escort.wf.disp.driver.models.disp;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.DispSession;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.DispBatchBuilder;
import escort.wf.disp.driver.models.xref.Xref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DispBatch {

    /**
     * Batches with more than this many xrefs count as big: isBigBatch(101) is true, while
     * isBigBatch(100) is false.
     */
    private final static int SMALL_BATCH_MAX_SIZE = 100;

    private static final Logger LOGGER = LoggerFactory.getLogger(DispBatch.class);

    private final Integer id;
    private final DispSession session;
    private final int size;
    private final int remained;
    /**
     * Not final because clearAccountList swaps in an immutable empty list; calling addXref after
     * that throws UnsupportedOperationException.
     */
    private List<Xref> xrefList;
    /**
     * A set, so a repeated missing id logs its error only once.
     */
    private final Set<Integer> missingXrefs = new HashSet<>();

    private int updatedCount;
    /**
     * Starts at 0 and only decreases; see nextEventSeqNo.
     */
    private int eventSeqNo;

    private final DispLog dispLog = new DispLog();

    private boolean persisted;

    public DispBatch(int id, DispSession session, int size, int remained) {
        this.id = id;
        this.session = session;
        this.remained = remained;
        this.size = size;
        // The size is only the initial capacity; the list can grow past it.
        this.xrefList = new ArrayList<>(size);
    }

    public int getId() {
        return id;
    }

    public DispSession getSession() {
        return session;
    }

    public int getSize() {
        return size;
    }

    public List<Xref> getXrefList() {
        return xrefList;
    }

    public void addXref(Xref xref) {
        xrefList.add(xref);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DispBatch[id=").append(id).append(":").append(session.getSessionId()).append(",size=").append(size);
        if (updatedCount > 0)
            builder.append(",updated=").append(updatedCount);
        // Progress appears only once the batch is persisted: the session's processed batch count,
        // followed by the total when the session knows it.
        if (persisted) {
            builder.append(",#").append(session.getDispStats().getProcessedBatchesCount());
            if (session.getBatchCount() != null)
                builder.append("/").append(session.getBatchCount());
        }
        if (hasErrors())
            builder.append(",ERRORS:").append(dispLog.errorCount());
        builder.append("]");
        return builder.toString();
    }

    public boolean hasErrors() {
        return dispLog.hasErrors();
    }

    public DispLog getDispLog() {
        return dispLog;
    }

    public boolean isPersisted() {
        return persisted;
    }

    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }

    public boolean isEmpty() {
        return xrefList.isEmpty();
    }

    /**
     *
     * Clear list, allow GC to compress dispBatch (still holds onto many things)
     */
    public void clearAccountList() {
        xrefList = Collections.emptyList();
    }

    /**
     * @return Approximate number of batches remained, current batch is among them
     */
    public int getRemained() {
        return remained;
    }

    public void process(DispContext dispContext) {
        for (Xref xref : xrefList) {
            // Set first because code run by the xref, such as DispTrack posting events, reads the
            // current xref from the context.
            dispContext.setCurrentXref(xref);
            try {
                xref.process(dispContext);
            } catch (Exception e) {
                Object xrefDispStackTrace = xref.getExecutionStackDump(dispContext).toString();
                dispLog.errorXref(xref.getXrefId(), "{}: Failed dispositioning account:\n{}\n{}", dispContext, xrefDispStackTrace, DispException.wrapException(e));
            }
            // Counted and cleaned up whether or not the xref failed.
            dispContext.reportProcessedXref();
            xref.cleanup();
        }
    }

    void addMissingXref(Integer xrefId) {
        if (getMissingXrefs().add(xrefId)) {
            dispLog.errorXref(xrefId, "Missing xrefId");
        }
    }

    public void reportUpdatedXref(Xref xref) {
        updatedCount++;
    }

    public int getUpdatedCount() {
        return updatedCount;
    }

    public int nextEventSeqNo() {
        // Pre-decrement, so successive calls yield -1, -2, -3 and so on.
        return --eventSeqNo;
    }

    public static boolean isBigBatch(int batchSize) {
        return batchSize > SMALL_BATCH_MAX_SIZE;
    }

    public DispBatchBuilder getBatchBuilder(DispContext dispContext) {
        return new DispBatchBuilderImpl(dispContext, this);
    }

    public int getMissingXrefCount() {
        return getMissingXrefs().size();
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<Integer> getMissingXrefs() {
        return missingXrefs;
    }

}

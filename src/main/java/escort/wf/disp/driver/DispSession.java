/*
 * Holds the state of one run: its start time, random UUID, xref id set, requester and log flag,
 * plus the counts that initSession fills in later. Each session owns one DispResult and one
 * DispStats, and its report methods delegate to DispStats. toString gives a one-line summary with
 * duration, throughput and the basic stats, with any warnings on the next line.
 * getSessionStartInfo returns an object that reads the session fields each time it is printed.
 */
package escort.wf.disp.driver;

import escort.wf.disp.driver.models.disp.DispBatch;
import escort.wf.disp.driver.models.xref.Xref;

import java.util.UUID;

public final class DispSession {
    private final long started = System.currentTimeMillis();
    private final UUID sessionUuid = UUID.randomUUID();
    private final XrefIdSet xrefIdSet;
    private final String requester;
    private final boolean returnDispLog;
    private boolean initialized;
    private Integer sessionId;
    private Integer batchCount;
    private Integer accountCount;
    private final DispResult dispResult = new DispResult();
    private final DispStats dispStats = new DispStats();

    public DispSession(XrefIdSet xrefIdSet, String requester, boolean returnDispLog) {
        this.xrefIdSet = xrefIdSet;
        this.requester = requester;
        this.returnDispLog = returnDispLog;
    }

    public Integer getSessionId() {
        return sessionId;
    }

    public Integer getBatchCount() {
        return batchCount;
    }

    public Integer getAccountCount() {
        return accountCount;
    }

    public long duration() {
        return System.currentTimeMillis() - started;
    }

    /**
     * True only after initSession has run and the xref id set reports non-empty.
     */
    public boolean isInitialized() {
        return initialized && !xrefIdSet.isEmpty();
    }

    public void reportProcessedBatch(DispBatch batch) {
        this.getDispStats().reportProcessedBatch(batch);
    }

    public void initSession(Integer sessionId, Integer batchCount, Integer accountCount) {
        this.sessionId = sessionId;
        this.batchCount = batchCount;
        this.accountCount = accountCount;
        this.initialized = true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DispSession [sessionId=").append(this.sessionId);
        int duration = (int)duration();
        int processedAccounts = getDispStats().getProcessedAccountsCount();
        // Duration is shown once any account has been processed or once the run exceeds one
        // second.
        if (processedAccounts > 0 || duration > 1000) {
            builder.append(",").append(duration).append(" ms");
        }
        if (duration > 0 && processedAccounts > 0) {
            // For example, 500 accounts in 2000 ms give 500*1000/2000 = 250 accts/sec.
            int accountsPerSec = (processedAccounts * 1000) / duration;
            builder.append(",").append(accountsPerSec).append(" accts/sec");
        }
        getDispStats().addBasicStats(builder);
        builder.append("]");
        if (dispStats.hasWarnings()) {
            builder.append("\n").append(dispStats.getWarnings());
        }
        return builder.toString();
    }

    public DispStats getDispStats() {
        return dispStats;
    }

    public Object getSessionStartInfo() {
        return new SessionStartInfo();
    }

    public UUID getSessionUuid() {
        return sessionUuid;
    }

    public String getRequester() {
        return requester;
    }

    public XrefIdSet getXrefIdSet() {
        return xrefIdSet;
    }

    /**
     * This inner class reads the outer session's fields inside toString, so the text reflects the
     * values at print time.
     */
    class SessionStartInfo {
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("DispSession [sessionId=").append(DispSession.this.getSessionId());
            if (getBatchCount() != null) {
                builder.append(",batches=").append(getBatchCount());
            }
            if (getAccountCount() != null) {
                builder.append(",accounts=").append(getAccountCount());
            }
            builder.append("]");
            return builder.toString();
        }
    }

    public long getStarted() {
        return started;
    }

    public DispResult getDispResult() {
        return dispResult;
    }

    public void reportProcessedXref(Xref xref) {
        this.dispStats.reportProcessedXref(xref);
    }

    public boolean isReturnDispLog() {
        return returnDispLog;
    }

    /**
     * Large means 16,000 or more accounts. A null count, before initSession, is never large.
     */
    public boolean isLarge() {
        return accountCount != null && accountCount >= 16_000;
    }
}

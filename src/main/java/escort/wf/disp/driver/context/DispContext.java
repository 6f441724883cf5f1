/*
 * Holds the state of one disposition run for a DispSession: the client context with its DAO and
 * parser, and the current batch, xref and track. Clearing the batch clears the xref, and clearing
 * the xref clears the track. reportProcessedXref also ends the current xref that way. Variable,
 * log and stack accessors delegate to the current xref, track or batch, so that level must be set
 * when they are called. Global workflow variables are read from the DAO on first use and kept for
 * the context's lifetime.
 */
package escort.wf.disp.driver.context;

import cgi.exparser.ExpressionParser;

import escort.wf.disp.driver.DispSession;
import escort.wf.disp.driver.dao.DispDao;
import escort.wf.disp.driver.models.disp.DispBatch;
import escort.wf.disp.driver.models.disp.DispLog;
import escort.wf.disp.driver.models.xref.DispXrefTrack;
import escort.wf.disp.driver.models.xref.Xref;

import java.util.Date;
import java.util.Map;

//  Carries current disposition details (batch, xref, track)
public final class DispContext {
    //  Creation time of this context
    private final long startTimestamp = System.currentTimeMillis();

    private final DispSession session;

    private final ClientContext clientContext;
    private final DispDao dispDao;
    private final ExpressionParser<DispContext> expressionParser;

    private DispBatch currentBatch;
    private Xref currentXref;
    private DispXrefTrack currentXrefTrack;

    private Map<String, String> globalWorkflowVars;

    public DispContext(ClientContext clientContext, DispSession session) {
        this.clientContext = clientContext;
        this.session = session;
        // Asking the client context makes it build its DAO now if it has not done so yet.
        this.dispDao = clientContext.getDispDao();
        this.expressionParser = clientContext.getExpressionParser();
    }

    public ClientContext getClientContext() {
        return clientContext;
    }

    public DispDao getDispDao() {
        return dispDao;
    }

    public ExpressionParser<DispContext> getExpressionParser() {
        return expressionParser;
    }

    public DispBatch getCurrentBatch() {
        return currentBatch;
    }

    /**
     * Setting null also clears the xref and, through setCurrentXref, the track; a non-null batch
     * leaves them unchanged.
     */
    public void setCurrentBatch(DispBatch currentBatch) {
        this.currentBatch = currentBatch;

        if (currentBatch == null) {
            setCurrentXref(null);
        }
    }

    public Xref getCurrentXref() {
        return currentXref;
    }

    /**
     * Setting null clears the track too; a non-null xref keeps the current track.
     */
    public void setCurrentXref(Xref currentXref) {
        this.currentXref = currentXref;

        if (currentXref == null) {
            setCurrentTrack(null);
        }
    }

    public DispXrefTrack getCurrentTrack() {
        return currentXrefTrack;
    }

    public void setCurrentTrack(DispXrefTrack currentXrefTrack) {
        this.currentXrefTrack = currentXrefTrack;
    }

    @Override
    public String toString() {
        //  ClientCode:batch:xref:track

        StringBuilder result = new StringBuilder();

        // For example, client "ABC" with batch 12, xref 345 and track 7 gives "ABC:b12:x345:t7";
        // parts whose level is unset are left out.
        result.append(clientContext.getClientCode());
        if (currentBatch != null) {
            result.append(":").append("b").append(currentBatch.getId());
        }
        if (currentXref != null) {
            result.append(":").append("x").append(currentXref.getXrefId());
        }
        if (currentXrefTrack != null) {
            result.append(":").append("t").append(currentXrefTrack.getDispTrack().getTrackCode());
        }

        return result.toString();
    }

    public long duration() {
        return System.currentTimeMillis() - startTimestamp;
    }

    /**
     * Needs a current xref.
     */
    public void addToExecutionStack(Object stackEntry) {
        currentXref.addToExecutionStack(stackEntry);
    }

    public DispSession getSession() {
        return session;
    }

    /**
     * 30L keeps the arithmetic in long: 30 days is 2,592,000,000 ms, which is too large for an
     * int. The comparison is strict.
     */
    public boolean isEventRecent(Date eventDate) {
        //  Recent means within 30 days before this context was created
        return eventDate.getTime() > startTimestamp - 30L * 24 * 60 * 60 * 1000;
    }

    /**
     * Needs a current track; the index comes from the resolver's diagram variable names.
     */
    public Object getDiagramVariable(int varIndex) {
        return currentXrefTrack.getDiagramVariable(varIndex);
    }

    public void setDiagramVariable(int varIndex, Object value) {
        currentXrefTrack.setDiagramVariable(varIndex, value);
    }

    /**
     * Needs a current xref; the index comes from the resolver's account variable names.
     */
    public Object getAccountVariable(int varIndex) {
        Xref xref = getCurrentXref();
        return xref.getAccountVariable(varIndex);
    }

    public DispLog getDispLog() {
        return currentBatch.getDispLog();
    }

    public void reportProcessedXref() {
        //  Add current xref info to client disp result.

        session.reportProcessedXref(currentXref);

        // The stack dump is produced only when the session asks for the log, and it is taken
        // before the xref is cleared below.
        if (session.isReturnDispLog()) {
            Object xrefStackTrace = currentXref.getExecutionStackDump(this);
            session.getDispResult().setExecutionStack(xrefStackTrace.toString());
        }

        // Clears the xref and the track, so the next xref starts with no leftover track.
        setCurrentXref(null);
    }

    //  Global workflow vars

    public Object getGlobalWorkflowVar(String varName) {
        // Loaded once per context; values changed in storage later are not seen by this context.
        if (globalWorkflowVars == null) {
            globalWorkflowVars = dispDao.loadGlobalWorkflowVars();
        }

        return globalWorkflowVars.get(varName);
    }
}

/*
 * Holds one track's state for a single xref during disposition: a freshly built current track
 * beside the persisted track and its persisted events, plus the launcher that drives it. Callers
 * register persisted events, submit launchers through addTrackLauncher, then call processTrack.
 * That method runs ready launchers one at a time through their queue, then the track's normal
 * evaluation. The current event takes precedence over persisted ones, and isChanged compares
 * current against persisted state. setSourceTrack refuses any source-track link that would close a
 * loop.
 */
package escort.wf.disp.driver.models.xref;

import escort.wf.config.DefaultConfig;
import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.disp.DispEvent;
import escort.wf.disp.driver.models.disp.DispTrack;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DispXrefTrack {
    private final static Logger LOGGER = LoggerFactory.getLogger(DispXrefTrack.class);

    private final DispTrack dispTrack;
    private final XrefTrack currentTrack;
    /**
     * Null until a persisted track is loaded; while null, isChanged and hasDisposition look only
     * at the current track.
     */
    private XrefTrack persistedTrack;
    /**
     * Only set by registerPersistentDispositionEvent, from events matching the persisted track.
     */
    private XrefEvent persistedDispositionEvent;
    /**
     * Newest persisted event on this track; addTrackLauncher refuses a first launcher whose event
     * is older than this.
     */
    private XrefEvent persistedTrackEvent;
    private DispXrefTrack sourceTrack;
    /**
     * Set once processTrack has handled any launcher; from then on hasDisposition trusts only the
     * current track.
     */
    private boolean eventDispositioned;
    /**
     * Head of the launcher chain; newcomers wait in its single queued slot while it is processing.
     */
    private TrackLauncher trackLauncher;
    /**
     * Cached formula result; null means not evaluated since the last processTrack pass or
     * clearDisposition.
     */
    private Boolean trackExpressionResult;

    public DispXrefTrack(int xrefID, DispTrack dispTrack) {
        this.dispTrack = dispTrack;
        this.currentTrack = new XrefTrack(xrefID, dispTrack.getTrackCode());
    }

    public Integer getTrackCode() {
        return currentTrack.getTrackCode();
    }

    public int getXrefId() {
        return this.currentTrack.getXrefId();
    }

    public XrefTrack getPersistedTrack() {
        return persistedTrack;
    }

    public void setPersistedTrack(XrefTrack persistedTrack) {
        this.persistedTrack = persistedTrack;
    }

    /**
     * Returns true when the submitted launcher was installed or queued. With no launcher yet, it
     * is refused only if the persisted track event is newer than its event. Otherwise it first
     * inherits connector state. If it supersedes the existing launcher, it replaces it, or, when
     * that one is mid-launch, takes the queued slot if it also supersedes whatever sits there. A
     * launcher that does not supersede leaves the field unchanged, so the final comparison yields
     * false.
     */
    public boolean addTrackLauncher(TrackLauncher submittedLauncher) {
        TrackLauncher existingLauncher = trackLauncher;
        if (existingLauncher == null) {
            XrefEvent persistedEvent = persistedTrackEvent;
            if (persistedEvent != null) {
                XrefEvent submittedEvent = submittedLauncher.getLaunchingEvent();
                if (persistedEvent.newerThan(submittedEvent) > 0) {
                    return false;
                }
            }
            trackLauncher = submittedLauncher;
        } else {
            submittedLauncher.inheritFrom(existingLauncher);
            if (supersedes(submittedLauncher, existingLauncher)) {
                // Replacing a launcher whose rules are running would drop it, so the newcomer is
                // queued and processTrack takes it next.
                if (existingLauncher.processing()) {
                    TrackLauncher queuedLauncher = existingLauncher.getQueuedLauncher();
                    if (queuedLauncher == null || supersedes(submittedLauncher, queuedLauncher)) {
                        existingLauncher.queueLauncher(submittedLauncher);
                        return true;
                    }
                    return false;
                } else {
                    trackLauncher = submittedLauncher;
                }
            }
        }
        return trackLauncher != existingLauncher;
    }

    /**
     * A strictly older event never wins; a strictly newer one wins, except that a newer
     * track-expression event must differ in content or be persisted. On a tie the higher weight
     * wins, e.g. connector weight 3 against 0 gives 3 > 0 and true; equal weights fall back to a
     * content difference.
     */
    private boolean supersedes(TrackLauncher submittedLauncher, TrackLauncher previousLauncher) {
        XrefEvent submittedEvent = submittedLauncher.getLaunchingEvent();
        XrefEvent previousEvent = previousLauncher.getLaunchingEvent();
        int submittedEventIsNewer = submittedEvent.newerThan(previousEvent);
        if (submittedEventIsNewer < 0) {
            return false;
        }
        if (submittedEventIsNewer > 0) {
            if (submittedEvent.isTrackExpressionEvent()) {
                return submittedEvent.isContentChanged(previousEvent) || submittedEvent.isPersisted();
            }
            return true;
        }
        int submittedOutweighs = submittedLauncher.getWeight() - previousLauncher.getWeight();
        if (submittedOutweighs != 0) {
            return submittedOutweighs > 0;
        }
        return submittedEvent.isContentChanged(previousEvent);
    }

    /**
     * Without a persisted track, any non-empty current track is a change. Otherwise the tests run
     * in turn: disposition difference, no disposition event, content differing from the persisted
     * track, no persisted track event, a persisted or non-track-expression event dated after the
     * persisted track, and finally content differing from the persisted track event.
     */
    boolean isChanged() {
        if (getPersistedTrack() == null) {
            return !getCurrentTrack().isEmpty();
        }
        if (getCurrentTrack().isDispChanged(getPersistedTrack())) return true;
        XrefEvent lastEvent = getLastDispositionEvent();
        if (lastEvent == null) return true;
        if (lastEvent.isContentChanged(getPersistedTrack())) return true;
        if (persistedTrackEvent == null) return true;
        if ((lastEvent.isPersisted() || !lastEvent.isTrackExpressionEvent()) &&
                lastEvent.getEventDate().after(getPersistedTrack().getEventDate())) {
            return true;
        }
        return persistedTrackEvent.isContentChanged(lastEvent);
    }

    /**
     * The inner loop runs each ready launcher and follows its queued one; the last stays in the
     * field as processed, ending the loop. Evaluation is skipped while the launcher is still
     * processing, as when reached again from inside a launch. Status never returns to ready, so
     * the outer loop repeats only if the field was replaced with a fresh launcher.
     */
    void processTrack(DispContext dispContext) {
        do {
            // Each pass re-evaluates the formula against the state the launchers left.
            trackExpressionResult = null;
            //taking launchers one by one
            while (trackLauncher != null && trackLauncher.ready()) {
                dispContext.setCurrentTrack(this);
                if (dispTrack.canLaunchTrackEvents(dispContext, this, trackLauncher.getLaunchingEvent())) {
                    //alerting
                    dispContext.addToExecutionStack(trackLauncher.getDumpable());
                    trackLauncher.launch(dispContext, this);
                    dispContext.getCurrentXref().reportLaunchedEvent(this);
                } else {
                    // A blocked launcher's event still becomes the current event when it is
                    // persisted.
                    if (trackLauncher.getLaunchingEvent().isPersisted()) {
                        registerCurrentEvent(trackLauncher.getLaunchingEvent());
                    }
                }
                // Marked processed even when blocked, so the loop never retries it.
                eventDispositioned = true;
                trackLauncher.setProcessed();
                //cycling through the queued launchers
                TrackLauncher nextTrackLauncher = trackLauncher.getQueuedLauncher();
                if (nextTrackLauncher != null)
                    trackLauncher = nextTrackLauncher;
            }
            if (trackLauncher == null || trackLauncher.processed()) {
                evaluateTrack(dispContext);
            }
        } while (trackLauncher != null && trackLauncher.ready());
    }

    private void evaluateTrack(DispContext dispContext) {
        dispContext.setCurrentTrack(this);
        dispTrack.launchNormal(dispContext, this);
    }

    /**
     * Shared by both event kinds: the batch supplies the sequence number and this track is named
     * as the launching track.
     */
    private XrefEvent produceXrefEvent(DispEvent dispEvent, DispContext dispContext) {
        XrefEvent xrefEvent = new XrefEvent(getXrefId());
        xrefEvent.setSeqNo(dispContext.getCurrentBatch().nextEventSeqNo());
        xrefEvent.setEventCode(dispEvent.getEventCode());
        xrefEvent.setLaunchingTrackCode(this.getTrackCode());
        return xrefEvent;
    }

    /**
     * Stamped with the current time and the user ensureSystemUser returns for a null argument.
     */
    public XrefEvent produceTrackExpressionXrefEvent(DispEvent dispEvent, DispContext dispContext) {
        XrefEvent xrefEvent = produceXrefEvent(dispEvent, dispContext);
        xrefEvent.setSource(XrefEvent.EVENT_SOURCE_TRACK_EXPR);
        xrefEvent.setUserLogin(DefaultConfig.ensureSystemUser(null));
        xrefEvent.setEventDate(new Date());
        return xrefEvent;
    }

    /**
     * Needs a current connector launcher with a source track; the final date, event code and user
     * login all come from that launcher's event.
     */
    public XrefEvent produceTrackConnectorXrefEvent(DispEvent dispEvent, DispContext dispContext) {
        DispXrefTrack sourceTrack = this.trackLauncher.getSourceTrack();
        XrefEvent xrefEvent = produceXrefEvent(dispEvent, dispContext);
        xrefEvent.setSource(XrefEvent.EVENT_SOURCE_CONNECTOR);
        xrefEvent.setUserLogin(dispContext.getSession().getRequester());
        xrefEvent.setSourceTrackCode(sourceTrack.getTrackCode());
        XrefEvent sourceEvent = trackLauncher.getLaunchingEvent();
        xrefEvent.setEventDate(sourceEvent.getEventDate());
        xrefEvent.setSourceEventCode(sourceEvent.getEventCode());
        xrefEvent.setUserLogin(sourceEvent.getUserLogin());
        return xrefEvent;
    }

    public DispTrack getDispTrack() {
        return dispTrack;
    }

    TrackLauncher getTrackLauncher() {
        return trackLauncher;
    }

    //CACHE
    public Boolean getTrackExpressionResult(DispContext dispContext) {
        // Evaluated at most once until the cache is cleared; any result other than Boolean.TRUE,
        // null included, is stored as false. The dump is pushed before evaluation, so if the
        // formula throws, the stack shows it as not evaluated.
        if (trackExpressionResult == null) {
            //dump details
            final DumpableTrackExpressionEvaluationResult dumpableEvaluationResult = new DumpableTrackExpressionEvaluationResult();
            dispContext.addToExecutionStack(dumpableEvaluationResult);
            //evaluate formula
            Object evaluationResult = dispTrack.getTrackFormula().evaluate(dispContext);
            trackExpressionResult = Boolean.TRUE.equals(evaluationResult);
            dumpableEvaluationResult.setEvalResult(trackExpressionResult);
        } else {
            //alerting
            dispContext.addToExecutionStack(new Object() {
                final Boolean evaluatedResult = trackExpressionResult;

                @Override
                public String toString() {
                    return "TrackExpr:" + getTrackCode() + ", previosuly evaluated to '" + evaluatedResult + "'";
                }
            });
        }
        return trackExpressionResult;
    }

    /**
     * Valid only while the current launcher holds its array: launch creates one for event
     * launchers and drops it when finished.
     */
    public Object getDiagramVariable(int index) {
        return trackLauncher.getDiagramVariable(index);
    }

    public void setDiagramVariable(int index, Object value) {
        trackLauncher.setDiagramVariable(index, value);
    }

    public boolean isEventDispositioned() {
        return this.eventDispositioned;
    }

    /**
     * After any launcher is handled only the current track's type counts, even if cleared; before
     * that a persisted disposition needs both a type and a matched persisted disposition event.
     */
    public boolean hasDisposition() {
        if (this.eventDispositioned) {
            return this.currentTrack.getDispType() != null;
        }
        if (getPersistedTrack() != null &&
                getPersistedTrack().getDispType() != null &&
                getPersistedDispositionEvent() != null) {
            return true;
        }
        return false;
    }

    public Object getHasDispositionInfoDump__DEBUG__() {
        // Values are captured at call time, not when the dump is printed.
        return new Object() {
            private final boolean dispositioned = eventDispositioned;
            private final Short dispType = currentTrack.getDispType();
            private final boolean persistedTrackNotNull = getPersistedTrack() != null;
            private final Short persistedDispType = (persistedTrackNotNull ? getPersistedTrack().getDispType() : null);
            private final boolean persistedDispEventNotNull = getPersistedDispositionEvent() != null;
            private final Object trackLauncherDump = trackLauncher != null ? trackLauncher.getDumpable() : null;

            @Override
            public String toString() {
                StringBuilder dumpBuilder = new StringBuilder();
                dumpBuilder.append("DEBUG DUMP: ");
                dumpBuilder.append("eventDispositioned=").append(dispositioned).append(",");
                dumpBuilder.append("currentTrack.getDispType()=").append(dispType).append(",");
                dumpBuilder.append("getPersistedTrack() is not null=").append(persistedTrackNotNull).append(",");
                dumpBuilder.append("getPersistedTrack().getDispType() is not null=").append(persistedDispType).append(",");
                dumpBuilder.append("getPersistedDispositionEvent() is not null=").append(persistedDispEventNotNull).append(",");
                dumpBuilder.append("trackLauncherDump=").append(trackLauncherDump).append(",");
                return dumpBuilder.toString();
            }
        };
    }

    public boolean hasEvents() {
        return getLastTrackEvent() != null;
    }

    public DispXrefTrack getSourceTrack() {
        return sourceTrack;
    }

    public void setSourceTrack(DispXrefTrack sourceTrack) {
        detectSourceTrackLoop(sourceTrack);
        this.sourceTrack = sourceTrack;
    }

    /**
     * Walks the candidate's source chain; reaching this track means the new link would close a
     * cycle, and DispException is thrown before setSourceTrack stores it.
     */
    private void detectSourceTrackLoop(DispXrefTrack sourceTrackCandidate) {
        if (sourceTrackCandidate == null) return;
        List<DispXrefTrack> trackStack = sourceTrackCandidate.getLoopStack(this);
        if (trackStack != null) {
            StringBuilder builder = new StringBuilder();
            trackStack.forEach((track) -> builder.append(track).append(" --> "));
            builder.append(this);
            throw new DispException("Track pointer/connector loop detected: {}", builder);
        }
    }

    /**
     * Returns the chain from the connector track back to this one, or null when the chain ends
     * first. Example: candidate C, whose source is A, whose source is the target T, gives [T, A,
     * C], printed as T --> A --> C --> T.
     */
    private List<DispXrefTrack> getLoopStack(DispXrefTrack connectorTrack) {
        List<DispXrefTrack> result;
        if (this == connectorTrack) {
            result = new ArrayList<>(4);
        } else if (getSourceTrack() == null) {
            return null;
        } else if ((result = getSourceTrack().getLoopStack(connectorTrack)) == null) {
            return null;
        }
        result.add(this);
        return result;
    }

    /**
     * The cached expression result is dropped as well, since it was computed against the cleared
     * disposition.
     */
    public void clearDisposition() {
        getCurrentTrack().clearDisposition();
        trackExpressionResult = null;
    }

    /**
     * Only persisted events matching the persisted track on date, code, qual and wait count, with
     * qual and wait allowed to be null on both sides. Among matches the highest id is kept and
     * also attached to the persisted track.
     */
    void registerPersistentDispositionEvent(XrefEvent xrefEvent) {
        if (xrefEvent.isPersisted() &&
                persistedTrack!=null &&
                xrefEvent.getEventDate().equals(persistedTrack.getEventDate()) &&
                xrefEvent.getEventCode().equals(persistedTrack.getEventCode()) &&
                equalWithNull(xrefEvent.getEventQual(), persistedTrack.getEventQual()) &&
                equalWithNull(xrefEvent.getEventWait(), persistedTrack.getEventWait())) {
            if (persistedDispositionEvent == null || persistedDispositionEvent.getId() < xrefEvent.getId()) {
                persistedDispositionEvent = xrefEvent;
                persistedTrack.setXrefEvent(xrefEvent);
            }
        }
    }

    boolean isMissingDispositionEvent() {
        return (persistedTrack != null && persistedDispositionEvent == null);
    }

    /**
     * Keeps the newest persisted event by date; on equal dates the higher id wins, e.g. ids 7 and
     * 9 at the same instant keep 9.
     */
    void registerPersistentTrackEvent(XrefEvent xrefEvent) {
        if (xrefEvent.isPersisted()) {
            if (persistedTrackEvent == null) {
                persistedTrackEvent = xrefEvent;
            } else {
                int eventNewer = xrefEvent.getEventDate().compareTo(persistedTrackEvent.getEventDate());
                if (eventNewer > 0) {
                    persistedTrackEvent = xrefEvent;
                } else if (eventNewer == 0) {
                    if (xrefEvent.getId() > persistedTrackEvent.getId()) {
                        persistedTrackEvent = xrefEvent;
                    }
                }
            }
        }
    }

    void registerCurrentEvent(XrefEvent xrefEvent) {
        currentTrack.setXrefEvent(xrefEvent);
    }

    private static boolean equalWithNull(Object o1, Object o2) {
        return (o1 == null) ? (o2 == null) : o1.equals(o2);
    }

    /**
     * The current event wins, otherwise the persisted disposition event, which may be null.
     */
    public XrefEvent getLastDispositionEvent() {
        XrefEvent currentEvent = currentTrack.getXrefEvent();
        return TypeUtils.coalesce(currentEvent, persistedDispositionEvent);
    }


    public XrefEvent getLastTrackEvent() {
        XrefEvent currentEvent = currentTrack.getXrefEvent();
        return TypeUtils.coalesce(currentEvent, persistedTrackEvent);
    }

    public XrefEvent getCurrentTrackEvent() {
        return currentTrack.getXrefEvent();
    }

    public XrefEvent getPersistedTrackEvent() {
        return persistedTrackEvent;
    }

    public XrefEvent getPersistedDispositionEvent() {
        return persistedDispositionEvent;
    }

    /**
     * The persisted track stands in only while the current track is empty, so toString shows
     * persisted state before any disposition.
     */
    public XrefTrack getAvailableTrack() {
        if (currentTrack.isEmpty() && persistedTrack != null) {
            return persistedTrack;
        }
        return currentTrack;
    }

    public XrefTrack getCurrentTrack() {
        return currentTrack;
    }

    @Override
    public String toString() {
        return getAvailableTrack().toString();
    }

    public Integer getSourceTrackCode() {
        return getSourceTrack() == null ? null : getSourceTrack().getTrackCode();
    }

    /**
     * Pushed before the formula runs; toString reads evalResult when printed, so it shows the
     * value set afterwards.
     */
    final class DumpableTrackExpressionEvaluationResult {
        private Object evalResult = "NOT EVALUATED";

        @Override
        public String toString() {
            return "TrackExpr:" + getTrackCode() + ", " + getDispTrack().getTrackFormula() + " { => " + evalResult + " }";
        }

        public void setEvalResult(Object evalResult) {
            this.evalResult = evalResult;
        }
    }
}

/*
 * Represents one pending run of rules on a track: either an event launcher holding an event rule,
 * or a connector launcher holding a pointer behavior and connector rule taken from a source track.
 * Its status moves only forward from ready to processing to processed, so launch runs its rules at
 * most once. While it is processing, one further launcher can be queued behind it. Diagram
 * variables live in the launcher only until its launch finishes.
 */
package escort.wf.disp.driver.models.xref;

import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.rules.EventRule;
import escort.wf.disp.driver.models.rules.TrackConnectorRule;
import escort.wf.disp.driver.models.rules.TrackPointerRule;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TrackLauncher {
    private final static Logger LOGGER = LoggerFactory.getLogger(TrackLauncher.class);

    /**
     * Nothing in this class resets the status to ready.
     */
    static final int STATUS_READY = 0;
    static final int STATUS_PROCESSING = STATUS_READY + 1;
    static final int STATUS_PROCESSED = STATUS_READY + 2;

    private int status = STATUS_READY;
    /**
     * Single slot: queueing again replaces the previous entry.
     */
    private TrackLauncher queuedLauncher;

    private final TrackPointerRule.TrackPointerBehavior pointerBehavior;
    private TrackConnectorRule connectorRule;
    private DispXrefTrack sourceTrack;

    private final XrefEvent launchingEvent;
    private final EventRule eventRule;

    /**
     * Created during launch for event launchers or copied from another launcher; set to null after
     * launch.
     */
    private Object[] diagramVariables;

    /**
     * Connector launcher: launches from the source track's last disposition event. Diagram
     * variables are copied so changes here do not leak into the source launcher, when that
     * launcher still holds its array, which launch sets to null once finished.
     */
    public TrackLauncher(DispXrefTrack sourceTrack, TrackPointerRule.TrackPointerBehavior pointerBehavior, TrackConnectorRule connectorRule) {
        this(pointerBehavior, connectorRule, sourceTrack, sourceTrack.getLastDispositionEvent(), null);
        TrackLauncher sourceLauncher = sourceTrack.getTrackLauncher();
        if (sourceLauncher != null && sourceLauncher.diagramVariables != null) {
            this.diagramVariables = Arrays.copyOf(sourceLauncher.diagramVariables, sourceLauncher.diagramVariables.length);
        }
    }

    /**
     * Without a pointer behavior this is never a connector launcher, and its weight stays 0 unless
     * inheritFrom supplies a connector rule.
     */
    public TrackLauncher(XrefEvent launchingEvent, EventRule eventRule) {
        this(null, null, null, launchingEvent, eventRule);
    }

    private TrackLauncher(TrackPointerRule.TrackPointerBehavior pointerBehavior, TrackConnectorRule connectorRule, DispXrefTrack sourceTrack, XrefEvent launchingEvent, EventRule eventRule) {
        this.pointerBehavior = pointerBehavior;
        this.connectorRule = connectorRule;
        this.sourceTrack = sourceTrack;
        this.launchingEvent = launchingEvent;
        this.eventRule = eventRule;
    }

    public boolean ready() {
        return status == STATUS_READY;
    }

    public boolean processing() {
        return status == STATUS_PROCESSING;
    }

    public boolean processed() {
        return status == STATUS_PROCESSED;
    }

    public XrefEvent getLaunchingEvent() {
        return launchingEvent;
    }

    /**
     * The launching event must be non-null, since its fields are appended unconditionally.
     */
    protected StringBuilder toString(StringBuilder collector) {
        if (collector == null) collector = new StringBuilder();
        collector.append("Launcher:");
        if (pointerBehavior != null) {
            collector.append("(Conn),");
            collector.append(pointerBehavior).append(",");
        }
        if (eventRule != null) {
            eventRule.toString(collector);
            collector.append(",");
        }
        if (connectorRule != null) {
            connectorRule.toString(collector);
            collector.append(",");
        }
        collector.append("date=");
        TypeUtils.appendDate(launchingEvent.getEventDate(), collector);
        collector.append(",qual=").append(launchingEvent.getEventQual());
        collector.append(",user=").append(launchingEvent.getUserLogin());
        collector.append(",wait=").append(launchingEvent.getEventWait());
        return collector;
    }

    /**
     * Status is processing while rules run, which makes addTrackLauncher queue newcomers rather
     * than replace this launcher. The disposition is cleared before setSourceTrack, which may
     * throw on a loop, and the event is registered before the rule runs. An event launcher with no
     * inherited source track resets the target's source to null. With a null target the launcher
     * just becomes processed.
     */
    void launch(DispContext dispContext, DispXrefTrack targetTrack) {
        if (ready()) {
            status = STATUS_PROCESSING;
            if (targetTrack != null) {
                if (isConnectorLauncher()) {
                    if (targetTrack.getDispTrack().canLaunchFromTrackConnector(dispContext, pointerBehavior)) {
                        targetTrack.clearDisposition();
                        targetTrack.setSourceTrack(getSourceTrack());
                        targetTrack.registerCurrentEvent(launchingEvent);
                        connectorRule.launch(dispContext);
                    } else if (targetTrack.getCurrentTrack().getDispType() != null && targetTrack.getLastDispositionEvent() == null) {
                        // An ERROR pointer left its disposition on a track without events; the
                        // pointer's event goes with it, as a saved track needs one.
                        targetTrack.registerCurrentEvent(launchingEvent);
                    }
                } else {
                    if (diagramVariables == null) {
                        diagramVariables = dispContext.getClientContext().createEmptyDiagramVariableArray();
                    }
                    targetTrack.clearDisposition();
                    targetTrack.setSourceTrack(getSourceTrack());
                    targetTrack.registerCurrentEvent(launchingEvent);
                    eventRule.launch(dispContext);
                }
            }

            // Reached only if the rules return normally; an exception leaves the status at
            // processing.
            status = STATUS_PROCESSED;
            diagramVariables = null; //releasing memory
        }
    }

    private boolean isConnectorLauncher() {
        return pointerBehavior != null;
    }

    /**
     * processTrack also calls this for launchers that were never launched, so they are not
     * retried.
     */
    public void setProcessed() {
        this.status = STATUS_PROCESSED;
    }

    Object getDiagramVariable(int index) {
        return diagramVariables[index];
    }

    void setDiagramVariable(int index, Object value) {
        diagramVariables[index] = value;
    }

    /**
     * Renders when printed, so the dump reflects the launcher's state at that time.
     */
    public Object getDumpable() {
        return new Object() {
            @Override
            public String toString() {
                return TrackLauncher.this.toString(null).toString();
            }
        };
    }

    /**
     * Weight breaks ties in supersedes; without a connector rule it is 0.
     */
    public int getWeight() {
        return connectorRule != null ? connectorRule.getWeight() : 0;
    }

    public DispXrefTrack getSourceTrack() {
        return sourceTrack;
    }

    /**
     * Takes state from the existing connector launcher only when this launcher's event names that
     * launcher's source track as its source track code. Values already set here are kept; diagram
     * variables are copied when that launcher still holds them (not once it has finished).
     */
    public void inheritFrom(TrackLauncher existingLauncher) {
        if (this.launchingEvent.isConnectorEvent() &&
                existingLauncher.isConnectorLauncher()) {
            // The event needs a source track code and the existing connector launcher a source
            // track for this comparison.
            if (this.launchingEvent.getSourceTrackCode().equals(existingLauncher.sourceTrack.getTrackCode())) {
                if (this.sourceTrack == null) {
                    this.sourceTrack = existingLauncher.sourceTrack;
                }
                if (this.connectorRule == null) {
                    this.connectorRule = existingLauncher.connectorRule;
                }
                if (existingLauncher.diagramVariables != null) {
                    this.diagramVariables = Arrays.copyOf(existingLauncher.diagramVariables, existingLauncher.diagramVariables.length);
                }
            }
        }
    }

    public TrackLauncher getQueuedLauncher() {
        return this.queuedLauncher;
    }

    public void queueLauncher(TrackLauncher queuedLauncher) {
        this.queuedLauncher = queuedLauncher;
    }

}

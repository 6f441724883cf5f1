/*
 * Configured workflow track that decides, per xref, which events its track expression launches and
 * whether other paths may open it. Setters load raw codes and flags. initialize then parses the
 * expression and resolves the codes against the ClientContext event map into trueExpressionEvent,
 * falseExpressionEvent and falseExpressionBehavior. During dispositioning, launchNormal,
 * canLaunchFromTrackConnector and canLaunchTrackEvents read those fields together with the
 * expression result of the context's current DispXrefTrack, and posted events are queued on the
 * context's current Xref. setExpressionText must run before initialize and the launch methods,
 * since they dereference trackFormula.
 */
package escort.wf.disp.driver.models.disp;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.ClientContext;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.rules.EventRule;
import escort.wf.disp.driver.models.rules.TrackPointerRule;
import escort.wf.disp.driver.models.xref.DispXrefTrack;
import escort.wf.disp.driver.models.xref.XrefEvent;
import escort.wf.disp.driver.models.xref.XrefTrack;
import escort.wf.disp.exparser.Formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DispTrack {

    /**
     * Stored as the short codes 0, 1 and 2; decides what happens when the track expression is
     * false.
     */
    private enum FalseExpressionBehavior {
        DISALLOW((short) 0), ALLOW((short) 1), EVENT_IF_OPEN((short) 2);

        private short value;

        FalseExpressionBehavior(short value) {
            this.value = value;
        }

        public short value() {
            return value;
        }

        /**
         * Maps a stored code to its constant, and null or an unknown code falls back to DISALLOW:
         * get(2) is EVENT_IF_OPEN and get(7) is DISALLOW.
         */
        public static FalseExpressionBehavior get(Short value) {
            if (value != null) {
                short requestedValue = value;
                for (FalseExpressionBehavior falseExpressionBehavior : values()) {
                    if (falseExpressionBehavior.value == requestedValue) {
                        return falseExpressionBehavior;
                    }
                }
            }
            return DISALLOW;
        }
    }

    /**
     * Track code that marks a subprocedure; see isSubprocedure.
     */
    private static final int SUB_PROC_TRACK_CODE = 0;

    private static final Logger LOGGER = LoggerFactory.getLogger(DispTrack.class);

    private final int trackCode;

    private Formula trackFormula;

    /**
     * Resolved from defaultEventCode in initialize; stays null when that code is absent or
     * unknown.
     */
    private DispEvent trueExpressionEvent;
    /**
     * Null unless a code or the setter supplies it. In that case no behavior branch matches, so
     * launchNormal leaves an open track alone and canLaunchTrackEvents returns true.
     */
    private FalseExpressionBehavior falseExpressionBehavior;
    private DispEvent falseExpressionEvent;

    private Boolean closeIfStopped;
    /**
     * Both flags are unboxed when read, so each must be set to a non-null value before its getter
     * or canLaunchFromTrackConnector uses it.
     */
    private Boolean allowOpenViaUserLoggedEvent;
    private Boolean allowOpenViaTrackConnector;

    private List<DispTrackLaunchEventExpression> trackExpressions;

    /** Optional, for loading only */
    private String defaultEventCode;
    /**
     * Loading-only codes. initialize clears an event code once it is resolved, so a non-null event
     * code afterwards was not found; it rewrites the behavior code to its normalized value.
     */
    private Short falseExpressionBehaviorCode;
    private String falseExpressionEventCode;

    private short order;

    /**
     * Keyed by event code; createDispEvent replaces any rule already stored under the same code.
     */
    private Map<String, DispTrackEventRule> trackEventMap = new HashMap<>();

    public DispTrack(int trackCode) {
        this.trackCode = trackCode;
    }

    public DispTrackEventRule getTrackEvent(String eventCode) {
        return trackEventMap.get(eventCode);
    }

    public DispTrackEventRule createDispEvent(EventRule eventRule) {
        DispTrackEventRule dispTrackEvent = new DispTrackEventRule(eventRule, this);
        trackEventMap.put(eventRule.getEventCode(), dispTrackEvent);
        return dispTrackEvent;
    }

    private boolean hasTrackExpression() {
        return !trackFormula.isEmpty();
    }

    public boolean hasEvents() {
        return !trackEventMap.isEmpty();
    }

    public void launchNormal(DispContext dispContext, DispXrefTrack dispXrefTrack) {
        if (hasTrackExpression()) {
            // The track counts as open when its xref track already has a disposition. The default
            // event is posted only for a closed track that has no events yet and whose expression
            // is true.
            boolean isTrackOpen = dispXrefTrack.hasDisposition();
            if (!isTrackOpen
                    && !dispXrefTrack.hasEvents()
                    && trueExpressionEvent != null
                    && dispXrefTrack.getTrackExpressionResult(dispContext)) {
                postTrackExpressionEvent(trueExpressionEvent, dispContext);
            }
            // On an open track a false expression either posts the false event (EVENT_IF_OPEN) or
            // clears the disposition (DISALLOW); ALLOW does nothing.
            if (isTrackOpen) {
                if (FalseExpressionBehavior.EVENT_IF_OPEN.equals(falseExpressionBehavior)) {
                    if (falseExpressionEvent == null) {
                        throw new DispException("Track expression behavior: 'Launch event if open', no event specified");
                    }
                    if (!dispXrefTrack.getTrackExpressionResult(dispContext))
                        postTrackExpressionEvent(falseExpressionEvent, dispContext);
                } else if (FalseExpressionBehavior.DISALLOW.equals(falseExpressionBehavior)) {
                    if (!dispXrefTrack.getTrackExpressionResult(dispContext)) {
                        // we've got disposition already - clearing it
                        dispXrefTrack.clearDisposition();
                    }
                }
            }
        }
        // Checks the track's state after the steps above. Each launch expression that evaluates
        // true posts its event, in the order the expressions were added.
        if (trackExpressions != null && dispXrefTrack.hasDisposition()) {
            for (DispTrackLaunchEventExpression trackExpression: trackExpressions) {
                if (trackExpression.evaluate(dispContext)) {
                    postTrackExpressionEvent(trackExpression.getEvent(), dispContext);
                }
            }
        }
    }

    public boolean canLaunchFromTrackConnector(
            DispContext dispContext,
            TrackPointerRule.TrackPointerBehavior trackPointerBehavior) {
        // Refused outright when connectors may not open the track, and allowed when there is no
        // track expression to check.
        if (!allowOpenViaTrackConnector)
            return false;
        if (!hasTrackExpression())
            return true;

        DispXrefTrack dispXrefTrack = dispContext.getCurrentTrack();
        // OPEN passes when the behavior is ALLOW or the expression is true. Otherwise an info
        // message about the inconsistent settings is logged to the batch and the connector is
        // refused.
        if (TrackPointerRule.TrackPointerBehavior.OPEN.equals(trackPointerBehavior)) {
            if (FalseExpressionBehavior.ALLOW.equals(falseExpressionBehavior)) {
                return true;
            }
            if (dispXrefTrack.getTrackExpressionResult(dispContext)) {
                return true;
            }
            DispLog dispLog = dispContext.getCurrentBatch().getDispLog();
            String message = "{}: Inconsistent settings: Track Pointer Behavior = OPEN, False Expression Behavior = {}";
            dispLog.message(message, dispContext, falseExpressionBehavior);
            return false;
        } else {
            // Other behaviors pass only on a true expression. On a false one, IGNORE keeps the
            // disposition, while ERROR clears it and marks the current xref track TERMINATE with
            // TRACK_CONNECTOR_DISP_ERROR_CODE.
            if (dispXrefTrack.getTrackExpressionResult(dispContext)) {
                return true;
            }
            if (TrackPointerRule.TrackPointerBehavior.IGNORE.equals(trackPointerBehavior)) {
                // the track pointer is ignored, disposition stays as is
            } else if (TrackPointerRule.TrackPointerBehavior.ERROR.equals(trackPointerBehavior)) {
                dispXrefTrack.clearDisposition();
                XrefTrack currentTrack = dispXrefTrack.getCurrentTrack();
                currentTrack.setDispType(DispDisposition.TERMINATE);
                currentTrack.setDispCode(DispDisposition.TRACK_CONNECTOR_DISP_ERROR_CODE);
            }
        }
        return false;
    }

    @SuppressWarnings("RedundantIfStatement")
    public boolean canLaunchTrackEvents(DispContext dispContext, DispXrefTrack dispXrefTrack, XrefEvent launchingEvent) {
        // Without a track expression, or with ALLOW, every event may launch; otherwise a true
        // result also allows it.
        if (hasTrackExpression()) {
            if (FalseExpressionBehavior.ALLOW.equals(falseExpressionBehavior)) {
                return true;
            }
            Boolean expressionResult = dispXrefTrack.getTrackExpressionResult(dispContext);
            // Comparing with Boolean.TRUE also treats a null result as false.
            if (!Boolean.TRUE.equals(expressionResult)) {
                if (FalseExpressionBehavior.DISALLOW.equals(falseExpressionBehavior)) {
                    // Always false here, since this branch runs only when the result is not true.
                    return Boolean.TRUE.equals(expressionResult);
                } else if (FalseExpressionBehavior.EVENT_IF_OPEN.equals(falseExpressionBehavior)) {
                    if (falseExpressionEvent == null) {
                        throw new DispException("Track expression behavior: 'Launch event if open', no event specified");
                    }
                    boolean isOpen = dispXrefTrack.hasDisposition();
                    // EVENT_IF_OPEN lets through only the configured false event, and only while
                    // the track has a disposition; any other event is refused.
                    return falseExpressionEvent.getEventCode().equals(launchingEvent.getEventCode()) && isOpen;
                }
            }
        }
        return true;
    }

    private void postTrackExpressionEvent(DispEvent dispEvent, DispContext dispContext) {
        // A null event, such as a default code that failed to resolve, posts nothing.
        if (dispEvent != null) {
            DispXrefTrack currentXrefTrack = dispContext.getCurrentTrack();
            XrefEvent xrefEvent = currentXrefTrack.produceTrackExpressionXrefEvent(dispEvent, dispContext);
            dispContext.getCurrentXref().queueXrefEvent(xrefEvent, dispEvent, dispContext);
        }
    }

    public int getTrackCode() {
        return trackCode;
    }

    @Override
    public String toString() {
        return "DispTrack [" + trackCode + ']';
    }

    @Override
    public int hashCode() {
        // Hashes on the code with identity equality, so two instances with the same code never
        // compare equal.
        return trackCode;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    public void setCloseIfStopped(Boolean closeIfStopped) {
        this.closeIfStopped = closeIfStopped;
    }

    public void setAllowOpenViaUserLoggedEvent(Boolean allowOpenViaUserLoggedEvent) {
        this.allowOpenViaUserLoggedEvent = allowOpenViaUserLoggedEvent;
    }

    public boolean isAllowOpenViaUserLoggedEvent() {
        return allowOpenViaUserLoggedEvent;
    }

    public boolean isSubprocedure() {
        return trackCode == SUB_PROC_TRACK_CODE;
    }

    public void setAllowOpenViaTrackConnector(Boolean allowOpenViaTrackConnector) {
        this.allowOpenViaTrackConnector = allowOpenViaTrackConnector;
    }

    public void addTrackExpression(DispTrackLaunchEventExpression trackExpression) {
        if (trackExpressions == null) {
            trackExpressions = new ArrayList<>(4);
        }
        trackExpressions.add(trackExpression);
    }

    public void setFalseExpressionBehavior(FalseExpressionBehavior falseExpressionBehavior) {
        this.falseExpressionBehavior = falseExpressionBehavior;
    }

    public void setExpressionText(String expressionText) {
        this.trackFormula = new Formula(expressionText);
    }

    public void setDefaultEventCode(String defaultEventCode) {
        this.defaultEventCode = defaultEventCode;
    }

    public void setFalseExpressionBehaviorCode(Short falseExpressionBehaviorCode) {
        this.falseExpressionBehaviorCode = falseExpressionBehaviorCode;
    }

    public void setFalseExpressionEventCode(String falseExpressionEventCode) {
        this.falseExpressionEventCode = falseExpressionEventCode;
    }

    public void initialize(ClientContext clientContext) {
        trackFormula.initialize(clientContext);
        // A parse failure is only logged; the track is kept and fails later during dispositioning.
        if (trackFormula.isError()) {
            LOGGER.warn("Failed to parse track {} expression. Track will fail during dispositioning.\n{}", this, trackFormula);
        }

        // set it to null, as it's invalid, no need to carry it around
        if (trackFormula.isEmpty() || trackFormula.isError()) {
            // An empty or broken expression drops the default event, behavior and false event
            // codes, so none of them is resolved below.
            defaultEventCode = null;
            falseExpressionBehaviorCode = null;
            falseExpressionEventCode = null;
        }

        if (trackExpressions != null) {
            for (DispTrackLaunchEventExpression trackLaunchEventExpression : trackExpressions) {
                trackLaunchEventExpression.initialize(clientContext, this);
            }
        }

        if (defaultEventCode != null) {
            // If the event is missing, the code stays set and only an error is logged, which
            // leaves trueExpressionEvent null so postTrackExpressionEvent skips it.
            trueExpressionEvent = clientContext.getEventMap().get(defaultEventCode);
            if (trueExpressionEvent == null) {
                LOGGER.error("Can't find default track event ({}) for track ({}). This may cause errors during dispositioning.", defaultEventCode, trackCode);
            } else {
                defaultEventCode = null;
            }
        }

        if (falseExpressionBehaviorCode != null) {
            // The stored code is rewritten with the matched constant's value, so an unknown code
            // such as 9 becomes 0 (DISALLOW).
            falseExpressionBehavior = FalseExpressionBehavior.get(falseExpressionBehaviorCode);
            falseExpressionBehaviorCode = falseExpressionBehavior.value();
        }

        if (falseExpressionEventCode != null) {
            // Resolved like the default event. If the false event stays unresolved, EVENT_IF_OPEN
            // throws DispException when it needs that event.
            falseExpressionEvent = clientContext.getEventMap().get(falseExpressionEventCode);
            if (falseExpressionEvent == null) {
                LOGGER.error("Can't find false expression track event ({}) for track ({}). This may cause errors during dispositioning.", falseExpressionEventCode, trackCode);
            } else {
                falseExpressionEventCode = null;
            }
        }
    }

    public short getOrder() {
        return order;
    }

    public void setOrder(short order) {
        this.order = order;
    }

    public Formula getTrackFormula() {
        return trackFormula;
    }

}

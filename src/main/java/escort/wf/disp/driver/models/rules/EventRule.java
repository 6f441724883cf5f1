/*
 * Ties a workflow event to a track and runs in two roles. As the entry of a chain, launch records
 * a proxy, computes the event qualifier for a new event that has none, and launches the next rule.
 * When reached through another rule's progress, it instead creates a connector event for its
 * DispEvent on the current track, queues it on the current xref and returns null, so the caller's
 * loop stops there. initialize resolves the event and track codes and, for launchable rules,
 * registers a track event rule on the DispEvent.
 */
package escort.wf.disp.driver.models.rules;

import cgi.exparser.lang.Evaluatable;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.ClientContext;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.disp.DispEvent;
import escort.wf.disp.driver.models.disp.DispTrack;
import escort.wf.disp.driver.models.disp.DispTrackEventRule;
import escort.wf.disp.driver.models.xref.DispXrefTrack;
import escort.wf.disp.driver.models.xref.Xref;
import escort.wf.disp.driver.models.xref.XrefEvent;
import escort.wf.disp.exparser.Formula;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EventRule extends BaseRule implements ClientContextAware {
    private static final Logger LOGGER = LoggerFactory.getLogger(EventRule.class);

    private String eventCode;
    private DispEvent dispEvent;
    private DispTrack track;
    private Formula qualifierFormula;
    private Boolean launchable;

    @Override
    public BaseRule progress(DispContext dispContext) {
        // A rule that cannot start a chain ends the walk without recording itself or queuing an
        // event.
        if (!isLaunchable()) {
            return null;
        }

        super.progress(dispContext);

        Xref xref = dispContext.getCurrentXref();
        DispXrefTrack currentTrack = dispContext.getCurrentTrack();
        XrefEvent xrefEvent = currentTrack.produceTrackConnectorXrefEvent(dispEvent, dispContext);
        // The event goes through the xref's queue rather than being launched here.
        xref.queueXrefEvent(xrefEvent, dispEvent, dispContext);

        return null; // The chain breaks here
    }

    @Override
    public void launch(DispContext dispContext) {
        EventRuleDumpableProxy eventRuleProxy = new EventRuleDumpableProxy();
        dispContext.addToExecutionStack(eventRuleProxy);

        DispXrefTrack currentTrack = dispContext.getCurrentTrack();
        XrefEvent currentEvent = currentTrack.getCurrentTrackEvent();
        if (currentEvent.getEventQual() == null && !currentEvent.isPersisted()) {
            // QUAL is calculated only for events that are not persisted yet
            currentEvent.setEventQual(Evaluatable.evaluateAsString(this.qualifierFormula, dispContext));
        }
        eventRuleProxy.setQual(currentEvent.getEventQual());

        if (getNext() != null) {
            // The next rule drives the rest of the chain through its own launch loop; with no next
            // rule, the chain ends after the qualifier step.
            getNext().launch(dispContext);
        }
    }

    public DispEvent getDispEvent() {
        return dispEvent;
    }

    public void setDispEvent(DispEvent dispEvent) {
        this.dispEvent = dispEvent;
    }

    public DispTrack getTrack() {
        return track;
    }

    public void setTrack(DispTrack track) {
        this.track = track;
    }

    public void setQualifierFormula(String qualifierFormula) {
        this.qualifierFormula = new Formula(qualifierFormula);
    }

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    @Override
    public void initialize(ClientContext clientContext) {
        DispEvent dispEvent = clientContext.getEventMap().get(eventCode);
        if (dispEvent == null) {
            throw new DispException("Workflow event code is invalid: " + eventCode);
        }

        this.dispEvent = dispEvent;
        // The code is replaced by the DispEvent's own code, which toString then shows.
        this.eventCode = dispEvent.getEventCode(); // Canonical code

        // The track is looked up by the numeric track code set on BaseRule.
        DispTrack track = clientContext.getDispTrackMap().get(getTrackCode());
        if (track == null) {
            throw new DispException("Workflow track code is invalid: " + getTrackCode());
        }
        this.track = track;

        if (isLaunchable()) { // Only launchable events get a track event rule
            DispTrackEventRule dispTrackEvent = track.createDispEvent(this);
            dispEvent.add(dispTrackEvent);
        }
    }

    private boolean isLaunchable() {
        if (launchable == null) {
            BaseRule nextRule = getNext();
            // The result is computed once and cached, so next must already be linked the first
            // time this runs, as it is by initialize; a rule followed by another EventRule, or by
            // nothing, is not launchable.
            launchable = nextRule != null && !(nextRule instanceof EventRule);
        }

        return launchable;
    }

    @Override
    public StringBuilder toString(StringBuilder collector) {
        collector = super.toString(collector);
        collector.append(",code=").append(eventCode);
        collector.append(",qualExpr=").append(qualifierFormula);
        return collector;
    }

    class EventRuleDumpableProxy {
        private String qual;

        public void setQual(String qual) {
            this.qual = qual;
        }

        @Override
        public String toString() {
            StringBuilder builder = EventRule.this.toString(null);
            builder.append(",qual=").append(qual);
            return builder.toString();
        }
    }
}

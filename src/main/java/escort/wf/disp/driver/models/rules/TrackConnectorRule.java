/*
 * Target end of a track pointer. TrackPointerRule.progress calls launchFromPointer here, which
 * looks up this rule's own track in the current xref. It then queues a TrackLauncher there
 * carrying the source track, the pointer behavior and this connector. initialize marks a
 * DispositionRule that directly follows to force event selection. The weight is stored as a short
 * and read back as an int.
 */
package escort.wf.disp.driver.models.rules;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.ClientContext;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.xref.DispXrefTrack;
import escort.wf.disp.driver.models.xref.TrackLauncher;
import escort.wf.disp.driver.models.xref.Xref;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TrackConnectorRule extends BaseRule implements ClientContextAware {
    private static final Logger LOGGER = LoggerFactory.getLogger(TrackConnectorRule.class);

    private short weight;

    void launchFromPointer(DispContext dispContext, TrackPointerRule.TrackPointerBehavior trackPointerBehavior,
                           DispXrefTrack sourceTrack) {
        Xref xref = dispContext.getCurrentXref();
        // The target is found by this rule's track code, not by the caller's track.
        DispXrefTrack dispXrefTrack = xref.getDispXrefTrack(getTrackCode());
        if (dispXrefTrack == null) {
            // An unknown track throws, so nothing is queued.
            throw new DispException("Can't locate track: {}", this);
        }

        // Queue a launcher for the target track
        if (xref.queueTrackLauncher(dispXrefTrack, new TrackLauncher(sourceTrack, trackPointerBehavior, this))) {
        }
    }

    public int getWeight() { return weight; }
    public void setWeight(short weight) { this.weight = weight; }

    @Override
    public StringBuilder toString(StringBuilder collector) {
        collector = super.toString(collector);
        // Appends, for example, ",weight=5" after the base description.
        collector.append(",weight=").append(weight);
        return collector;
    }

    @Override
    public void initialize(ClientContext clientContext) {
        // A directly following disposition rule is flagged to force event selection.
        BaseRule nextRule = getNext();
        if (nextRule instanceof DispositionRule) {
            ((DispositionRule)nextRule).setForceEventSelection(true);
        }
    }
}

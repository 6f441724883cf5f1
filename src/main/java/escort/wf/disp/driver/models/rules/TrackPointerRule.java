/*
 * Points from the current track to another track through the TrackConnectorRule held as this
 * rule's alternative. progress gets the successor from the base class, then has the connector
 * queue a launch of its track, passing the current track and this pointer's behavior. The behavior
 * is set directly or from a short code mapped by TrackPointerBehavior.get.
 */
package escort.wf.disp.driver.models.rules;

import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.xref.DispXrefTrack;

public class TrackPointerRule extends BaseRule {
    public enum TrackPointerBehavior {
        IGNORE((short)0, "ignore track"),
        ERROR((short)1, "produce error"),
        OPEN((short)2, "open track");

        private final short value;
        private final String name;

        @Override
        public String toString() { return name; }

        TrackPointerBehavior(short value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * Linear scan of the three constants; an unknown code such as 7 falls back to IGNORE
         * instead of failing.
         */
        public static TrackPointerBehavior get(short value) {
            for (TrackPointerBehavior trackPointerBehavior : TrackPointerBehavior.values()) {
                if (trackPointerBehavior.value == value) {
                    return trackPointerBehavior;
                }
            }
            return IGNORE;
        }
    }

    private TrackPointerBehavior trackPointerBehavior;

    @Override
    public BaseRule progress(DispContext dispContext) {
        BaseRule nextRule = super.progress(dispContext);

        DispXrefTrack currentTrack = dispContext.getCurrentTrack();
        // Throws ClassCastException if the alternative is not a TrackConnectorRule; a null
        // alternative passes the cast but fails on the call below.
        final TrackConnectorRule connectorRule = (TrackConnectorRule) getAlternative();
        connectorRule.launchFromPointer(dispContext, trackPointerBehavior, currentTrack);
        return nextRule;
    }

    public TrackPointerBehavior getBehavior() { return trackPointerBehavior; }
    public void setBehavior(TrackPointerBehavior trackPointerBehavior) { this.trackPointerBehavior = trackPointerBehavior; }
    /**
     * For example, code 2 yields OPEN and code 9 yields IGNORE.
     */
    public void setBehaviorCode(short behaviorCode) { trackPointerBehavior = TrackPointerBehavior.get(behaviorCode); }

    @Override
    public StringBuilder toString(StringBuilder collector) {
        collector = super.toString(collector);
        // The alternative must be set, or this line throws NullPointerException.
        collector.append(",to:").append(getAlternative().getTrackCode());
        // Prints the display name, for example "open track".
        collector.append(",behavior=").append(trackPointerBehavior);
        return collector;
    }
}

/*
 * Event definition holding its code, its qualifier type and the track event rules that can be
 * launched for it, which are filled through add.
 */
package escort.wf.disp.driver.models.disp;

import java.util.ArrayList;
import java.util.List;

public class DispEvent {

    private final String eventCode;
    private final String qualifierTypeCode;
    private final List<DispTrackEventRule> availableDispTrackEvents = new ArrayList<>();

    public DispEvent(String eventCode, String qualifierTypeCode) {
        this.eventCode = eventCode;
        this.qualifierTypeCode = qualifierTypeCode;
    }

    public final String getEventCode() {
        return eventCode;
    }

    public final String getQualifierType() {
        return qualifierTypeCode;
    }

    @Override
    public int hashCode() {
        return eventCode.hashCode();
    }

    @Override
    public String toString() {
        return eventCode;
    }

    /**
     * Equality is identity while the hash uses the code, so map or set lookups only match the same
     * instance; distinct objects sharing a code just share a bucket.
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    public final void add (DispTrackEventRule dispTrackEvent) {
        availableDispTrackEvents.add(dispTrackEvent);
    }

    public final List<DispTrackEventRule> getAvailableDispTrackEvents() {
        return availableDispTrackEvents;
    }

}

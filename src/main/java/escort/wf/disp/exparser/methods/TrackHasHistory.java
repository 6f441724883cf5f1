package escort.wf.disp.exparser.methods;

import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.xref.DispXrefTrack;

/**
 * TrackHasHistory - Returns true if this account has at least 1 event in the 
 * given track.  
 */
public class TrackHasHistory extends TrackProperty
{
    @Override
    protected Object getPropertyValue(DispXrefTrack track, DispContext dispContext)
    {
        // This is true when the track has at least one event.
        return track.hasEvents();
    }
}

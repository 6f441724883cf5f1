/*
 * Reports whether a track has a disposition, with the track chosen by TrackProperty; when the
 * current batch holds a single item it also pushes the track's disposition debug dump onto the
 * execution stack.
 */
package escort.wf.disp.exparser.methods;

import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.xref.DispXrefTrack;

public class TrackHasDisposition extends TrackProperty
{
    @Override
    protected Object getPropertyValue(DispXrefTrack track, DispContext dispContext)
    {
        if (dispContext.getCurrentBatch().getSize() == 1)
            dispContext.addToExecutionStack(track.getHasDispositionInfoDump__DEBUG__());

        return track.hasDisposition();
    }
}

/*
 * Reads a property of the track's last disposition event. getPropertyValue is final: it returns
 * null when the track has no such event and otherwise passes the event to the subclass's
 * getEventPropertyValue.
 */
package escort.wf.disp.exparser.methods;

import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.xref.DispXrefTrack;
import escort.wf.disp.driver.models.xref.XrefEvent;

abstract class EventProperty extends TrackProperty {
  @Override
  protected final Object getPropertyValue(DispXrefTrack track, DispContext dispContext) {
    XrefEvent event = track.getLastDispositionEvent();
    return event == null ? null : getEventPropertyValue(event, track, dispContext);
  }

  protected abstract Object getEventPropertyValue(XrefEvent event, DispXrefTrack track, DispContext dispContext);
}

/*
 * Yields getEventWait of the track's last disposition event, or null when the track has none,
 * through EventProperty.
 */
package escort.wf.disp.exparser.methods;

import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.xref.DispXrefTrack;
import escort.wf.disp.driver.models.xref.XrefEvent;

public class EventWait extends EventProperty {
  @Override
  protected Object getEventPropertyValue(XrefEvent event, DispXrefTrack track, DispContext dispContext) {
    return event.getEventWait();
  }
}

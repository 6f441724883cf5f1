/*
 * Receives a batch's xrefs and the tracks and events belonging to them while the batch is loaded.
 */
package escort.wf.disp.driver.models;

import escort.wf.disp.driver.models.xref.Xref;
import escort.wf.disp.driver.models.xref.XrefEvent;
import escort.wf.disp.driver.models.xref.XrefTrack;

public interface DispBatchBuilder {

    void addXref(Xref xref);

    void addXrefTrack(XrefTrack xrefTrack);

    void addXrefEvent(XrefEvent xrefEvent);

}

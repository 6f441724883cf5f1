/*
 * Loads a DispBatch. Each xref is indexed by id, appended to the batch and initialized, and later
 * tracks and events are attached to the indexed xref with the same id. Tracks or events whose xref
 * was not added first are recorded as missing on the batch instead.
 */
package escort.wf.disp.driver.models.disp;

import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.DispBatchBuilder;
import escort.wf.disp.driver.models.xref.Xref;
import escort.wf.disp.driver.models.xref.XrefEvent;
import escort.wf.disp.driver.models.xref.XrefTrack;

import java.util.HashMap;
import java.util.Map;

public class DispBatchBuilderImpl implements DispBatchBuilder {

    private final DispContext dispContext;
    private final DispBatch dispBatch;
    /**
     * A second xref with the same id replaces the first here, so later tracks and events go to the
     * second while both stay in the batch.
     */
    private final Map<Integer, Xref> xrefMap;

    public DispBatchBuilderImpl(DispContext dispContext, DispBatch dispBatch) {
        this.dispContext = dispContext;
        this.dispBatch = dispBatch;
        xrefMap = new HashMap<>(dispBatch.getSize());
    }

    @Override
    public void addXref(Xref xref) {
        xrefMap.put(xref.getXrefId(), xref);
        dispBatch.addXref(xref);
        xref.initialize(dispContext);
    }

    @Override
    public void addXrefTrack(XrefTrack track) {
        Xref xref = xrefMap.get(track.getXrefId());
        if (xref != null) {
            xref.addXrefTrack(track, dispContext);
        } else {
            dispBatch.addMissingXref(track.getXrefId());
        }
    }

    @Override
    public void addXrefEvent(XrefEvent event) {
        Xref xref = xrefMap.get(event.getXrefId());
        if (xref != null) {
            xref.addPersistedXrefEvent(event, dispContext);
        } else {
            dispBatch.addMissingXref(event.getXrefId());
        }
    }

}

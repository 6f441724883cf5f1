/*
 * Data access for dispositioning: supplies workflow and lookup metadata and global workflow
 * variables, builds a session's batches, hands out the next batch for a context and persists
 * processed batches.
 */
package escort.wf.disp.driver.dao;

import escort.wf.disp.driver.DispSession;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.disp.DispBatch;
import escort.wf.disp.driver.models.disp.WorkflowInfo;
import escort.wf.disp.driver.models.lookup.LookupInfo;

import java.util.Map;

public interface DispDao {

    WorkflowInfo getWorkflowInfo();

    LookupInfo getLookupInfo();

    DispSession buildBatches(DispSession dispSession);

    DispBatch nextBatch(DispContext dispContext);

    void persistBatch(DispBatch dispBatch);

    void runQueueAnalyze();

    Map<String, String> loadGlobalWorkflowVars();

}

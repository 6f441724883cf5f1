/*
 * Management operations: reload the config, drop one cache namespace and read filtered log lines.
 */
package escort.wf.mgmt.engine;

import java.util.Date;

public interface MgmtEngine {

    public void flushConfig();

    public void flushCache(Object namespace);

    public String getLog(Date startInstant, Date endInstant, String lineMatchPattern, int maxLines, int lastByteIdx);


}

package escort.wf.mgmt.engine;

import java.util.Date;

public class MgmtEngineImpl implements MgmtEngine {

    @Override
    public void flushConfig() {
    }

    @Override
    public void flushCache(Object namespace) {
    }

    @Override
    public String getLog(Date startInstant, Date endInstant, String lineMatchPattern, int maxLines, int lastByteIdx) {
        return null;
    }
}

package escort.wf.mgmt.engine;

import escort.wf.config.EscortDaemonContext;

public class MgmtEngineBuilder implements MgmtEngineConfig {
    public void setDaemonContext(EscortDaemonContext daemonContext) {
    }

    @Override
    public EscortDaemonContext getDaemonContext() {
        return null;
    }
}

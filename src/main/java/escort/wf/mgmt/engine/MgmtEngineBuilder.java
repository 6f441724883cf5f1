/*
 * A builder that is also the engine's config: build passes this, so a later setDaemonContext
 * affects every engine it already built.
 */
package escort.wf.mgmt.engine;

import escort.wf.config.EscortDaemonContext;

public class MgmtEngineBuilder implements MgmtEngineConfig {
    private EscortDaemonContext daemonContext;

    public MgmtEngine build() {
        return new MgmtEngineImpl(this);
    }

    public void setDaemonContext(EscortDaemonContext daemonContext) {
        this.daemonContext = daemonContext;
    }

    @Override
    public EscortDaemonContext getDaemonContext() {
        return daemonContext;
    }
}

/*
 * Gives a management engine the daemon context that it works through.
 */
package escort.wf.mgmt.engine;

import escort.wf.config.EscortDaemonContext;

/**
 * MgmtEngine configuration.
 */
public interface MgmtEngineConfig {
    EscortDaemonContext getDaemonContext();
}

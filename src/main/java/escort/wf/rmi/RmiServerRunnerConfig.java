package escort.wf.rmi;

import escort.wf.config.RunnerConfig;

/**
 * Encapsulates the configuration for the RmiServerRunner.
 */
public class RmiServerRunnerConfig extends RunnerConfig {

    /**
     * Sets only the usage text; argument handling is inherited from RunnerConfig.
     */
    public RmiServerRunnerConfig() {
        helpSyntax = "dispositioner <options>";
    }
}

package escort.wf.launcher.rmi;

/**
 * Remote service settings for the {@link escort.wf.launcher.driver.ProcessLauncher}.
 */
public class ProcessLauncherRmiConfig {


    /**
     * Service name handed to HighAvailabilityServiceConfig by the launcher provider.
     */
    public static final String SERVICE_NAME = "launcher";

}

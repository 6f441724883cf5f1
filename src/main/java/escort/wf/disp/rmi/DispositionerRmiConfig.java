package escort.wf.disp.rmi;

/**
 * Configuration for the RMI layer. This class is fully decoupled from the dispositioner code.
 *
 */
public class DispositionerRmiConfig {

    /**
     * The name of the RMI registry target for the Dispositioner service.
     */
    public static final String SERVICE_NAME = "dispositioner";
}

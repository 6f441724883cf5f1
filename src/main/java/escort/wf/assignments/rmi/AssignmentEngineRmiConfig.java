/*
 * Holds the service name that the high-availability config uses for the assignment engine.
 */
package escort.wf.assignments.rmi;

public class AssignmentEngineRmiConfig {

    public static final String SERVICE_NAME = "assignments";

}

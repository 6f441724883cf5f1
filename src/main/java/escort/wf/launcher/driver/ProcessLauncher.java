package escort.wf.launcher.driver;

import java.util.List;

/**
 * Process launcher service, which is called by the remote RMI caller.
 *
 */
public interface ProcessLauncher {

  /**
   * Launch a process
   * @param clientCode
   * @param processIdentifier user code that is used to display the owner, e.g. #cmd
   * @param processCode
   * @param args
   */
  ProcessInfo launch(String clientCode, String processIdentifier, String processCode, List<String> args);

  /**
   * Retrieve the list of processes available.
   * @param clientIdentifier
   * @return list of processes
   */
  List<ProcessInfo> getStatus(String clientIdentifier);

}

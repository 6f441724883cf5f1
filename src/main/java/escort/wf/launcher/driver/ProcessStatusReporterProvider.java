package escort.wf.launcher.driver;

/**
 * Provider interface for the reporter, giving the status reporter for a particular client.
 *
 */
public interface ProcessStatusReporterProvider {

  /**
   * Gives a reporter for the given client, so status rows go to that client's own store.
   */
  ProcessStatusReporter getStatusReporter(String clientCode);

}

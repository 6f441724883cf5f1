package escort.wf.launcher.driver;

/**
 * Process launching status logger, where each process is reported back as soon as the process
 * is started or completed.
 *
 */
public interface ProcessStatusReporter {

  /**
   * Report process status.
   * @param processInfo
   */
  void report(ProcessInfo processInfo);

}

package escort.wf.kpi.rmi;

/**
 * Holds the name of the RMI service under which the KpiEngine is made available.
 */
public class KpiEngineRmiConfig {
  /**
   * Name the remote KpiEngine is bound and looked up under; server and client must agree on it.
   */
  public static final String SERVICE_NAME = "kpis";
}

/*
 * Command-line entry point that recalculates KPIs for one client against a locally built engine.
 * It parses the arguments, loads the property files, configures logging from them and builds the
 * engine. It then updates an explicit KPI list, a single named KPI, or all of the client's KPIs.
 * It ends the JVM with status 1 when the client code is missing and status 0 when it finishes.
 */
package escort.wf.kpi.cmd;

import escort.server.properties.ConfigProvider;
import escort.server.properties.PropertyLoader;
import escort.wf.config.EscortDaemonContext;
import escort.wf.config.LogConfigurer;
import escort.wf.disp.util.StopWatch;
import escort.wf.kpi.engine.KpiEngine;
import escort.wf.kpi.local.LocalKpiEngineFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalRunner {
  public static void main(String[] args) {
    LocalRunner runner = new LocalRunner();
    runner.run(args);
  }
  
  void run(String[] args) {
    StopWatch stopWatch = new StopWatch();
    // The stopwatch's string form is the elapsed time, so later log lines report cumulative
    // milliseconds since start.
    System.out.println(String.format("Running locally, %s ms", stopWatch));
    
    // Get config settings
    KpiRunnerConfig runnerConfig = new KpiRunnerConfig();
    runnerConfig.initialize(args);
    ConfigProvider configProvider = new PropertyLoader(runnerConfig.getConfigurationFileNames());
    
    // Initialize logger
    LogConfigurer.initialize(configProvider.getMap(LogConfigurer.getLogPropKeyTransformer()));
    Logger logger = LoggerFactory.getLogger(getClass());
    logger.debug("Logger initialized in {} ms", stopWatch);
    
    if(runnerConfig.getClientCode() == null) {
      logger.error("Missing client code argument");
      System.exit(1);
    }
    
    KpiEngine kpiEngine = buildEngine(configProvider);
    
    // Update KPI list
    if(runnerConfig.getKpiList() != null && runnerConfig.getKpiList().size() > 0) {
      kpiEngine.updateKpiList(runnerConfig.getClientCode(), runnerConfig.getKpiList());
    }

    // A blank KPI name counts as absent; with no list either, every KPI for the client is updated.
    if(runnerConfig.getKpiName() != null && runnerConfig.getKpiName().trim().length() > 0) {
      kpiEngine.updateKpi(runnerConfig.getClientCode(), runnerConfig.getKpiName().trim());
    } else if(runnerConfig.getKpiList() == null || runnerConfig.getKpiList().isEmpty()) {
      kpiEngine.updateKpis(runnerConfig.getClientCode());
    }

    logger.info("Finished, {} ms", stopWatch);
    System.exit(0);
  }
  
  /**
   * The engine is assembled here so a subclass can substitute its own; it reads its settings from
   * the same provider as the logger.
   */
  protected KpiEngine buildEngine(ConfigProvider configProvider) {
    EscortDaemonContext daemonContext = new EscortDaemonContext(configProvider, true);
    LocalKpiEngineFactory kpiEngineFactory = new LocalKpiEngineFactory(daemonContext);
    return kpiEngineFactory.get();
  }

}

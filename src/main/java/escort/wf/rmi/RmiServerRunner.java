/*
 * Starts the daemon. init parses the arguments, loads the property files, configures logging and
 * builds the shared EscortDaemonContext, and start then uses that context to export each service.
 * Each engine is built through its local factory or builder and exported straight away under its
 * service name, in a fixed order. After that an HttpConnector is started and stopping the registry
 * is registered with the context for shutdown. init must run before start, since it sets the
 * logger and context that start uses.
 */
package escort.wf.rmi;

import escort.server.properties.ConfigProvider;
import escort.server.properties.PropertyLoader;
import escort.wf.assignments.engine.AssignmentEngine;
import escort.wf.assignments.local.LocalAssignmentEngineFactory;
import escort.wf.assignments.rmi.AssignmentEngineRmiConfig;
import escort.wf.config.EscortDaemonContext;
import escort.wf.config.LogConfigurer;
import escort.wf.disp.driver.Dispositioner;
import escort.wf.disp.local.LocalDispositionerFactory;
import escort.wf.disp.rmi.DispositionerRmiConfig;
import escort.wf.disp.util.StopWatch;
import escort.wf.kpi.engine.KpiEngine;
import escort.wf.kpi.local.LocalKpiEngineFactory;
import escort.wf.kpi.rmi.KpiEngineRmiConfig;
import escort.wf.launcher.driver.ProcessLauncher;
import escort.wf.launcher.local.LocalProcessLauncherFactory;
import escort.wf.launcher.rmi.ProcessLauncherRmiConfig;
import escort.wf.mgmt.engine.MgmtEngine;
import escort.wf.mgmt.engine.MgmtEngineBuilder;
import escort.wf.rmi.server.HttpConnector;
import escort.wf.rmi.server.RmiServiceExporterHelper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the Dispositioner, Assignments / Workload Balancing, Background Process launcher,
 * KPI engine and management RMI services.
 */
public class RmiServerRunner {
    /**
     * Created with the runner; its string form is printed or logged after each stage.
     */
    private final StopWatch stageStopWatch = new StopWatch();

    /**
     * Both stay null until init runs, so calling start first throws NullPointerException.
     */
    private Logger logger;
    private EscortDaemonContext daemonContext;

    public static void main(String[] args) throws Exception {
        RmiServerRunner runner = new RmiServerRunner();
        runner.init(args);
        runner.start();
    }

    public void init(String[] args) {
        // Printed to standard output because logging is only configured further down.
        System.out.println(String.format("RmiServerRunner starting, %s ms", stageStopWatch));
        RmiServerRunnerConfig rmiServerRunnerConfig = new RmiServerRunnerConfig();
        rmiServerRunnerConfig.initialize(args);
        System.out.println(String.format("Input arguments parsed, %s ms", stageStopWatch));

        ConfigProvider configProvider = new PropertyLoader(rmiServerRunnerConfig.getConfigurationFileNames());
        System.out.println(String.format("Properties/Configuration file loaded, %s ms", stageStopWatch));

        // The logger is fetched only after logging has been configured from the transformed
        // property map.
        LogConfigurer.initialize(configProvider.getMap(LogConfigurer.getLogPropKeyTransformer()));
        logger = LoggerFactory.getLogger(this.getClass());
        daemonContext = new EscortDaemonContext(configProvider, true);

        logger.info("initialized in {} ms", stageStopWatch);
    }

    public void start() throws InterruptedException, IOException {
        // The exporter is obtained through the context with a supplier that builds it, and it must
        // be initialized before any service is started.
        RmiServiceExporterHelper serviceExporter = daemonContext.getInstance(RmiServiceExporterHelper.class,
                () -> new RmiServiceExporterHelper(daemonContext));
        serviceExporter.initialize();
        logger.info("RMI service exporter initialized in {} ms", stageStopWatch);

        // Initialize Dispositioner
        LocalDispositionerFactory dispositionerFactory = new LocalDispositionerFactory(daemonContext);
        Dispositioner dispositioner = dispositionerFactory.get();
        logger.info("Local Dispositioner engine initialized in {} ms", stageStopWatch);

        // Export the Dispositioner service
        serviceExporter.startService(dispositioner, Dispositioner.class, DispositionerRmiConfig.SERVICE_NAME);
        logger.info("RMI Dispositioner service started in {} ms", stageStopWatch);

        // Initialize AssignmentEngine
        LocalAssignmentEngineFactory assignmentEngineFactory = new LocalAssignmentEngineFactory(daemonContext);
        AssignmentEngine assignmentEngine = assignmentEngineFactory.get();
        logger.info("Assignments / Workload Balancing service initialized in {} ms", stageStopWatch);

        // Export the AssignmentEngine service
        serviceExporter.startService(assignmentEngine, AssignmentEngine.class, AssignmentEngineRmiConfig.SERVICE_NAME);
        logger.info("RMI Assignments / Workload Balancing service started in {} ms", stageStopWatch);

        // Initialize ProcessLauncher
        LocalProcessLauncherFactory processLauncherFactory = new LocalProcessLauncherFactory(daemonContext);
        ProcessLauncher processLauncher = processLauncherFactory.get();
        logger.info("Background process execution launcher initialized in {} ms", stageStopWatch);

        // Export the ProcessLauncher service
        serviceExporter.startService(processLauncher, ProcessLauncher.class, ProcessLauncherRmiConfig.SERVICE_NAME);
        logger.info("RMI Background process execution launcher started in {} ms", stageStopWatch);

        // Initialize KpiEngine
        LocalKpiEngineFactory kpiEngineFactory = new LocalKpiEngineFactory(daemonContext);
        KpiEngine kpiEngine = kpiEngineFactory.get();
        logger.info("KPI engine initialized in {} ms", stageStopWatch);

        // Export the KpiEngine service
        serviceExporter.startService(kpiEngine, KpiEngine.class, KpiEngineRmiConfig.SERVICE_NAME);
        logger.info("RMI KPI engine service started in {} ms", stageStopWatch);

        // Initialize MgmtEngine
        MgmtEngineBuilder mgmtEngineBuilder = new MgmtEngineBuilder();
        mgmtEngineBuilder.setDaemonContext(daemonContext);
        // The builder needs the daemon context set before build is called.
        MgmtEngine mgmtEngine = mgmtEngineBuilder.build();
        logger.info("Management engine initialized in {} ms", stageStopWatch);

        // Export the MgmtEngine service
        serviceExporter.startService(mgmtEngine, MgmtEngine.class, "mgmt");
        logger.info("RMI Management service started in {} ms", stageStopWatch);

        // Passing a method reference lets the connector read the current active RMI count whenever
        // it asks, rather than a value fixed at startup.
        HttpConnector httpConnector = new HttpConnector(daemonContext, serviceExporter::getActiveRmiCount);
        httpConnector.start();
        logger.info("Started HttpConnector in {} ms", stageStopWatch);

        // Registered last, so the registry is stopped at shutdown only if every earlier step
        // succeeded.
        daemonContext.registerShutdownHook(serviceExporter::stopRegistry);

        logger.info("Started in {} ms", stageStopWatch);
    }

}

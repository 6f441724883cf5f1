/*
 * Turns a launch request into a child process run on the daemon's shared thread pool. launch looks
 * up the configured command for a process code, appends the caller's arguments, expands ${var}
 * placeholders and submits a RunnableLauncher to the daemon's executor. It also records each
 * submitted task so getStatus can map the executor's queue back to ProcessInfo records. Errors
 * while preparing or submitting a launch are caught in launch and come back as a FAILED
 * ProcessInfo.
 */
package escort.wf.launcher.driver.impl;

import escort.server.properties.ConfigProvider;
import escort.server.properties.PropertyManager;
import escort.wf.config.DefaultConfig;
import escort.wf.config.EscortDaemonContext;
import escort.wf.launcher.driver.ProcessInfo;
import escort.wf.launcher.driver.ProcessLauncher;
import escort.wf.launcher.driver.ProcessLauncherConfig;
import escort.wf.launcher.driver.ProcessStatusReporter;
import escort.wf.launcher.driver.ProcessStatusReporterProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public final class ProcessLauncherImpl implements ProcessLauncher{
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ProcessStatusReporterProvider statusReporterProvider;
    private final ConfigProvider configProvider;
    private final EscortDaemonContext daemonContext;

    /**
     * Launches handed to the executor, keyed by the task the executor queues for each.
     */
    private final Map<Future<?>, RunnableLauncher> submittedLaunchers = new ConcurrentHashMap<>();

    public ProcessLauncherImpl(ProcessLauncherConfig launcherConfig){
        this.configProvider = launcherConfig.getConfigProvider();
        this.statusReporterProvider = launcherConfig.getStatusReporterProvider();
        this.daemonContext = launcherConfig.getDaemonContext();
    }

    @Override
    public ProcessInfo launch(String clientCode, String username, String processCode, List<String> args) {
        ProcessInfo processInfo = new ProcessInfo(clientCode, processCode);
        processInfo.setUsername(username);
        try {

            // Asks configProvider for the config on every launch instead of keeping a copy here,
            // and looks up the command template for processCode among the properties under
            // escort.launcher.cmd.
            Map<String, String> launcherProperties = PropertyManager.extractByPrefix(configProvider.getConfig(), "escort.launcher.cmd.", true);
            String executeString = launcherProperties.get(processCode);
            // A missing template, or one that is empty or only whitespace, rejects the request;
            // the exception is caught below and becomes a FAILED result.
            if(!StringUtils.hasText(executeString)){
                throw new RuntimeException("Invalid process code: "+processCode);
            }

            List<String> commandArgs = new ArrayList<>();
            // DefaultConfig.LINE_SPLIT_PATTERN splits the template into its words, and the
            // caller's args follow them; null args count as no arguments.
            commandArgs.addAll(Arrays.asList(DefaultConfig.LINE_SPLIT_PATTERN.split(executeString)));
            commandArgs.addAll(args!=null ? args : Collections.emptyList());

            // Expansion covers the caller's arguments as well as the template words, so a caller
            // argument containing ${CLIENT_CODE} is expanded too.
            commandArgs = processSubstitutions(commandArgs,clientCode,username,processCode);

            processInfo.setCommandLine(commandArgs);
            ProcessStatusReporter statusReporter = statusReporterProvider.getStatusReporter(clientCode);

            // Constructing the launcher already reports the initial, not yet started state to this
            // client's reporter.
            RunnableLauncher runnableLauncher = new RunnableLauncher(processInfo,statusReporter, daemonContext);

            logger.debug("Submitting launcher for execution: {}",processInfo.getCommandLineInfo());
            ThreadPoolExecutor executor = daemonContext.getExecutorService();
            // Finished tasks are pruned before each put, so the map holds only tasks still queued
            // or running, plus the new one.
            submittedLaunchers.keySet().removeIf(Future::isDone);
            // submit returns the same FutureTask that the ThreadPoolExecutor puts in its queue,
            // which lets getStatus look queue entries up in this map.
            submittedLaunchers.put(executor.submit(runnableLauncher), runnableLauncher);
        }
        catch(Exception e){
            logger.error("Couldn't launch task: {}",e);
            // An unknown process code, a reporter error or a rejected submission all end here, so
            // the caller gets a FAILED ProcessInfo instead of an exception.
            processInfo.setStatus(ProcessInfo.Status.FAILED);
            processInfo.setMessage("Couldn't launch task: "+e.getMessage());
        }
        return processInfo;
    }

    @Override
    public List<ProcessInfo> getStatus(String clientCode) {
        // Only launches still waiting in the executor queue are listed; once a worker thread takes
        // a task it leaves the queue and is no longer returned.
        BlockingQueue<Runnable> submittedProcessQueue = daemonContext.getExecutorService().getQueue();

        List<ProcessInfo> processInfoList = new ArrayList<>(submittedProcessQueue.size());
        for (Runnable runnable : submittedProcessQueue) {
            // Queue entries that this launcher did not submit have no map entry and are skipped.
            RunnableLauncher runnableLauncher = submittedLaunchers.get(runnable);
            if (runnableLauncher != null) {
                ProcessInfo processInfo = runnableLauncher.getProcessInfo();
                // clientCode must not be null, because equals is called on it.
                if(clientCode.equals(processInfo.getClientCode())) {
                    processInfoList.add(runnableLauncher.getProcessInfo());
                }
            }
        }
        return processInfoList;
    }



    /**
     * Substitute variables ${var} in the command line arguments.
     */
    private List<String> processSubstitutions(List<String> commandArgs, String clientCode, String username, String processCode){
        Map<String, String> envir = System.getenv();
        Properties javaProps = System.getProperties();
        Map<String,String> props = new HashMap<>(envir.size()+javaProps.size()+8);

        props.put("CLIENT_CODE",clientCode);
        props.put("PROCESS_CODE",processCode);
        props.put("ESCORT_USER",username);
        // Environment variables and Java system properties go into the same map as the three
        // launch values, so all of them can be used as ${NAME} in arguments.
        PropertyManager.toStringMap(envir,props);
        PropertyManager.toStringMap(javaProps,props);

        List<String> processedCommandArgs = new ArrayList<>(commandArgs.size());

        for(String arg : commandArgs){
            // Each argument is expanded on its own, and the result keeps the order and count of
            // the input list.
            String argProcessed = PropertyManager.substituteVars(arg, props);
            processedCommandArgs.add(argProcessed);
        }

        return processedCommandArgs;
    }

}

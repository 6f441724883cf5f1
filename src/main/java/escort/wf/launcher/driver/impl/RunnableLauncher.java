/*
 * Runs one launch on an executor thread. It starts the child process from the ProcessInfo command
 * line, waits for it to exit, records the outcome in that ProcessInfo and reports it to the
 * client's status reporter. The ProcessInfo is the same object that ProcessLauncherImpl.launch
 * returns and getStatus reads, and it is updated in place.
 */
package escort.wf.launcher.driver.impl;

import escort.wf.config.EscortDaemonContext;
import escort.wf.launcher.driver.ProcessInfo;
import escort.wf.launcher.driver.ProcessStatusReporter;
import escort.wf.notify.WebCaller;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class RunnableLauncher implements Runnable{
    private static final Logger LOGGER = LoggerFactory.getLogger(RunnableLauncher.class);
    /**
     * Limit in milliseconds: only a startup interval above this value gets a separate report of
     * the STARTED state.
     */
    private static final long LOG_ACTION_START_DELAY_MS = 500;

    private final ProcessInfo processInfo;
    private final ProcessStatusReporter statusReporter;
    private final EscortDaemonContext daemonContext;

    RunnableLauncher(ProcessInfo processInfo, ProcessStatusReporter statusReporter, EscortDaemonContext daemonContext){
        this.processInfo = processInfo;
        this.statusReporter = statusReporter;
        this.daemonContext = daemonContext;

        // record with the original processInfo data
        statusReporter.report(processInfo);
    }

    @Override
    public void run() {
        LOGGER.trace("run, start {}", processInfo);

        processInfo.setStatus(ProcessInfo.Status.STARTED);
        processInfo.setStartTime(new Date());

        // With a startup interval of 500 ms or less, the reporter sees only the initial state and
        // the final outcome. At 800 ms it also sees STARTED with its start time.
        if(processInfo.getStartupIntervalMs() > LOG_ACTION_START_DELAY_MS) {
            statusReporter.report(processInfo);
        }

        // The child writes to this process's own output, so a full pipe can never stall it.
        ProcessBuilder processBuilder = new ProcessBuilder(processInfo.getCommandLine()).inheritIO();
        try {
            LOGGER.info("Executing {}",processInfo);

            Process process = processBuilder.start();
            // This blocks the pool thread until the child exits, so a long process holds one
            // worker for its whole run.
            int exitCode = process.waitFor();

            LOGGER.info("Finished {}",processInfo);

            // A non-zero exit code marks a failed run, which sends no done notification.
            if (exitCode != 0) {
                processInfo.setStatus(ProcessInfo.Status.FAILED);
                processInfo.setMessage("Exit code: "+exitCode);
            } else {
                processInfo.setStatus(ProcessInfo.Status.FINISHED);

                notifyWebServers(processInfo);
            }
        }
        catch(IOException|InterruptedException e){
            processInfo.setStatus(ProcessInfo.Status.FAILED);
            processInfo.setMessage("Execution exception: "+e.getMessage());
            LOGGER.error("Execution exception: ", e);
            if (e instanceof InterruptedException) {
                // Sets the interrupt flag again, because throwing InterruptedException cleared it,
                // so the executor thread still shows the interruption.
                Thread.currentThread().interrupt();
            }
        }

        // The outcome is reported after a normal exit and after a caught IOException or
        // InterruptedException alike.
        statusReporter.report(processInfo);

        LOGGER.trace("run, end {}", processInfo);
    }

    private void notifyWebServers(ProcessInfo processInfo) {
        WebCaller webCaller = new WebCaller(daemonContext);

        Map<String,String> params = new HashMap<>();
        params.put("sender","launcher");
        params.put("process",processInfo.getProcessCode());
        params.put("client",processInfo.getClientCode());
        params.put("user",processInfo.getUsername());
        params.put("msg","done");

        // The notice carries the sender, process, client, user and a done message, and
        // WebCaller.notifyReady sends it.
        webCaller.notifyReady(params, false);
    }

    /**
     * Package-private accessor that ProcessLauncherImpl.getStatus uses to read the shared record.
     */
    ProcessInfo getProcessInfo(){
        return processInfo;
    }
}

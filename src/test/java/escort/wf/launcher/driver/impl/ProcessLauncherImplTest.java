/*
 * Drives a ProcessLauncher built over a daemon context whose properties name the commands,
 * recording every status report as text. The first test blocks the only executor thread so three
 * launches queue. It checks what is listed and reported while they wait, then releases the thread
 * and checks that they run in submission order. The second test checks that a command exiting with
 * a non-zero code is reported as failed.
 */
package escort.wf.launcher.driver.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import escort.server.properties.PropertyLoader;
import escort.wf.config.EscortDaemonContext;
import escort.wf.launcher.driver.ProcessInfo;
import escort.wf.launcher.driver.ProcessLauncher;
import escort.wf.launcher.driver.ProcessLauncherBuilder;

class ProcessLauncherImplTest {

    @Test
    void queuedLaunchesAreListedPerClientAndReportStartedAfterTheirWait() throws Exception {
        File config = File.createTempFile("launcher", ".properties");
        config.deleteOnExit();
        // Each escort.launcher.cmd.CODE property maps a process code to its command; MISSING
        // points at a path that cannot be run.
        Files.write(config.toPath(), "escort.launcher.cmd.TRUE=true\nescort.launcher.cmd.MISSING=/no/such/command\n"
                .getBytes(StandardCharsets.UTF_8));
        EscortDaemonContext context = new EscortDaemonContext(new PropertyLoader(config.getAbsolutePath()), false);
        // With a single worker thread, launches run one at a time in queue order.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        context.setExecutorService(executor);
        // Reports arrive from the worker thread, so the list is synchronized.
        List<String> reports = Collections.synchronizedList(new ArrayList<>());
        ProcessLauncherBuilder builder = new ProcessLauncherBuilder();
        builder.setDaemonContext(context);
        builder.setProcessStatusReporterProvider(client -> info -> reports.add(client + " " + info.getStatus()));
        ProcessLauncher launcher = builder.build();

        // The first task holds the only thread until release is counted down, so none of the
        // launches below can start yet.
        CountDownLatch release = new CountDownLatch(1);
        executor.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        executor.execute(() -> { });
        ProcessInfo first = launcher.launch("DEMO", "#test", "TRUE", null);
        ProcessInfo other = launcher.launch("OTHER", "#test", "MISSING", null);
        ProcessInfo second = launcher.launch("DEMO", "#test", "TRUE", List.of("x"));

        // While queued, DEMO's status lists both of its launches and not OTHER's, and only
        // SUBMITTED has been reported so far.
        assertEquals(List.of(first, second), launcher.getStatus("DEMO"));
        assertEquals(List.of("DEMO SUBMITTED", "OTHER SUBMITTED", "DEMO SUBMITTED"), reports);

        Thread.sleep(600);
        release.countDown();
        // shutdown still runs every queued task, and awaitTermination waits until they have all
        // finished.
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));

        assertEquals(List.of("DEMO SUBMITTED", "OTHER SUBMITTED", "DEMO SUBMITTED", "DEMO STARTED", "DEMO FINISHED",
                "OTHER STARTED", "OTHER FAILED", "DEMO STARTED", "DEMO FINISHED"), reports);
        // The message wraps the IOException raised when starting a program that does not exist.
        assertTrue(other.getMessage().startsWith("Execution exception: Cannot run program \"/no/such/command\""),
                other.getMessage());
        // Launches no longer appear in the status once they have ended.
        assertEquals(List.of(), launcher.getStatus("DEMO"));
    }

    @Test
    void nonZeroExitCodeFailsTheLaunch() throws Exception {
        File config = File.createTempFile("launcher", ".properties");
        config.deleteOnExit();
        // The \\n in the Java string becomes a \n escape in the properties file, which turns into
        // a newline in the value. The command's arguments therefore come out as sh, -c and exit 3.
        Files.write(config.toPath(), "escort.launcher.cmd.EXIT=sh\\n-c\\nexit 3\n".getBytes(StandardCharsets.UTF_8));
        EscortDaemonContext context = new EscortDaemonContext(new PropertyLoader(config.getAbsolutePath()), false);
        List<String> reports = Collections.synchronizedList(new ArrayList<>());
        ProcessLauncherBuilder builder = new ProcessLauncherBuilder();
        builder.setDaemonContext(context);
        builder.setProcessStatusReporterProvider(client -> info -> reports.add(info.getStatus() + " " + info.getMessage()));

        ProcessInfo info = builder.build().launch("DEMO", "#test", "EXIT", null);
        // No executor was set, so the context supplies its own. Shutting it down and waiting lets
        // the launch finish before the checks.
        context.getExecutorService().shutdown();
        assertTrue(context.getExecutorService().awaitTermination(10, TimeUnit.SECONDS));

        assertEquals("FAILED Exit code: 3", reports.get(reports.size() - 1), reports.toString());
        assertEquals(ProcessInfo.Status.FAILED, info.getStatus());
    }
}

/*
 * Starts the RMI daemon in a separate JVM and checks it end to end, then checks how the
 * high-availability runners behave without it. The first test points the daemon at a test
 * database, a temporary log directory and a local HTTP listener for completion notices. It waits
 * for the daemon's HTTP endpoint, calls every exported engine through the registry or the runners,
 * and stops the daemon with an HTTP command. The second test runs the assignments runner with the
 * default, disable and force settings against ports where nothing listens.
 */
package escort.wf.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.rmi.registry.LocateRegistry;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.remoting.rmi.RmiProxyFactoryBean;

import com.sun.net.httpserver.HttpServer;

import escort.TestDatabase;
import escort.server.properties.PropertyLoader;
import escort.server.util.Networking;
import escort.TestDatabase.Result;
import escort.wf.assignments.cmd.HighAvailabilityRunner;
import escort.wf.config.EscortDaemonContext;
import escort.wf.kpi.rmi.client.HighAvailabilityKpiEngineProvider;
import escort.wf.launcher.cmd.RemoteRunner;
import escort.wf.mgmt.engine.MgmtEngine;

class RmiServerRunnerTest {

    @TempDir
    Path dir;

    @Test
    void daemonExportsTheEnginesServesHighAvailabilityCallsAnswersItsHttpCommandsAndStops() throws Exception {
        // Collects the completion notices the daemon sends; the handler runs on the server's own
        // thread, so the list is concurrent.
        List<String> notices = new CopyOnWriteArrayList<>();
        HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        listener.createContext("/", exchange -> {
            notices.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        listener.start();
        // The daemon answers HTTP on port and hosts its RMI registry on port + 1, so a block of
        // free ports is needed.
        int port = freePorts();
        try (TestDatabase db = TestDatabase.create()) {
            append(db.configFile, "disp.rmi.registry.port=" + port, "log.dir=" + dir,
                    "completion.notify.urls=http://127.0.0.1:" + listener.getAddress().getPort() + "/notify");
            // the configuration is named only in the argument file
            Path arguments = Files.writeString(dir.resolve("args"), "-i\n" + db.configFile + "\n");
            File output = dir.resolve("daemon.out").toFile();
            // The daemon runs in its own JVM on this test's class path. Its stdout and stderr both
            // go to daemon.out, which the failure messages below print.
            Process daemon = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-cp", System.getProperty("java.class.path"), RmiServerRunner.class.getName(), "-a", arguments.toString())
                    .redirectErrorStream(true).redirectOutput(output).start();
            try {
                waitForHttp(daemon, port, output);
                // All five engines are bound in the registry once HTTP answers.
                assertEquals(Set.of("dispositioner", "assignments", "launcher", "kpis", "mgmt"),
                        Set.of(LocateRegistry.getRegistry("127.0.0.1", port + 1).list()));

                // The proxy calls the mgmt engine over RMI. The daemon's log, written into dir,
                // holds exactly one matching line for mgmt.
                RmiProxyFactoryBean proxy = new RmiProxyFactoryBean();
                proxy.setServiceInterface(MgmtEngine.class);
                proxy.setServiceUrl("rmi://127.0.0.1:" + (port + 1) + "/mgmt");
                proxy.afterPropertiesSet();
                String log = ((MgmtEngine) proxy.getObject()).getLog(new Date(0), new Date(System.currentTimeMillis() + 60000),
                        "Started service 'mgmt'", 10, 0);
                assertEquals(1, log.split("\n").length, log);

                // With disp.rmi=force each runner must use the daemon with no local fallback, as
                // the second test shows.
                File force = append(dir.resolve("force.properties").toFile(), "disp.rmi=force");
                Result run = db.run(HighAvailabilityRunner.class, "-i", force.getPath(), "-c", "DEMO");
                assertEquals(0, run.exitCode, run.toString());
                // The assignments run logged one START row and one END row on the WORKLOAD
                // resource.
                assertEquals(List.of("START", "END"), db.jdbc.queryForList("SELECT action FROM wf.activity_log WHERE resource = 'WORKLOAD' ORDER BY id", String.class));
                Result disp = db.run(escort.wf.disp.cmd.HighAvailabilityRunner.class, "-i", force.getPath(), "-c", "DEMO", "-A");
                assertEquals(0, disp.exitCode, disp.toString());
                assertEquals(1, db.jdbc.queryForObject("SELECT count(*) FROM wf.disp_session", Integer.class));
                Result launch = db.run(RemoteRunner.class, "-i", force.getPath(), "-c", "DEMO", "-p", "ECHO");
                assertEquals(0, launch.exitCode, launch.toString());
                // The KPI client reads the test configuration plus the force file and calls
                // updateKpis on the engine it gets for DEMO. This leaves three federated KPI rows.
                EscortDaemonContext client = new EscortDaemonContext(new PropertyLoader(db.configFile.getPath(), force.getPath()), false);
                new HighAvailabilityKpiEngineProvider(client).get("DEMO").updateKpis("DEMO");
                client.dispose();
                assertEquals(3, db.jdbc.queryForObject("SELECT count(*) FROM wf.kpi_federated", Integer.class));
                // the launched process ends in the daemon after the runner returns
                for (int attempt = 0; attempt < 100 && notices.size() < 4; attempt++) {
                    // Waits up to 100 times for 100 ms, about 10 seconds, stopping early once four
                    // notices have arrived.
                    Thread.sleep(100);
                }
                assertEquals(4, notices.size(), notices.toString());
                // Notices may arrive in any order, hence the set. %21 and %23 are the URL
                // encodings of ! and #, so the users are !utility, #nemo and #cmd; the KPI notice
                // carries no user.
                assertEquals(Set.of("/notify?msg=done&sender=assignments&client=DEMO&user=%21utility",
                        "/notify?msg=done&sender=dispositioner&client=DEMO&user=%23nemo",
                        "/notify?msg=done&sender=kpi&client=DEMO",
                        "/notify?msg=done&process=ECHO&sender=launcher&client=DEMO&user=%23cmd"), Set.copyOf(notices));

                assertEquals("NO", http(port, "cmd=daemonActive"));
                // When the machine's default address is not loopback, connecting to the HTTP port
                // through it must fail. This shows the port is bound to loopback only.
                String otherAddress = Networking.getDefaultIpAddress();
                if (!InetAddress.getByName(otherAddress).isLoopbackAddress()) {
                    assertThrows(IOException.class, () -> new Socket(otherAddress, port).close());
                }
                // Each command answers with a fixed line; an unmapped cmd echoes back its path and
                // query.
                assertEquals("Cleared workflow-backend cache\n", http(port, "cmd=clearCache"));
                assertEquals("Cleared workflow-backend cache for DEMO\n", http(port, "cmd=clearCache&client=DEMO"));
                assertEquals("Flushed workflow-backend configuration\n", http(port, "cmd=flushConfig"));
                assertEquals("No mapped action: /backend?cmd=go\n", http(port, "cmd=go"));
                // stop answers with an empty body, and the daemon must then exit with 0 within 30
                // seconds.
                assertEquals("", http(port, "cmd=stop"));
                assertTrue(daemon.waitFor(30, TimeUnit.SECONDS), Files.readString(output.toPath()));
                assertEquals(0, daemon.exitValue());
            } finally {
                // Kills the daemon if an assertion failed before it stopped; after a clean exit
                // this has no effect.
                daemon.destroyForcibly();
                listener.stop(0);
            }
        }
    }

    @Test
    void highAvailabilityRunnersFallBackToLocalWhenTheDaemonIsDown() throws Exception {
        try (TestDatabase db = TestDatabase.create()) {
            // Nothing listens on the chosen ports, so every attempt to reach the daemon fails.
            append(db.configFile, "disp.rmi.registry.port=" + freePorts(), "log.dir=" + dir);
            String failover = "failed, using local instance";

            // With no disp.rmi setting, the runner tries the daemon, logs the failover message and
            // then runs locally.
            Result enabled = db.run(HighAvailabilityRunner.class, "-c", "DEMO");
            assertEquals(0, enabled.exitCode, enabled.toString());
            assertTrue(enabled.output.contains(failover), enabled.toString());

            File disable = append(dir.resolve("disable.properties").toFile(), "disp.rmi=disable");
            // disable skips the daemon entirely, so no failover message appears.
            Result disabled = db.run(HighAvailabilityRunner.class, "-i", disable.getPath(), "-c", "DEMO");
            assertEquals(0, disabled.exitCode, disabled.toString());
            assertFalse(disabled.output.contains(failover), disabled.toString());

            File force = append(dir.resolve("force.properties").toFile(), "disp.rmi=force");
            // force refuses to run locally and exits with 1 on the refused connection.
            Result forced = db.run(HighAvailabilityRunner.class, "-i", force.getPath(), "-c", "DEMO");
            assertEquals(1, forced.exitCode, forced.toString());
            assertTrue(forced.output.contains("Connection refused"), forced.toString());

            // Only the two local runs ended, so there are two END rows.
            assertEquals(2, db.jdbc.queryForObject("SELECT count(*) FROM wf.activity_log WHERE action = 'END'", Integer.class));
        }
    }

    /**
     * Creates the file if needed and appends the lines, each ending in a newline. It returns the
     * file so callers can pass it straight to -i.
     */
    private static File append(File file, String... lines) throws IOException {
        Files.writeString(file.toPath(), String.join("\n", lines) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return file;
    }

    /**
     * A port whose next five ports are free too: HTTP, registry and the services above it.
     */
    private static int freePorts() {
        while (true) {
            // Picks a port from 20000 to 39999 and binds it along with port + 1 through port + 6.
            // All seven sockets close on return, and any bind failure moves on to another port.
            int port = ThreadLocalRandom.current().nextInt(20000, 40000);
            try (ServerSocket a = new ServerSocket(port); ServerSocket b = new ServerSocket(port + 1);
                 ServerSocket c = new ServerSocket(port + 2); ServerSocket d = new ServerSocket(port + 3);
                 ServerSocket e = new ServerSocket(port + 4); ServerSocket f = new ServerSocket(port + 5);
                 ServerSocket g = new ServerSocket(port + 6)) {
                return port;
            } catch (IOException busy) {
                // try another
            }
        }
    }

    private static String http(int port, String query) throws IOException {
        // GETs /backend on loopback and returns the body as UTF-8. A refused connection surfaces
        // as an IOException, which waitForHttp relies on.
        try (InputStream input = new URL("http://127.0.0.1:" + port + "/backend?" + query).openStream()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void waitForHttp(Process daemon, int port, File output) throws Exception {
        // Makes up to 300 tries 200 ms apart, about a minute. Each failed try first checks that
        // the daemon is still alive, so a crashed start fails at once and shows its output.
        for (int attempt = 0; attempt < 300; attempt++) {
            try {
                http(port, "cmd=daemonActive");
                return;
            } catch (IOException notYet) {
                assertTrue(daemon.isAlive(), Files.readString(output.toPath()));
                Thread.sleep(200);
            }
        }
        throw new AssertionError("The daemon did not answer: " + Files.readString(output.toPath()));
    }
}

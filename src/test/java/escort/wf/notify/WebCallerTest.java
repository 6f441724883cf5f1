/*
 * Checks that WebCaller.notifyReady sends its parameters to each URL listed in
 * completion.notify.urls, using a local HttpServer that records the request URIs.
 */
package escort.wf.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import escort.server.properties.PropertyLoader;
import escort.wf.config.EscortDaemonContext;

class WebCallerTest {

    @Test
    void notifyReadySendsTheParametersToEveryUrlAndLeavesOutNullValues(@TempDir Path dir) throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 takes any free port. The handler records each URI and answers 200 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Path config = Files.writeString(dir.resolve("c.properties"),
                    "completion.notify.urls=" + base + "/one\\n" + base + "/two?key=1\n");
            EscortDaemonContext daemonContext = new EscortDaemonContext(new PropertyLoader(config.toString()), false);
            // The expected query strings follow the insertion order that a LinkedHashMap keeps,
            // and the null user must be left out of them.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("sender", "dispositioner");
            params.put("client", "DEMO");
            params.put("user", null);
            params.put("msg", "done");

            new WebCaller(daemonContext).notifyReady(params, false);

            // The second URL keeps its own key=1 and gets the parameters after an &. Both requests
            // are recorded, in URL order, by the time notifyReady returns.
            assertEquals(List.of("/one?sender=dispositioner&client=DEMO&msg=done",
                    "/two?key=1&sender=dispositioner&client=DEMO&msg=done"), requests);
        } finally {
            server.stop(0);
        }
    }
}

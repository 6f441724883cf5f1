/*
 * Serves a small plain-text control endpoint on the JDK's built-in HTTP server, on the configured
 * port under /backend, bound only to loopback addresses of interfaces that are up. Each request's
 * query string is turned into a name-to-value map, and the cmd entry picks an action: clear the
 * whole cache or one client's part of it, flush configuration, report whether remote calls are in
 * progress, or stop the daemon. The stop command returns a task instead of acting at once, so the
 * reply is written and the exchange closed before shutdown runs on the daemon's executor. Started
 * servers are kept in a list so shutdown can stop them.
 */
package escort.wf.rmi.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import escort.server.cache.CompoundKey;
import escort.server.util.Networking;
import escort.wf.config.EscortDaemonContext;
import escort.wf.rmi.RmiConfig;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpConnector implements HttpHandler {

    private static final String CONTEXT_PATH = "/backend";
    private static final String CMD_PARAM = "cmd";
    private static final String CLIENT_PARAM = "client";
    private static final String CLEAR_CACHE_CMD = "clearCache";
    private static final String FLUSH_CONFIG_CMD = "flushConfig";
    private static final String IS_DAEMON_ACTIVE_CMD = "daemonActive";
    private static final String STOP_DAEMON = "stop";

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final EscortDaemonContext daemonContext;

    /**
     * Gives the number of remote calls in progress; checkDaemonActive treats any value above zero
     * as active.
     */
    private final IntSupplier activeCountSupplier;

    /**
     * Filled by start and emptied by shutdown.
     */
    private final ArrayList<HttpServer> listeners = new ArrayList<>();

    public HttpConnector(EscortDaemonContext daemonContext,
                         IntSupplier activeCountSupplier) {
        this.daemonContext = daemonContext;
        this.activeCountSupplier = activeCountSupplier;
    }

    /**
     * Binds one server per loopback address on the same port; a bind that fails is only logged, so
     * start can return normally with no listener running.
     */
    public void start() throws IOException {
        int httpPort = RmiConfig.getHttpPort(this.daemonContext.getConfigProvider());
        List<InetAddress> inetAddresses;
        try {
            inetAddresses = Networking.getInetAddressStream(
                    (iface) -> {
                        try {
                            return iface.isUp();
                        } catch (SocketException e) {
                            return false;
                        }
                    }
            ).collect(Collectors.toList());
        } catch (IOException e) {
            throw new RuntimeException("Failed to fetch network address info");
        }
        for (InetAddress address : inetAddresses) {
            // The commands carry no credentials, so they are served on the loopback addresses only.
            if (!address.isLoopbackAddress()) {
                continue;
            }
            try {
                InetSocketAddress socketAddress = new InetSocketAddress(address, httpPort);
                // A backlog of 0 lets the JDK use its default queue length.
                HttpServer server = HttpServer.create(socketAddress, 0);
                server.createContext(CONTEXT_PATH, this);
                server.start();
                // Added only after a successful start, so shutdown stops just the servers that are
                // actually running.
                listeners.add(server);
                logger.info("Started HTTP listener on http://{}:{}{}",
                        address.getHostAddress(), httpPort, CONTEXT_PATH);
            } catch (IOException e) {
                logger.warn("Failed to create internal HTTP listener on {}", address.getHostAddress());
            }
        }
        listeners.trimToSize();
    }

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        // Holds a follow-up task that must run only after the response is complete and the
        // exchange is closed.
        Runnable postRequestRunnable = null;
        try {
            Map<String, String> queryMap = buildQueryMap(httpExchange.getRequestURI().getQuery());
            httpExchange.getResponseHeaders().add("Content-Type", "text/plain; charset=" + StandardCharsets.UTF_8.name());
            // Length 0 means a chunked body of unknown length; the status is 200 even for unknown
            // commands, which are reported in the body.
            httpExchange.sendResponseHeaders(200, 0);
            // Closing the print stream ends the body; the finally below still closes the exchange
            // if parsing or processing throws.
            try (PrintStream printStream = new PrintStream(httpExchange.getResponseBody(), false, StandardCharsets.UTF_8)) {
                postRequestRunnable = processRequest(queryMap, httpExchange, printStream);
            }
        } finally {
            httpExchange.close();
        }
        // Submitted after close, so the client already has its reply when shutdown stops the
        // listeners and exits the JVM.
        if (postRequestRunnable != null) {
            this.daemonContext.getExecutorService().submit(postRequestRunnable);
        }
    }

    /**
     * Splits on '&' and then on the first '=', so values may contain '='; values and bare names
     * are URL-decoded, names given with a value are not, and a later duplicate name overwrites an
     * earlier one. Example: "cmd=clearCache&client=X1&verbose" gives cmd→clearCache, client→X1,
     * verbose→verbose.
     */
    private Map<String, String> buildQueryMap(String query) {
        if (query == null) {
            // No query yields an empty map, which processRequest reports as an unmapped action.
            return new HashMap<>();
        }
        String[] params = query.split("&");
        Map<String, String> resultMap = new HashMap<>(params.length);
        for (String param : params) {
            try {
                int equalPos = param.indexOf('=');
                if (equalPos > -1) { // Param contains a '=' value assignment.
                    String name = param.substring(0, equalPos);
                    String value = param.substring(equalPos + 1, param.length());
                    resultMap.put(name, URLDecoder.decode(value, StandardCharsets.UTF_8.name()));
                } else { // Param only has the name.
                    param = URLDecoder.decode(param, StandardCharsets.UTF_8.name());
                    resultMap.put(param, param);
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported, so this is not expected to run; a skipped parameter
                // is simply absent from the map.
                logger.error("Couldn't process parameter {}", param);
            }
        }
        return resultMap;
    }

    /**
     * Returns a task to run after the response, or null when the command was handled inline.
     */
    private Runnable processRequest(Map<String, String> queryMap, HttpExchange httpExchange, PrintStream printStream) {
        String command = queryMap.get(CMD_PARAM);
        if (CLEAR_CACHE_CMD.equals(command)) {
            clearCache(queryMap, printStream);
        } else if (FLUSH_CONFIG_CMD.equals(command)) {
            flushConfig(queryMap, printStream);
        } else if (IS_DAEMON_ACTIVE_CMD.equals(command)) {
            this.checkDaemonActive(queryMap, printStream);
        } else if (STOP_DAEMON.equals(command)) {
            logger.info("workflow-backend received EXIT signal, shutting down ...");
            // Returning the method reference defers shutdown to handle, after the reply has been
            // sent.
            return this::shutdown;
        } else {
            printStream.println("No mapped action: " + httpExchange.getRequestURI());
        }
        return null;
    }

    /**
     * Runs on an executor thread: stops each listener with no grace delay, disposes the daemon
     * context, then terminates the JVM with status 0.
     */
    private void shutdown() {
        List<HttpServer> listeners = this.listeners;
        for (HttpServer listener : listeners) {
            listener.stop(0);
        }
        listeners.clear();
        this.daemonContext.dispose();
        System.exit(0);
    }

    /**
     * Without a client parameter the whole cache is cleared; with one, only keys matched by a
     * CompoundKey built from the client code and three ANY_KEY wildcards are removed.
     */
    private void clearCache(Map<String, String> queryMap, PrintStream printStream) {
        String clientCode = queryMap.get(CLIENT_PARAM);
        if (clientCode != null) {
            CompoundKey clientKey = new CompoundKey(clientCode, CompoundKey.ANY_KEY, CompoundKey.ANY_KEY,
                    CompoundKey.ANY_KEY);
            this.daemonContext.getCache().clear(key -> clientKey.matches(key));
            printStream.println("Cleared workflow-backend cache for " + clientCode);
            logger.info("Cleared workflow-backend cache for {}", clientCode);
        } else {
            this.daemonContext.getCache().clear();
            printStream.println("Cleared workflow-backend cache");
            logger.info("Cleared workflow-backend cache");
        }
    }

    private void flushConfig(Map<String, String> queryMap, PrintStream printStream) {
        this.daemonContext.getConfigProvider().flushConfig();
        printStream.println("Flushed workflow-backend configuration");
        logger.info("Flushed workflow-backend configuration");
    }

    private void checkDaemonActive(Map<String, String> queryMap, PrintStream printStream) {
        // Uses print, not println, so the body is exactly YES or NO for a caller to compare.
        boolean isDaemonActive = activeCountSupplier.getAsInt() > 0;
        printStream.print(isDaemonActive ? "YES" : "NO");
    }

}

/*
 * Configures Logback from an XML file on the classpath and passes the application properties in as
 * context properties. It then routes java.util.logging into SLF4J by removing the JUL handlers and
 * installing the bridge. Removed handlers are remembered per logger, so finalize or a failed setup
 * can uninstall the bridge and attach them again. The first initialize call creates the single
 * instance, and later calls ignore their properties.
 */
package escort.wf.config;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.springframework.core.io.ClassPathResource;

public class LogConfigurer {

    private static final String LOG_CONFIG_FILE_PROPERTY_NAME = "log.config.file";
    private static final String DEFAULT_LOG_CONFIG_FILE_NAME = "escort-logback.xml";

    private static LogConfigurer INSTANCE;

    private final Map<String, String> applicationProperties;

    /**
     * Sets per logger keep a handler from being recorded twice when a logger is handled both
     * directly and through the name enumeration.
     */
    private final Map<java.util.logging.Logger, Set<Handler>> recoveryMap = new HashMap<>();

    private boolean finalized = false;

    private LogConfigurer(Map<String, String> applicationProperties) {
        this.applicationProperties = applicationProperties;
        initializeSlf4jLogging();
    }

    /**
     * Keeps keys that start with "log." and maps all others to null; for example "log.level" stays
     * and "db.url" becomes null.
     */
    public static Function<String, String> getLogPropKeyTransformer() {
        return key -> (key.startsWith("log.") ? key : null);
    }

    /**
     * A null map becomes an empty one, so getLogConfigFile falls back to the default file name.
     */
    public static LogConfigurer initialize(Map<String, String> properties) {
        if (INSTANCE == null) {
            INSTANCE = new LogConfigurer(properties != null ? properties : new HashMap<>(0));
        }
        return INSTANCE;
    }

    /**
     * Public, so it can be called directly as well as by the runtime; the flag makes it act once.
     */
    @Override
    public void finalize() {
        if (!finalized) {
            SLF4JBridgeHandler.uninstall();
            reEnableJulHandlers();
            finalized = true;
        }
    }

    private void initializeSlf4jLogging() {
        try {
            // The file is found first, so a missing file leaves the current configuration in place.
            File configFile = getLogConfigFile();
            LoggerContext loggerContext = ((LoggerContext) LoggerFactory.getILoggerFactory());
            // reset discards the current Logback configuration before the file is applied.
            loggerContext.reset();

            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(loggerContext);

            // Properties are set before doConfigure, so ${...} references in the XML can resolve
            // to them.
            applicationProperties.forEach(
                    (key, value) -> loggerContext.putProperty(key.toString(), value.toString())
            );

            configurator.doConfigure(configFile);

            loggerContext.getLogger(LogConfigurer.class)
                    .debug("Initialized SLF4J logging system for Escort from {}", configFile);

            // Handlers are removed before the bridge is installed, so JUL records reach SLF4J
            // instead of the old JUL handlers.
            disableJulHandlers();

            SLF4JBridgeHandler.install();
        } catch (Exception ex) {
            // We don't want this to impact startup, so just display a message
            // *and* default to JDK logging & warnings
            ex.printStackTrace();
            // The fallback undoes any partial switch: it removes the bridge and attaches the
            // recorded JUL handlers again.
            SLF4JBridgeHandler.uninstall();
            reEnableJulHandlers();
            Logger.getAnonymousLogger().severe("LogConfigurer FAILED: " + ex);
        }
    }

    private File getLogConfigFile() throws IOException {
        String fileName = applicationProperties.getOrDefault(LOG_CONFIG_FILE_PROPERTY_NAME,
                DEFAULT_LOG_CONFIG_FILE_NAME);
        // getFile throws IOException when the resource is missing or is not a plain file, which
        // sends setup into the fallback path.
        return new ClassPathResource(fileName).getFile();
    }

    private void disableJulHandlers() {
        Logger globalLogger = Logger.getLogger("global");
        Logger rootLogger = globalLogger;
        // Walks the global logger's parent chain up to the JUL root logger.
        while (rootLogger.getParent() != null) {
            rootLogger = rootLogger.getParent();
        }
        disableJulLoggerHandlers(globalLogger, true);
        // The anonymous logger has no registered name, so the enumeration below never reaches it.
        disableJulLoggerHandlers(Logger.getAnonymousLogger(), true);
        disableJulLoggerHandlers(rootLogger, true);

        LogManager logManager = LogManager.getLogManager();
        Enumeration<String> loggerNames = logManager.getLoggerNames();
        while (loggerNames.hasMoreElements()) {
            String loggerName = loggerNames.nextElement();
            Logger logger = logManager.getLogger(loggerName);
            if (logger != null) {
                disableJulLoggerHandlers(logger, false);
            }
        }
    }

    /**
     * Every handler removed here is recorded in recoveryMap first, whatever the recoverable
     * argument says.
     */
    private void disableJulLoggerHandlers(Logger logger, boolean recoverable) {
        recoverable = true;
        Handler[] handlers = logger.getHandlers();
        if (handlers != null && handlers.length > 0) {
            Set<Handler> loggerHandlers = null;
            for (Handler handler : handlers) {
                if (recoverable) {
                    if (loggerHandlers == null) {
                        loggerHandlers = recoveryMap.computeIfAbsent(logger, 
                                key -> new HashSet<>(handlers.length));
                    }
                    loggerHandlers.add(handler);
                }
                logger.removeHandler(handler);
            }
            // Parent handlers are switched on so records flow up to the root logger, where the
            // SLF4J bridge handler is attached.
            logger.setUseParentHandlers(true);
        }
    }

    private void reEnableJulHandlers() {
        for (Map.Entry<Logger, Set<Handler>> entry : recoveryMap.entrySet()) {
            Logger logger = entry.getKey();
            Set<Handler> loggerHandlers = entry.getValue();
            loggerHandlers.forEach((handler) -> {
                // Removing before adding keeps a handler that is still attached from being
                // attached twice.
                logger.removeHandler(handler);
                logger.addHandler(handler);
            });
        }
        // Cleared so a second restore has nothing left to attach.
        recoveryMap.clear();
    }
}

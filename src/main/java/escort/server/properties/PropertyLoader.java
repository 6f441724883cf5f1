package escort.server.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.slf4j.LoggerFactory;

/**
 * Configuration read from a list of properties files; a key found in several files takes the value
 * from the last one.
 */
public class PropertyLoader implements ConfigProvider {

    private final String[] fileNames;
    /**
     * Properties is a Hashtable, so each single get or put locks this object and waits while
     * flushConfig holds the lock.
     */
    private final Properties config = new Properties();
    private final List<Runnable> flushListeners = new CopyOnWriteArrayList<>();

    /**
     * @param fileNames file paths in loading order; null entries, or a null array, are skipped
     */
    public PropertyLoader(String... fileNames) {
        // Cloned so that later changes to the caller's array do not change which files a flush
        // reads.
        this.fileNames = fileNames != null ? fileNames.clone() : new String[0];
        // A missing or unreadable file makes construction fail with UncheckedIOException.
        config.putAll(loadFiles());
    }

    @Override
    public Properties getConfig() {
        return config;
    }

    @Override
    public Map<String, String> getMap(Function<String, String> keyTransformer) {
        Map<String, String> result = new HashMap<>();
        // stringPropertyNames returns a snapshot of the keys, so concurrent changes do not disturb
        // this loop.
        for (String key : config.stringPropertyNames()) {
            String newKey = keyTransformer.apply(key);
            if (newKey != null) {
                result.put(newKey, config.getProperty(key));
            }
        }
        return result;
    }

    /**
     * The files are read in full before the live configuration is touched, so a failed read
     * leaves it as it was. Keys no longer in the files are removed, including values set at run
     * time.
     */
    @Override
    public void flushConfig() {
        Properties reloaded = loadFiles();
        synchronized (config) {
            // Updated in place rather than replaced, because getConfig hands out this very object.
            config.keySet().retainAll(reloaded.keySet());
            config.putAll(reloaded);
        }
        for (Runnable listener : flushListeners) {
            try {
                listener.run();
            } catch (RuntimeException e) {
                LoggerFactory.getLogger(PropertyLoader.class).error("Configuration flush listener failed", e);
            }
        }
    }

    @Override
    public void registerFlushListener(Runnable listener) {
        flushListeners.add(listener);
    }

    private Properties loadFiles() {
        Properties properties = new Properties();
        // Properties.load overwrites keys already present, which is what makes later files win.
        for (String fileName : fileNames) {
            if (fileName == null) {
                continue;
            }
            // A relative path is resolved against the process working directory.
            try (InputStream input = Files.newInputStream(Paths.get(fileName))) {
                properties.load(input);
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to load configuration file " + fileName, e);
            }
        }
        return properties;
    }
}

/*
 * Static helpers for user names marked with a "#" system prefix, a pattern that splits text into
 * trimmed lines, and a way to resolve a config file name to an absolute path.
 */
package escort.wf.config;

import java.io.IOException;
import java.util.regex.Pattern;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * Class that store different default config options
 */
public class DefaultConfig {

    private static final String SYSTEM_USER_PREFIX = "#";
    private static final String ANONYMOUS_USER = SYSTEM_USER_PREFIX + "nemo";

    /**
     * Matches a run of CR/LF characters together with the whitespace around it, so blank lines
     * collapse and split pieces carry no edge whitespace.
     */
    public static final Pattern LINE_SPLIT_PATTERN = Pattern.compile("\\s*[\\r\\n]+\\s*");

    /**
     * Applying this twice gives the same result as once. Null or empty gives the anonymous system
     * user; "bob" becomes "#bob", and "#bob" is returned unchanged.
     */
    public static String ensureSystemUser(String user) {
        if (user == null || user.isEmpty()) {
            return ANONYMOUS_USER;
        }
        if (user.startsWith(SYSTEM_USER_PREFIX)) {
            return user;
        }
        return SYSTEM_USER_PREFIX + user;
    }

    /**
     * Null counts as a system user here, matching ensureSystemUser, which turns null into a
     * prefixed name.
     */
    public static boolean isSystemUser(String user) {
        return user == null || user.startsWith(SYSTEM_USER_PREFIX);
    }

    /**
     * A leading "/" means a filesystem path, and anything else a classpath resource. Returns null
     * for null or empty input, a missing resource, or one that getFile cannot expose as a file.
     */
    public static String processConfigurationFileName(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }
        Resource resource = fileName.startsWith("/")
                ? new FileSystemResource(fileName)
                : new ClassPathResource(fileName);
        if (resource.exists()) {
            try {
                return resource.getFile().getAbsolutePath();
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }
}

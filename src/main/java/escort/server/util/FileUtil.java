package escort.server.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StreamUtils;

/**
 * Reads whole files and classpath resources as UTF-8 text.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * @param name resource path from the classpath root
     * @throws UncheckedIOException if the resource is missing or cannot be read
     */
    public static String loadClasspathResource(String name) {
        // ClassPathResource ignores a leading "/" in this form.
        return loadText(new ClassPathResource(name));
    }

    /**
     * @param name resource path relative to the anchor class's package, or from the classpath
     *        root when it starts with "/"
     * @throws UncheckedIOException if the resource is missing or cannot be read
     */
    public static String loadResource(Class<?> anchor, String name) {
        return loadText(new ClassPathResource(name, anchor));
    }

    public static String readFileToString(File file) throws IOException {
        // Reads the whole file into memory and decodes it as UTF-8 whatever the platform default
        // is. Malformed bytes become replacement characters.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String loadText(ClassPathResource resource) {
        // try-with-resources closes the stream even when copying fails.
        try (InputStream input = resource.getInputStream()) {
            return StreamUtils.copyToString(input, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to load " + resource.getDescription(), e);
        }
    }
}

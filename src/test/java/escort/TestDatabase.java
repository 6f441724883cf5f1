package escort;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.util.StreamUtils;

/**
 * A fresh database on the local PostgreSQL server, built from the project's schema and demo data,
 * with a configuration file that points the programs at it; and the programs started as a user
 * starts them.
 */
public final class TestDatabase implements AutoCloseable {
    /**
     * Needs a PostgreSQL server on localhost accepting user postgres with an empty password.
     */
    private static final String SERVER_URL = "jdbc:postgresql://127.0.0.1:5432/";
    private static final String USER = "postgres";

    public final String name;
    public final JdbcTemplate jdbc;
    public final File configFile;

    private TestDatabase(String name) throws IOException {
        this.name = name;
        this.jdbc = new JdbcTemplate(new DriverManagerDataSource(SERVER_URL + name, USER, ""));
        // Deleted when the test JVM exits; it holds one property, the JDBC URL of this database.
        this.configFile = File.createTempFile(name, ".properties");
        this.configFile.deleteOnExit();
        Files.write(configFile.toPath(), ("pg.jdbc.auth.url=" + SERVER_URL + name + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates the database and runs db/schema.sql and db/demo.sql in it.
     */
    public static TestDatabase create() throws IOException {
        return create("db/schema.sql", "db/demo.sql");
    }

    public static TestDatabase create(String... classpathScripts) throws IOException {
        // Milliseconds plus part of nanoTime make two databases created close together unlikely to
        // share a name.
        String name = "escort_test_" + System.currentTimeMillis() + "_" + (System.nanoTime() % 100000);
        // Runs on the postgres database, since the new database does not exist yet.
        server().execute("CREATE DATABASE " + name);
        TestDatabase database = new TestDatabase(name);
        for (String script : classpathScripts) {
            // Each script is sent as one string and the scripts run in the given order, schema
            // before demo data.
            database.jdbc.execute(StreamUtils.copyToString(new ClassPathResource(script).getInputStream(), StandardCharsets.UTF_8));
        }
        return database;
    }

    @Override
    public void close() {
        // FORCE ends open connections to the database, which a plain DROP would refuse.
        server().execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
    }

    private static JdbcTemplate server() {
        return new JdbcTemplate(new DriverManagerDataSource(SERVER_URL + "postgres", USER, ""));
    }

    /**
     * Runs a program's main class in a new JVM with this database's configuration file ("-i") put
     * before the other arguments.
     */
    public Result run(Class<?> mainClass, String... args) throws IOException, InterruptedException {
        // The configuration file comes first, then the caller's arguments.
        List<String> all = new ArrayList<>(Arrays.asList("-i", configFile.getAbsolutePath()));
        all.addAll(Arrays.asList(args));
        return runProgram(mainClass, all.toArray(new String[0]));
    }

    /**
     * Runs a program's main class in a new JVM on the test class path; its output and error
     * streams are merged.
     */
    public static Result runProgram(Class<?> mainClass, String... args) throws IOException, InterruptedException {
        // Same java binary and class path as the test, so the program runs the classes under test.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                mainClass.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading to the end first keeps the child from blocking on a full output pipe before
        // waitFor.
        byte[] output = process.getInputStream().readAllBytes();
        if (!process.waitFor(2, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new IllegalStateException(mainClass.getName() + " did not end");
        }
        // Output is decoded as UTF-8.
        return new Result(process.exitValue(), new String(output, StandardCharsets.UTF_8));
    }

    public static final class Result {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        @Override
        public String toString() {
            return "exit " + exitCode + ":\n" + output;
        }
    }
}

/*
 * Builds one test scenario's folders with stubs/layout.sh, can serve the server folder over HTTP
 * on localhost:8765, and starts bup through Driver in the install folder. All of bup's output is
 * collected in out, and waitFor and until poll it, or the files in the folder, every 300 ms for up
 * to 60 seconds. close kills the latest bup, stops the server, and kills every process whose
 * command line names this root, along with each pid listed in buoy.pids.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

/**
 * Test fixture: the stand-ins of stubs/layout.sh under target/it/NAME (an install folder, the update
 * server's files and the release archive), the server's files served on localhost:8765 as the check
 * file names them, and bup run in the install folder through Driver.
 */
class Install implements AutoCloseable {
    /**
     * target/it/NAME, made absolute, so later processes with their own working directory reach the
     * same folders.
     */
    final Path root;
    final Path dir;
    final Path server;
    /**
     * A StringBuffer, since the reader thread appends while the test thread reads.
     */
    final StringBuffer out = new StringBuffer();
    /**
     * Only the most recent start; an earlier process is replaced here and is ended only by the
     * sweep in close.
     */
    Process bup;
    Process buoy;
    HttpServer http;

    Install(String name) throws Exception {
        root = Path.of("target", "it", name).toAbsolutePath();
        dir = root.resolve("install");
        server = root.resolve("server");
        // The layout script must exit with 0 before a test may use the folders.
        assertTrue(new ProcessBuilder("stubs/layout.sh", root.toString()).inheritIO().start().waitFor() == 0);
    }

    void serve() throws IOException {
        // The fixed port matches -Dbup.server and the URLs in the check file; if the port is
        // taken, create throws.
        http = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        http.createContext("/", x -> {
            // Drops the leading slash, so /sssick/buoy/buoy_check.xml maps to
            // server/sssick/buoy/buoy_check.xml.
            Path file = server.resolve(x.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // A length of -1 means no body, which is what a 404 sends.
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                x.getResponseBody().write(body);
            x.close();
        });
        http.start();
    }

    /** Unpacks the release archive into temp/, as a finished download leaves it. */
    void unpackRelease() throws Exception {
        Files.createDirectories(dir.resolve("temp"));
        // tar runs in the install folder, so "-C temp" unpacks into install/temp.
        assertTrue(new ProcessBuilder("tar", "xzf", server.resolve("sssick/buoy/buoy_release.tar.gz").toString(), "-C", "temp")
                .directory(dir.toFile()).start().waitFor() == 0);
    }

    void startBuoy() throws IOException {
        buoy = new ProcessBuilder("./Buoy.sh").directory(dir.toFile()).start();
        // Blocks until buoy.pids has its first line, so counts taken later start from 1.
        until(() -> buoyStarts() == 1);
    }

    void start(String... args) throws IOException {
        // The properties point bup at the local server; the ":" in the class path is the Unix
        // separator, and it puts Driver beside the installed jar.
        List<String> command = new ArrayList<>(List.of("java", "-Dbup.proto=http://", "-Dbup.server=localhost:8765/",
                "-cp", dir.resolve("bin/bup.jar") + ":" + Path.of("target/test-classes").toAbsolutePath(), "Driver"));
        command.addAll(List.of(args));
        // Stack traces go into the same output that out collects.
        bup = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Draining the output keeps bup from blocking on a full pipe.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(bup.getInputStream()))
                .lines().forEach(line -> out.append(line).append('\n')));
        reader.setDaemon(true);
        reader.start();
    }

    void send(String line) {
        try {
            OutputStream in = bup.getOutputStream();
            in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            in.flush();
        }
        catch (IOException ignored) {
            // bup has gone on to its next run
        }
    }

    /** Looks at bup's windows until its console and windows have shown each text. */
    void waitFor(String... texts) {
        until(() -> {
            // Each round asks for a fresh look; the texts are sought in all output so far,
            // including earlier looks.
            send("look");
            return Stream.of(texts).allMatch(t -> out.toString().contains(t));
        });
    }

    void until(BooleanSupplier condition) {
        try {
            // The condition is tested before each 300 ms sleep, so one that is already true
            // returns at once.
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(300))
                if (condition.getAsBoolean())
                    return;
        }
        catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        fail("timed out; bup printed:\n" + out);
    }

    boolean exists(String file) {
        return Files.exists(dir.resolve(file));
    }

    long buoyStarts() {
        try {
            // Each Buoy start adds one line; with no file the count is 0.
            return exists("buoy.pids") ? Files.readAllLines(dir.resolve("buoy.pids")).size() : 0;
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Whether a bup that the runs started from this install folder runs with the argument. */
    boolean running(String arg) {
        // The trailing slash keeps folders such as check and checkX apart; get is reached only
        // when the command line is present.
        return ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").contains(root + "/") && p.info().commandLine().get().contains(arg));
    }

    String log() throws IOException {
        StringBuilder log = new StringBuilder();
        try (Stream<Path> files = Files.list(dir)) {
            // The log text is every install-folder file whose name starts with "update", joined
            // together.
            for (Path f : files.filter(f -> f.getFileName().toString().startsWith("update")).toList())
                log.append(Files.readString(f));
        }
        return log.toString();
    }

    boolean exits() throws InterruptedException {
        // True only if bup ended within 60 seconds.
        return bup.waitFor(60, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws IOException {
        if (bup != null)
            bup.destroyForcibly();
        if (http != null)
            http.stop(0);
        // Also ends processes the test did not start itself, such as a bup launched by another bup
        // run.
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(root + "/")).forEach(ProcessHandle::destroyForcibly);
        if (exists("buoy.pids"))
            for (String pid : Files.readAllLines(dir.resolve("buoy.pids")))
                ProcessHandle.of(Long.parseLong(pid)).ifPresent(ProcessHandle::destroyForcibly);
    }
}

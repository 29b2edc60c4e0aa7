/*
 * Starts GameServer.java as a separate java process for a test class and waits for its "ready"
 * line before the constructor returns. The test then adds served files with put and reads back
 * what the server stored for each request through requests, last and lastBody. answer suspends or
 * resumes the process so requests can be held while the test acts. close ends the process and
 * waits for it.
 */
package su.gardevia.engine.proto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the stand-in game server (stubs/server/GameServer.java) for a test
 * class: a fresh folder served first, then stubs/server/www, and a fresh
 * folder for what it receives.
 */
final class StandInServer implements AutoCloseable {
    /**
     * Two HTTPS listeners on 443 and 8443 plus plain HTTP on 8080, passed as flag and port pairs.
     */
    static final String[] STANDARD = { "--https", "443", "--https", "8443", "--http", "8080" };
    final Path root, store;
    private final Process process;

    StandInServer(String... listeners) throws IOException {
        root = Files.createTempDirectory("served");
        store = Files.createTempDirectory("received");
        // The JDK's own java binary runs the .java source file directly; the temporary root is
        // listed before stubs/server/www, so a file put there shadows the bundled one.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/GameServer.java", "--root", root.toString(),
                "--root", "stubs/server/www", "--store", store.toString()));
        command.addAll(Arrays.asList(listeners));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = output.readLine()) != null && !line.equals("ready")) System.err.println(line);
        // A null line means the process closed its output without ever printing "ready".
        if (line == null) throw new IOException("stand-in server did not start");
    }

    /**
     * The path is resolved against the served root, and missing parent folders are created; the
     * file is overwritten if it already exists.
     */
    Path put(String path, byte[] data) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.write(file, data);
    }

    /** The request line and headers of each request received, in order. */
    List<String> requests() throws IOException {
        List<String> requests = new ArrayList<>();
        // Requests are stored as 1.txt, 2.txt, and so on; reading stops at the first missing
        // number, so a gap hides any later files.
        for (int n = 1; Files.exists(store.resolve(n + ".txt")); n++) {
            requests.add(Files.readString(store.resolve(n + ".txt")));
        }
        return requests;
    }

    String last() throws IOException {
        List<String> requests = requests();
        // Returns an empty string rather than failing when nothing has been received.
        return requests.isEmpty() ? "" : requests.get(requests.size() - 1);
    }

    byte[] lastBody() throws IOException {
        // The body file uses the same number as the latest request, for example 3.body when three
        // .txt files exist.
        return Files.readAllBytes(store.resolve(requests().size() + ".body"));
    }

    /** Stops (false) or continues (true) the server process, so requests wait for it. */
    void answer(boolean go) throws IOException, InterruptedException {
        // SIGSTOP freezes the process, so connections wait unanswered until SIGCONT resumes it.
        new ProcessBuilder("sh", "-c", "kill -" + (go ? "CONT " : "STOP ") + process.pid()).start().waitFor();
    }

    @Override public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}

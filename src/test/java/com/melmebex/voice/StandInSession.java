package com.melmebex.voice;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in client in a JVM of its own, as the README starts it, loading the mod from its
 * metadata; commands go to its standard input and its printed lines come back.
 */
final class StandInSession implements AutoCloseable {
    private static final String END = "\u0000end";
    private static final Path GAME_DIRECTORY = Path.of("target", "stand-in-game");

    private final Process process;
    private final Writer input;
    private final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
    private final List<String> output = new ArrayList<>();

    StandInSession(String loader, String... options) throws IOException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "standin.StandInClient", loader, "--gameDir", GAME_DIRECTORY.toString()));
        command.addAll(List.of(options));
        process = new ProcessBuilder(command)
                .redirectError(ProcessBuilder.Redirect.appendTo(Path.of("target", "stand-in-client.log").toFile()))
                .start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = lines.readLine()) != null) {
                    printed.add(line);
                }
            } catch (IOException exception) {
                // The session was closed while the client still printed.
            }
            printed.add(END);
        });
        reader.setDaemon(true);
        reader.start();
    }

    static Path speech(String name) {
        return Path.of("src", "test", "resources", "speech", name + ".wav").toAbsolutePath();
    }

    StandInSession send(String... commands) throws IOException {
        for (String command : commands) {
            input.write(command + "\n");
        }
        input.flush();
        return this;
    }

    /** Waits for a printed line holding the text, and returns it. */
    String await(String text) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
        while (true) {
            String line = printed.poll(Math.max(1, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null || line.equals(END)) {
                fail("No line holding \"" + text + "\" in:\n" + String.join("\n", output));
            }
            output.add(line);
            if (line.contains(text)) {
                return line;
            }
        }
    }

    /** Closes the client as a player would, and returns every line it printed. */
    List<String> quit() throws Exception {
        send("quit");
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "The client did not close");
        String line;
        while (!(line = printed.take()).equals(END)) {
            output.add(line);
        }
        return output;
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}

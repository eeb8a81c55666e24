package com.talrarel.pvpcore;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInClient;

/**
 * A player at a stand-in client started from fabric.mod.json: in this JVM (one per JVM), or as a
 * process of its own for the other players. Lines the client prints are read in order through
 * await.
 */
final class GameClient implements AutoCloseable {
    private static final long WAIT_MS = 10_000L;

    private final List<String> lines = new ArrayList<>();
    private int read;
    private StandInClient client;
    private Process process;
    private Writer input;

    private GameClient() {
    }

    /** Starts the mod in this JVM with the given pvpcore.json. */
    static GameClient here(Path gameDir, Map<String, Object> config) {
        GameClient player = new GameClient();
        writeConfig(gameDir, config);
        player.client = StandInClient.start(gameDir, new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                if (b == '\n') {
                    player.add(line.toString(StandardCharsets.UTF_8));
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8));
        return player;
    }

    /** Starts the stand-in client as its own process, as the README does. */
    static GameClient process(Path gameDir, Map<String, Object> config) {
        GameClient player = new GameClient();
        writeConfig(gameDir, config);
        try {
            String java = ProcessHandle.current().info().command().orElse("java");
            player.process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                    "standin.StandInClient", gameDir.toString())
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        player.input = new OutputStreamWriter(player.process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(player.process.getInputStream(), StandardCharsets.UTF_8))) {
                out.lines().forEach(player::add);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        player.await("[load]");
        return player;
    }

    private static void writeConfig(Path gameDir, Map<String, Object> config) {
        try {
            Files.createDirectories(gameDir.resolve("config"));
            Files.writeString(gameDir.resolve("config/pvpcore.json"), new Gson().toJson(config));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private synchronized void add(String line) {
        lines.add(line);
        notifyAll();
    }

    /** Types one line; in this JVM it returns once the client has run it. */
    void type(String line) {
        if (client != null) {
            client.input(line);
            return;
        }
        try {
            input.write(line + "\n");
            input.flush();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** The next unread line holding the text; the lines before it count as read. */
    String await(String text) {
        return readUntil(text).getLast();
    }

    /** The unread lines up to and with the next one holding the text. */
    synchronized List<String> readUntil(String text) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            for (int i = read; i < lines.size(); i++) {
                if (lines.get(i).contains(text)) {
                    List<String> until = List.copyOf(lines.subList(read, i + 1));
                    read = i + 1;
                    return until;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                fail("no line with \"" + text + "\" in " + lines.subList(read, lines.size()));
            }
            try {
                wait(left);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                fail("interrupted");
            }
        }
    }

    /** Waits until the condition holds, for as long as await waits for a line. */
    static void until(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                fail("interrupted");
            }
        }
    }

    /** Fails if an unread line holds the text; all lines count as read after. */
    synchronized void assertNo(String text) {
        for (int i = read; i < lines.size(); i++) {
            if (lines.get(i).contains(text)) {
                fail("unexpected line: " + lines.get(i));
            }
        }
        read = lines.size();
    }

    /** What one typed line prints: hud, screen. A look at no one marks the end. */
    List<String> output(String line) {
        int from;
        synchronized (this) {
            from = read;
        }
        type(line);
        type("look #end");
        await("#end");
        synchronized (this) {
            return List.copyOf(lines.subList(from, read - 1));
        }
    }

    @Override
    public void close() {
        if (client != null) {
            client.close();
        }
        if (process != null) {
            process.destroy();
            try {
                // Its files go with the test's temporary folder, so it must be gone first.
                process.waitFor(10L, TimeUnit.SECONDS);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

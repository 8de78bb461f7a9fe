// Part of the stand-in server: the base of the plug-in tests, not a test itself.
package org.bukkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the server in a temporary folder and loads the plugin of the test class path through its plugin.yml. */
public abstract class PluginHarness {
    @TempDir
    protected File dir;
    /** What enabling the plugin printed. */
    protected String started;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    protected void start() throws Exception {
        server = new Server(dir, new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.load(getClass().getClassLoader());
        started = run();
    }

    /** Types the lines at the console and returns what they printed. */
    protected String run(String... lines) {
        for (String line : lines) server.line(line);
        String out = printed.toString(StandardCharsets.UTF_8);
        printed.reset();
        return out;
    }

    /** A file in the plugin's data folder. */
    protected File file(String path) {
        return new File(dir, "plugins/BlockGuard/" + path);
    }

    protected void write(String path, String text) throws IOException {
        Files.writeString(file(path).toPath(), text);
    }
}

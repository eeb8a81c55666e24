// Stand-in for Fabric Loader's FabricLoader: only what PvPCore and the stand-in client call.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The loader: where the game directory is and its config folder.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private volatile Path gameDir = Path.of("run");

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Stand-in only: the stand-in client sets the game directory before loading mods.
     */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    /**
     * The "config" folder of the game directory, created when missing.
     */
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return dir;
    }
}

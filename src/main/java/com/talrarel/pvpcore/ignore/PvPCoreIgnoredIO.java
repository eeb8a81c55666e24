/*
 * Persists the ignore list as pretty-printed JSON in a file named ignored.json in the Fabric
 * config directory. loadOrCreate writes an empty list when the file is missing. It returns an
 * empty list when the file holds JSON null or cannot be read or parsed. save rewrites the whole
 * file and reports whether the write succeeded.
 */
package com.talrarel.pvpcore.ignore;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.fabricmc.loader.api.FabricLoader;

public final class PvPCoreIgnoredIO {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "ignored.json";

    private PvPCoreIgnoredIO() {
    }

    public static PvPCoreIgnored loadOrCreate() {
        Path path = getPath();
        // The result of save is not checked here, so an empty list is returned even when the first
        // write fails.
        if (!Files.exists(path)) {
            PvPCoreIgnored ignored = new PvPCoreIgnored();
            save(ignored);
            return ignored;
        }

        try {
            String json = Files.readString(path, StandardCharsets.UTF_8);
            PvPCoreIgnored loaded = GSON.fromJson(json, PvPCoreIgnored.class);
            // Gson yields null for empty or "null" content, which becomes an empty list instead of
            // a null result.
            return loaded == null ? new PvPCoreIgnored() : loaded;
        } catch (Exception exception) {
            return new PvPCoreIgnored();
        }
    }

    public static boolean save(PvPCoreIgnored ignored) {
        // Saving null writes an empty list, which clears any stored names.
        if (ignored == null) {
            ignored = new PvPCoreIgnored();
        }

        // An IOException here returns false, so the caller can tell the write failed.
        try {
            Path path = getPath();
            // Creates the config directory if it is absent, since writeString does not create
            // parent directories.
            Files.createDirectories(path.getParent());
            // TRUNCATE_EXISTING keeps old bytes from trailing after a shorter JSON text.
            Files.writeString(
                    path,
                    GSON.toJson(ignored),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            );
            return true;
        } catch (IOException ignoredException) {
            return false;
        }
    }

    public static Path getPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }
}

/*
 * Loads and saves the settings as pretty-printed UTF-8 JSON named pvpcore.json in the Fabric
 * config directory. loadOrCreate never returns null. If the file is missing, parses to null, or
 * cannot be read or parsed, it builds defaults and writes them back, which replaces an unreadable
 * file. save swallows I/O errors, so a failed write leaves no trace and the in-memory settings
 * still work.
 */
package com.talrarel.pvpcore.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.fabricmc.loader.api.FabricLoader;

public final class PvPCoreConfigIO {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "pvpcore.json";

    private PvPCoreConfigIO() {
    }

    /**
     * Each fallback path saves the defaults at once, so the next start reads a well-formed file.
     */
    public static PvPCoreConfig loadOrCreate() {
        Path path = getPath();

        if (!Files.exists(path)) {
            PvPCoreConfig defaults = new PvPCoreConfig();
            save(defaults);
            return defaults;
        }

        try {
            String json = Files.readString(path, StandardCharsets.UTF_8);
            PvPCoreConfig config = GSON.fromJson(json, PvPCoreConfig.class);
            // Gson yields null for empty or whitespace-only content rather than throwing, so that
            // case needs its own default.
            if (config == null) {
                config = new PvPCoreConfig();
                save(config);
            }
            return config;
        } catch (Exception ignored) {
            PvPCoreConfig fallback = new PvPCoreConfig();
            save(fallback);
            return fallback;
        }
    }

    public static void save(PvPCoreConfig config) {
        // A null argument still writes a complete default object, never the literal null.
        if (config == null) {
            config = new PvPCoreConfig();
        }

        try {
            Path path = getPath();
            // Creates the config directory if it is absent; this is harmless when it already
            // exists.
            Files.createDirectories(path.getParent());
            // TRUNCATE_EXISTING matters when the new JSON is shorter than the old file, because
            // otherwise old bytes would remain after it.
            Files.writeString(
                    path,
                    GSON.toJson(config),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            );
        } catch (IOException ignored) {
        }
    }

    private static Path getPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }
}

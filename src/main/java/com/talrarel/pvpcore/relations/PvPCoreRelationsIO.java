/*
 * Loads and saves PvPCoreRelations as pretty-printed JSON in the Fabric config directory. A
 * missing file is created with empty lists. An unreadable or invalid file yields empty relations
 * without being overwritten. Write failures are swallowed, so neither method throws on I/O
 * problems.
 */
package com.talrarel.pvpcore.relations;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.fabricmc.loader.api.FabricLoader;

public final class PvPCoreRelationsIO {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "pvpcore-relations.json";

    private PvPCoreRelationsIO() {
    }

    public static PvPCoreRelations loadOrCreate() {
        Path path = getPath();
        // On first run the default object is written straight away so the file exists afterwards.
        if (!Files.exists(path)) {
            PvPCoreRelations relations = new PvPCoreRelations();
            save(relations);
            return relations;
        }

        try {
            PvPCoreRelations relations = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), PvPCoreRelations.class);
            // Gson returns null for an empty file, which is treated the same as a parse failure.
            return relations == null ? new PvPCoreRelations() : relations;
        } catch (Exception exception) {
            return new PvPCoreRelations();
        }
    }

    public static void save(PvPCoreRelations relations) {
        if (relations == null) {
            relations = new PvPCoreRelations();
        }

        try {
            Path path = getPath();
            Files.createDirectories(path.getParent());
            // TRUNCATE_EXISTING clears the old content, so a shorter JSON leaves no trailing text
            // behind.
            Files.writeString(
                    path,
                    GSON.toJson(relations),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            );
        } catch (IOException ignored) {
        }
    }

    public static Path getPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }
}

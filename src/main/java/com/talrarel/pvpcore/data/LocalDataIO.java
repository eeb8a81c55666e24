/*
 * Loads and saves the relation lists and the ignore set as pretty-printed JSON files in the Forge
 * config directory. Missing or unreadable files come back as empty data, and write failures are
 * dropped without notice, so callers never see an exception.
 */
package com.talrarel.pvpcore.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;

import net.minecraftforge.fml.common.Loader;

public final class LocalDataIO {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private LocalDataIO() {}

    public static Relations loadRelations() {
        Relations value = read("pvpcore-relations.json", Relations.class);
        // A missing or unparseable file gives a fresh empty Relations, so callers never receive
        // null.
        return value == null ? new Relations() : value;
    }

    public static void saveRelations(Relations value) {
        write("pvpcore-relations.json", value);
    }

    public static Set<String> loadIgnored() {
        IgnoredFile file = read("ignored.json", IgnoredFile.class);
        Set<String> result = new HashSet<>();
        if (file != null && file.ignored != null) {
            // Names are normalized on load, which keeps entries from a hand-edited file in the
            // same trimmed lowercase form the ignore command stores.
            for (String name : file.ignored) result.add(Relations.normalize(name));
        }
        return result;
    }

    public static void saveIgnored(Set<String> ignored) {
        IgnoredFile file = new IgnoredFile();
        // The set is wrapped in an object so the file holds an "ignored" field rather than a bare
        // array, matching what loadIgnored reads.
        file.ignored.addAll(ignored);
        write("ignored.json", file);
    }

    private static <T> T read(String name, Class<T> type) {
        File file = new File(Loader.instance().getConfigDir(), name);
        // A missing file, and any read or parse exception below, returns null and leaves the
        // fallback to the caller.
        if (!file.isFile()) return null;
        try (FileReader reader = new FileReader(file)) {
            return GSON.fromJson(reader, type);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void write(String name, Object value) {
        File file = new File(Loader.instance().getConfigDir(), name);
        // Creates the config directory if needed. Any exception while writing is swallowed, so a
        // failed save keeps the in-memory data but leaves the file stale.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            GSON.toJson(value, writer);
        } catch (Exception ignored) {
        }
    }

    private static final class IgnoredFile {
        private final Set<String> ignored = new HashSet<String>();
    }
}

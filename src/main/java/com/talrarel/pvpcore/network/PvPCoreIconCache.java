/*
 * Supplies player head textures by username. It first checks textures already registered, then PNG
 * files cached in the config directory's pvpcore-icon-cache folder, and otherwise downloads from a
 * primary and then a fallback web service on a background thread. Downloaded PNG bytes, or bytes
 * passed in by callers, are handed to the client thread, written to disk, decoded and registered
 * with the texture manager. The texture map and the in-flight set are shared between threads and
 * guarded by synchronizing on the single instance. clearAll forgets everything and deletes the
 * cached files.
 */
package com.talrarel.pvpcore.network;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PvPCoreIconCache {
    private static final PvPCoreIconCache INSTANCE = new PvPCoreIconCache();
    private static final Logger LOGGER = LoggerFactory.getLogger("PvPCore-Icons");

    /**
     * Maps icon ids such as "flat2:steve" to the identifiers registered with the texture manager.
     */
    private final Map<String, Identifier> textures = new HashMap<>();
    /**
     * Holds the lower-cased names being downloaded, so repeated requests for the same name start
     * only one fetch.
     */
    private final Set<String> inFlightUsernames = new HashSet<>();
    private final Path cacheDir;
    private final HttpClient httpClient;

    private PvPCoreIconCache() {
        this.cacheDir = FabricLoader.getInstance().getConfigDir().resolve("pvpcore-icon-cache");
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    public static PvPCoreIconCache getInstance() {
        return INSTANCE;
    }

    /**
     * For example, " Steve " becomes "flat2:steve". Blank or null names yield "".
     */
    public static String iconIdForUsername(String username) {
        if (username == null || username.isBlank()) {
            return "";
        }
        return "flat2:" + username.trim().toLowerCase(Locale.ROOT);
    }

    public void ensureUsernameFetch(String username) {
        if (username == null || username.isBlank()) {
            return;
        }
        String trimmed = username.trim();
        String iconId = iconIdForUsername(trimmed);
        // This call may synchronously load and register a PNG already on disk, in which case no
        // download is needed.
        if (getTexture(iconId) != null) {
            return;
        }

        synchronized (this) {
            // add returns false when the name is already being fetched, so this call leaves the
            // fetch to the one in progress.
            if (!inFlightUsernames.add(trimmed.toLowerCase(Locale.ROOT))) {
                return;
            }
        }

        // The download runs on the common fork-join pool, so blocking HTTP calls stay off the
        // calling thread.
        CompletableFuture.runAsync(() -> fetchUsernameIcon(trimmed, iconId));
    }

    /**
     * The registered map entry is returned whenever the key has one, whether or not the file still
     * exists. Disk is read only when the key is non-blank, the file exists and the map has no
     * entry. It returns null when nothing is available or the read fails.
     */
    public synchronized Identifier getTexture(String iconId) {
        String key = iconId == null ? "" : iconId;
        Path cachedFile = cacheDir.resolve(safeFileName(key) + ".png");
        if (!key.isBlank() && Files.exists(cachedFile)) {
            Identifier existing = textures.get(key);
            if (existing != null) {
                return existing;
            }
            try {
                byte[] bytes = Files.readAllBytes(cachedFile);
                // registerTexture writes the same bytes back to the file. If decoding fails it
                // deletes the file, so the map stays empty and null is returned.
                registerTexture(key, bytes);
            } catch (IOException ignored) {
                return null;
            }
            return textures.get(key);
        }
        return textures.get(key);
    }

    /**
     * Ignores null or blank ids and empty byte arrays. Otherwise registration is queued onto the
     * client thread, so a getTexture call made before that task runs still misses.
     */
    public void cachePng(String iconId, byte[] pngBytes) {
        if (iconId == null || iconId.isBlank() || pngBytes == null || pngBytes.length == 0) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return;
        }

        client.execute(() -> registerTexture(iconId, pngBytes));
    }

    /**
     * Also empties the in-flight set, so a download still running will register its texture after
     * the clear. Only files directly inside the cache folder are deleted, and the folder itself is
     * kept.
     */
    public synchronized void clearAll() {
        textures.clear();
        inFlightUsernames.clear();
        try {
            if (Files.exists(cacheDir)) {
                try (Stream<Path> files = Files.list(cacheDir)) {
                    files.forEach(file -> {
                        try {
                            Files.deleteIfExists(file);
                        } catch (IOException ignored) {
                        }
                    });
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * The PNG is written before decoding; bytes that fail to decode are deleted again, so a bad
     * file is not reread on every getTexture call.
     */
    private synchronized void registerTexture(String iconId, byte[] pngBytes) {
        Path target = cacheDir.resolve(safeFileName(iconId) + ".png");
        try {
            Files.createDirectories(cacheDir);
            Files.write(target, pngBytes);

            // NativeImage.read throws IOException on bytes that are not a valid image, which sends
            // control to the cleanup below.
            NativeImage image = NativeImage.read(pngBytes);
            DynamicTexture texture = new DynamicTexture(() -> iconId, image);
            // safeFileName turns "flat2:steve" into "flat2_steve", so the path is
            // "network/flat2_steve". The name is already lower-cased, which resource paths require.
            Identifier identifier = Identifier.fromNamespaceAndPath("pvpcore", "network/" + safeFileName(iconId));
            Minecraft client = Minecraft.getInstance();
            // Without a client instance the PNG stays on disk but is not registered or recorded in
            // the map.
            if (client != null) {
                client.getTextureManager().register(identifier, texture);
                textures.put(iconId, identifier);
            }
        } catch (IOException ignored) {
            try {
                Files.deleteIfExists(target);
            } catch (IOException ignoredAgain) {
            }
        }
    }

    /**
     * Runs on the background thread. Any failure, including a malformed URL or an interrupted
     * request, is only logged at debug level.
     */
    private void fetchUsernameIcon(String username, String iconId) {
        try {
            byte[] bytes = downloadHead(username);
            if (bytes == null || bytes.length == 0) {
                return;
            }
            Minecraft client = Minecraft.getInstance();
            if (client != null) {
                // Registration is posted to the client thread instead of being done on this
                // download thread.
                client.execute(() -> registerTexture(iconId, bytes));
            }
        } catch (Exception exception) {
            LOGGER.debug("PvPCore icon direct fetch failed for {}", username, exception);
        } finally {
            synchronized (this) {
                inFlightUsernames.remove(username.toLowerCase(Locale.ROOT));
            }
        }
    }

    private byte[] downloadHead(String username) throws IOException, InterruptedException {
        // Each candidate tries the primary service, then the fallback, and the first non-empty
        // body wins. The name as given goes first, then its stripped form.
        for (String candidate : usernameCandidates(username)) {
            // Only spaces are escaped. Other characters invalid in a URI make URI.create throw,
            // which fetchUsernameIcon catches.
            String encoded = candidate.replace(" ", "%20");
            byte[] primary = download("https://mc-heads.net/avatar/" + encoded + "/32");
            if (primary != null && primary.length > 0) {
                return primary;
            }

            byte[] fallback = download("https://mineskin.eu/helm/" + encoded + "/32.png");
            if (fallback != null && fallback.length > 0) {
                return fallback;
            }
        }
        return null;
    }

    private byte[] download(String url) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("User-Agent", "PvPCore/1.0.6")
                .GET()
                .build();

        HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
        // A non-2xx status yields null, so the next service or candidate is tried. An IOException
        // instead propagates and ends the whole search.
        if (response.statusCode() / 100 != 2) {
            return null;
        }
        return response.body();
    }

    /**
     * Replaces colons and both slash kinds, so an id always maps to a single file name inside the
     * cache folder.
     */
    private static String safeFileName(String value) {
        return value.replace(':', '_').replace('/', '_').replace('\\', '_');
    }

    /**
     * For example, "Steve__" yields "Steve__" then "Steve". "___" yields only "___", because its
     * stripped form is blank. The LinkedHashSet keeps that order and drops duplicates.
     */
    private static Set<String> usernameCandidates(String username) {
        Set<String> candidates = new LinkedHashSet<>();
        if (username == null) {
            return candidates;
        }
        String trimmed = username.trim();
        if (trimmed.isEmpty()) {
            return candidates;
        }
        candidates.add(trimmed);

        if (trimmed.endsWith("_")) {
            String stripped = trimmed.replaceFirst("_+$", "");
            if (!stripped.isBlank()) {
                candidates.add(stripped);
            }
        }
        return candidates;
    }
}

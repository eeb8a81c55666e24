/*
 * Builds the JSON text messages this client sends to the remote service, and reads fields out of
 * the JSON objects it receives. Every builder starts a fresh JsonObject with a "type" key and a
 * protocol version "v" of 1. It fills the remaining fields with null-safe defaults and returns the
 * object's compact string. Incoming text goes through parseObject, and getType names the message
 * kind. The read helpers then pull single fields, falling back to defaults when a key is missing,
 * and the two apply methods push a decoded player update into a PvPCoreNetworkState. All members
 * are static and keep no state of their own; timestamps come from the local wall clock when a
 * message is built.
 */
package com.talrarel.pvpcore.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.HitResult;

public final class PvPCoreNetworkProtocol {
    /**
     * A private constructor keeps this a static-only holder that is never instantiated.
     */
    private PvPCoreNetworkProtocol() {
    }

    /**
     * Gson throws JsonSyntaxException for malformed text, and IllegalStateException when the
     * top-level value is valid JSON but not an object, such as an array, so callers must handle
     * both.
     */
    public static JsonObject parseObject(String raw) {
        return JsonParser.parseString(raw).getAsJsonObject();
    }

    /**
     * Returns an empty string instead of null when "type" is absent, so callers can compare or
     * switch on the result without a null check.
     */
    public static String getType(JsonObject payload) {
        return payload.has("type") ? payload.get("type").getAsString() : "";
    }

    /**
     * When client.player is null, uuid and username are sent as empty strings rather than left
     * out, so the message always carries both keys.
     */
    public static String buildRegisterPayload(Minecraft client) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "register");
        root.addProperty("v", 1);

        JsonObject pvpcoreClient = new JsonObject();
        // The mod version is a literal written in this method, so a release that changes the
        // version must also change this line.
        pvpcoreClient.addProperty("mod_version", "1.1.7");
        pvpcoreClient.addProperty("mc_version", client.getLaunchedVersion());
        pvpcoreClient.addProperty("platform", "fabric");
        root.add("client", pvpcoreClient);

        JsonObject player = new JsonObject();
        player.addProperty("uuid", client.player == null ? "" : client.player.getStringUUID());
        player.addProperty("username", client.player == null ? "" : client.player.getGameProfile().name());
        root.add("player", player);

        return root.toString();
    }

    /**
     * Null tokens become empty strings, a null chat channel becomes "DISABLED" and a null public
     * scope becomes "ALL", so every key is always present; admin_view is sent as given even when
     * adminToken is empty.
     */
    public static String buildClanAuthPayload(
            String clanToken,
            String adminToken,
            boolean adminView,
            String chatChannel,
            String publicChatScope
    ) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "auth_clan");
        root.addProperty("v", 1);
        root.addProperty("clan_token", clanToken == null ? "" : clanToken);
        root.addProperty("admin_token", adminToken == null ? "" : adminToken);
        root.addProperty("admin_view", adminView);
        root.addProperty("chat_channel", chatChannel == null ? "DISABLED" : chatChannel);
        root.addProperty("public_chat_scope", publicChatScope == null ? "ALL" : publicChatScope);
        return root.toString();
    }

    /**
     * A null channel defaults to "PUBLIC", and the username and voice pass through the normalizers
     * below; sent_at records the time this string is built, not the time it is actually
     * transmitted.
     */
    public static String buildChatPayload(
            String channel,
            String text,
            String token,
            String discordUsername,
            boolean ttsEnabled,
            String ttsVoice
    ) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "chat_send");
        root.addProperty("v", 1);
        root.addProperty("channel", channel == null ? "PUBLIC" : channel);
        root.addProperty("message", text == null ? "" : text);
        root.addProperty("clan_token", token == null ? "" : token);
        root.addProperty("discord_username", normalizeDiscordUsername(discordUsername));
        root.addProperty("tts_enabled", ttsEnabled);
        root.addProperty("tts_voice", normalizeTtsVoice(ttsVoice));
        root.addProperty("sent_at", System.currentTimeMillis());
        return root.toString();
    }

    /**
     * Trims and lowercases, then accepts only 2 to 20 ASCII letters; null, empty, or anything with
     * digits, spaces or hyphens falls back to "alvaro". Example: " Alvaro " becomes "alvaro", and
     * "es-es" fails the pattern and also becomes "alvaro".
     */
    private static String normalizeTtsVoice(String value) {
        String voice = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return voice.matches("[a-z]{2,20}") ? voice : "alvaro";
    }

    private static String normalizeDiscordUsername(String value) {
        String username = value == null ? "" : value.trim();
        if (username.startsWith("@")) {
            username = username.substring(1);
        }
        return username.matches("[A-Za-z0-9._]{2,32}") ? username.toLowerCase(Locale.ROOT) : "";
    }

    /**
     * The minutes key is written only when minutes is non-null, so a message may carry neither a
     * duration nor permanent=true; permanent and reason are always written, with reason defaulting
     * to "".
     */
    public static String buildAdminMutePayload(String adminToken, String username, Integer minutes, String reason, boolean permanent) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "admin_mute");
        root.addProperty("v", 1);
        root.addProperty("admin_token", adminToken == null ? "" : adminToken);
        root.addProperty("target_username", username == null ? "" : username);
        if (minutes != null) {
            root.addProperty("minutes", minutes);
        }
        root.addProperty("permanent", permanent);
        root.addProperty("reason", reason == null ? "" : reason);
        return root.toString();
    }

    /**
     * Null arguments become empty strings, so the message always has the same key set.
     */
    public static String buildAdminUnmutePayload(String adminToken, String username) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "admin_unmute");
        root.addProperty("v", 1);
        root.addProperty("admin_token", adminToken == null ? "" : adminToken);
        root.addProperty("target_username", username == null ? "" : username);
        return root.toString();
    }

    public static String buildAdminBroadcastPayload(String adminToken, String message) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "admin_broadcast");
        root.addProperty("v", 1);
        root.addProperty("admin_token", adminToken == null ? "" : adminToken);
        root.addProperty("message", message == null ? "" : message);
        return root.toString();
    }

    /**
     * Unlike auth_clan, this authenticates with a single "token" field and no view or chat
     * options.
     */
    public static String buildViewerAuthPayload(String token) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "auth_view");
        root.addProperty("v", 1);
        root.addProperty("token", token == null ? "" : token);
        return root.toString();
    }

    public static String buildSelectGroupPayload(String groupId) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "select_group");
        root.addProperty("v", 1);
        root.addProperty("group_id", groupId == null ? "" : groupId);
        return root.toString();
    }

    /**
     * A null list produces an empty array; null or blank names are dropped and the rest are
     * trimmed, with duplicates kept. Example: [" Steve ", "", null, "Steve"] becomes
     * ["Steve","Steve"].
     */
    public static String buildRequestIconsPayload(List<String> usernames) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "request_icons");
        root.addProperty("v", 1);
        JsonArray array = new JsonArray();
        if (usernames != null) {
            for (String username : usernames) {
                if (username != null && !username.isBlank()) {
                    array.add(username.trim());
                }
            }
        }
        root.add("usernames", array);
        return root.toString();
    }

    /**
     * Snapshots the local player's identity, health and world labels into one message; with no
     * player present, it still sends a full message built from placeholder values.
     */
    public static String buildPublishHealthPayload(Minecraft client) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "publish_health");
        root.addProperty("v", 1);

        JsonObject player = new JsonObject();
        // player_id and uuid carry the same UUID string.
        player.addProperty("player_id", client.player == null ? "" : client.player.getStringUUID());
        player.addProperty("uuid", client.player == null ? "" : client.player.getStringUUID());
        player.addProperty("username", client.player == null ? "" : client.player.getGameProfile().name());
        root.add("player", player);

        JsonObject health = new JsonObject();
        // With no player, health 0 against max 20 gives health_percent 0, and dead stays false.
        float rawHealth = client.player == null ? 0.0F : client.player.getHealth();
        float rawMaxHealth = client.player == null ? 20.0F : client.player.getMaxHealth();
        float rawAbsorption = client.player == null ? 0.0F : client.player.getAbsorptionAmount();
        // The guard on max health at or below 0.01 keeps the division from producing NaN or
        // Infinity. Otherwise, for example, 13 of 20 gives 0.65 * 100 = 65 and 7 of 20 gives 35.
        // The result is not clamped, so 24 of 20 gives 120, and absorption is not counted in it.
        int healthPercent = rawMaxHealth <= 0.01F ? 0 : Math.round((rawHealth / rawMaxHealth) * 100.0F);
        health.addProperty("health_percent", healthPercent);
        health.addProperty("health", rawHealth);
        health.addProperty("max_health", rawMaxHealth);
        health.addProperty("absorption", rawAbsorption);
        // dead is true only when a player exists and reports not alive.
        health.addProperty("dead", client.player != null && !client.player.isAlive());
        root.add("health", health);

        JsonObject meta = new JsonObject();
        // The world falls back to "unknown" and server_label to "singleplayer" when no server data
        // exists, the same labels the waypoint builders use.
        meta.addProperty("world", client.level != null && client.level.dimension() != null
            ? client.level.dimension().identifier().toString()
            : "unknown");
        meta.addProperty("server_label", client.getCurrentServer() == null ? "singleplayer" : client.getCurrentServer().ip);
        meta.addProperty("world_fingerprint", PvPCoreWorldFingerprint.current(client));
        root.add("meta", meta);

        root.addProperty("sent_at", System.currentTimeMillis());
        return root.toString();
    }

    /**
     * Places the marker at the local player's own position, using 0,0,0 when there is no player.
     * duration_ms of 5000 matches the upper bound that readRemotePosition clamps to.
     */
    public static String buildPanicWaypointPayload(Minecraft client, String message, String token) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "panic_waypoint");
        root.addProperty("v", 1);
        root.addProperty("marker_kind", "PANIC");
        root.addProperty("message", message == null ? "" : message);
        root.addProperty("clan_token", token == null ? "" : token);
        root.addProperty("x", client.player == null ? 0.0D : client.player.getX());
        root.addProperty("y", client.player == null ? 0.0D : client.player.getY());
        root.addProperty("z", client.player == null ? 0.0D : client.player.getZ());
        root.addProperty("dimension", client.level == null || client.level.dimension() == null
                ? "unknown"
                : client.level.dimension().identifier().toString());
        root.addProperty("server_label", client.getCurrentServer() == null ? "singleplayer" : client.getCurrentServer().ip);
        root.addProperty("world_fingerprint", PvPCoreWorldFingerprint.current(client));
        root.addProperty("duration_ms", 5000L);
        root.addProperty("sent_at", System.currentTimeMillis());
        return root.toString();
    }

    /**
     * Shares the type "panic_waypoint" with the panic builder; only marker_kind "MARK" tells the
     * two apart. It uses the hit location of target. When target is null it uses the player's
     * coordinates instead, and client.player must be non-null in that case because it is read
     * without a check.
     */
    public static String buildMapMarkWaypointPayload(Minecraft client, HitResult target, String message, String token) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "panic_waypoint");
        root.addProperty("v", 1);
        root.addProperty("marker_kind", "MARK");
        root.addProperty("message", message == null ? "" : message);
        root.addProperty("clan_token", token == null ? "" : token);
        root.addProperty("x", target == null ? client.player.getX() : target.getLocation().x);
        root.addProperty("y", target == null ? client.player.getY() : target.getLocation().y);
        root.addProperty("z", target == null ? client.player.getZ() : target.getLocation().z);
        root.addProperty("dimension", client.level == null || client.level.dimension() == null
                ? "unknown"
                : client.level.dimension().identifier().toString());
        root.addProperty("server_label", client.getCurrentServer() == null ? "singleplayer" : client.getCurrentServer().ip);
        root.addProperty("world_fingerprint", PvPCoreWorldFingerprint.current(client));
        root.addProperty("duration_ms", 5000L);
        root.addProperty("sent_at", System.currentTimeMillis());
        return root.toString();
    }

    /**
     * Echoes the caller's timestamp under "t"; the caller chooses which clock that value comes
     * from.
     */
    public static String buildPingPayload(long timestamp) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "ping");
        root.addProperty("v", 1);
        root.addProperty("t", timestamp);
        return root.toString();
    }

    /**
     * The read helpers return "", false or 0 for a missing key. A key that is present with a JSON
     * null value reaches Gson's getters, which throw.
     */
    public static String readReason(JsonObject payload) {
        return payload.has("reason") ? payload.get("reason").getAsString() : "";
    }

    public static boolean readMuted(JsonObject payload) {
        return payload.has("muted") && payload.get("muted").getAsBoolean();
    }

    /**
     * Returns 0 when expires_at is absent, which cannot be told apart from an explicit 0.
     */
    public static long readMuteExpiresAt(JsonObject payload) {
        return payload.has("expires_at") ? payload.get("expires_at").getAsLong() : 0L;
    }

    public static String readSelectedGroup(JsonObject payload) {
        return payload.has("group_id") ? payload.get("group_id").getAsString() : "";
    }

    public static boolean readMaster(JsonObject payload) {
        return payload.has("master") && payload.get("master").getAsBoolean();
    }

    /**
     * A missing or non-array "groups" yields a new empty array, so callers can iterate it
     * directly. When present, the returned array is the payload's own element, so changes to it
     * also change the payload.
     */
    public static JsonArray readGroups(JsonObject payload) {
        return payload.has("groups") && payload.get("groups").isJsonArray() ? payload.getAsJsonArray("groups") : new JsonArray();
    }

    public static String readPlayerId(JsonObject payload) {
        return payload.has("player_id") ? payload.get("player_id").getAsString() : "";
    }

    /**
     * Copies identity, clan, coordinates and world labels into a new PvPCoreRemotePositionState,
     * defaulting strings to "" and coordinates to 0. It then derives the panic deadline from
     * either a relative duration or an absolute timestamp.
     */
    public static PvPCoreRemotePositionState readRemotePosition(JsonObject payload) {
        PvPCoreRemotePositionState remotePosition = new PvPCoreRemotePositionState(
            readPlayerId(payload),
            payload.has("username") ? payload.get("username").getAsString() : ""
        );
        remotePosition.setClanId(payload.has("clan_id") ? payload.get("clan_id").getAsString() : "");
        remotePosition.setClanName(payload.has("clan_name") ? payload.get("clan_name").getAsString() : "");
        remotePosition.setX(payload.has("x") ? payload.get("x").getAsDouble() : 0.0D);
        remotePosition.setY(payload.has("y") ? payload.get("y").getAsDouble() : 0.0D);
        remotePosition.setZ(payload.has("z") ? payload.get("z").getAsDouble() : 0.0D);
        remotePosition.setDimension(payload.has("dimension") ? payload.get("dimension").getAsString() : "");
        remotePosition.setServerLabel(payload.has("server_label") ? payload.get("server_label").getAsString() : "");
        remotePosition.setWorldFingerprint(payload.has("world_fingerprint") ? payload.get("world_fingerprint").getAsString() : "");
        // A message without marker_kind is treated as a "PANIC" marker.
        remotePosition.setMarkerKind(payload.has("marker_kind") ? payload.get("marker_kind").getAsString() : "PANIC");
        long durationMs = payload.has("duration_ms") ? payload.get("duration_ms").getAsLong() : 0L;
        if (durationMs > 0L) {
            // A positive duration is clamped to the range 1000–5000 ms and then added to the local
            // clock. For example, 300 becomes 1000, 8000 becomes 5000 and 3000 stays 3000, so the
            // deadline does not depend on the sender's clock.
            durationMs = Math.max(1_000L, Math.min(durationMs, 5000L));
            remotePosition.setPanicUntilMs(System.currentTimeMillis() + durationMs);
        } else {
            // With no positive duration, the absolute panic_until from the payload is used as
            // sent, or 0 when it is absent.
            remotePosition.setPanicUntilMs(payload.has("panic_until") ? payload.get("panic_until").getAsLong() : 0L);
        }
        // A missing updated_at is taken as the moment of parsing.
        remotePosition.setUpdatedAtMs(payload.has("updated_at") ? payload.get("updated_at").getAsLong() : System.currentTimeMillis());
        return remotePosition;
    }

    /**
     * Returns -1 when the key is absent, so a real timestamp of 0 is still distinguishable from a
     * missing one.
     */
    public static long readTimestamp(JsonObject payload, String key) {
        return payload.has(key) ? payload.get(key).getAsLong() : -1L;
    }

    /**
     * Returns an empty list when "members" is missing or is not an array; array entries that are
     * not objects are skipped without error, so the list can be shorter than the array.
     */
    public static List<PvPCoreRemotePlayerState> readRemotePlayers(JsonObject payload) {
        List<PvPCoreRemotePlayerState> players = new ArrayList<>();
        if (!payload.has("members") || !payload.get("members").isJsonArray()) {
            return players;
        }

        var members = payload.getAsJsonArray("members");
        for (int i = 0; i < members.size(); i++) {
            if (!members.get(i).isJsonObject()) {
                continue;
            }

            JsonObject member = members.get(i).getAsJsonObject();
            String playerId = member.has("player_id") ? member.get("player_id").getAsString() : "";
            String name = member.has("username") ? member.get("username").getAsString() : "";
            boolean online = member.has("online") && member.get("online").getAsBoolean();
            // Missing fields default to health 0, offline, empty ids and names, and relation
            // "unknown".
            int health = member.has("health_percent") ? member.get("health_percent").getAsInt() : 0;
            String iconId = member.has("icon_id") ? member.get("icon_id").getAsString() : "";
            String clanId = member.has("clan_id") ? member.get("clan_id").getAsString() : "";
            String clanName = member.has("clan_name") ? member.get("clan_name").getAsString() : "";
            String relation = member.has("relation") ? member.get("relation").getAsString() : "unknown";

            PvPCoreRemotePlayerState player = new PvPCoreRemotePlayerState(playerId, name);
            player.setOnline(online);
            player.setHealthPercent(health);
            player.setIconId(iconId);
            player.setClanId(clanId);
            player.setClanName(clanName);
            player.setRelation(relation);
            players.add(player);
        }
        return players;
    }

    /**
     * Builds a lookup from clan to member usernames, keeping the order in which clans arrive.
     */
    public static Map<String, List<String>> readClanRosters(JsonObject payload) {
        Map<String, List<String>> rosters = new LinkedHashMap<>();
        if (!payload.has("clans") || !payload.get("clans").isJsonArray()) {
            return rosters;
        }

        var clans = payload.getAsJsonArray("clans");
        for (int i = 0; i < clans.size(); i++) {
            if (!clans.get(i).isJsonObject()) {
                continue;
            }

            JsonObject clan = clans.get(i).getAsJsonObject();
            String id = clan.has("id") ? clan.get("id").getAsString() : "";
            String name = clan.has("name") ? clan.get("name").getAsString() : "";
            List<String> members = new ArrayList<>();
            if (clan.has("members") && clan.get("members").isJsonArray()) {
                JsonArray array = clan.getAsJsonArray("members");
                for (int j = 0; j < array.size(); j++) {
                    // Each member entry must be a JSON primitive, because getAsString throws for a
                    // nested array or object.
                    String member = array.get(j).getAsString();
                    if (member != null && !member.isBlank()) {
                        members.add(member.trim());
                    }
                }
            }
            // The same members list is stored under both the id and the name, so a lookup by
            // either works and both keys share one list instance. A clan with a blank id and a
            // blank name is dropped, and a later clan with the same key replaces an earlier one.
            if (!id.isBlank()) {
                rosters.put(id, members);
            }
            if (!name.isBlank()) {
                rosters.put(name, members);
            }
        }
        return rosters;
    }

    /**
     * A null state makes this a no-op. A missing username falls back to the player id, the health
     * value is always passed as 0, and online comes from the payload, defaulting to false.
     */
    public static void applyRemotePresence(JsonObject payload, PvPCoreNetworkState state) {
        if (state == null) {
            return;
        }

        String playerId = readPlayerId(payload);
        String username = payload.has("username") ? payload.get("username").getAsString() : playerId;
        boolean online = payload.has("online") && payload.get("online").getAsBoolean();
        String iconId = payload.has("icon_id") ? payload.get("icon_id").getAsString() : "";
        String clanId = payload.has("clan_id") ? payload.get("clan_id").getAsString() : "";
        String clanName = payload.has("clan_name") ? payload.get("clan_name").getAsString() : "";
        String relation = payload.has("relation") ? payload.get("relation").getAsString() : "unknown";
        state.upsertRemotePlayer(playerId, username, online, 0, iconId, clanId, clanName, relation);
    }

    /**
     * Unlike applyRemotePresence, this always passes online as true and falls back to an empty
     * username rather than the player id; health_percent defaults to 0.
     */
    public static void applyRemoteHealth(JsonObject payload, PvPCoreNetworkState state) {
        if (state == null) {
            return;
        }

        String playerId = readPlayerId(payload);
        String username = payload.has("username") ? payload.get("username").getAsString() : "";
        int health = payload.has("health_percent") ? payload.get("health_percent").getAsInt() : 0;
        String iconId = payload.has("icon_id") ? payload.get("icon_id").getAsString() : "";
        String clanId = payload.has("clan_id") ? payload.get("clan_id").getAsString() : "";
        String clanName = payload.has("clan_name") ? payload.get("clan_name").getAsString() : "";
        String relation = payload.has("relation") ? payload.get("relation").getAsString() : "unknown";
        state.upsertRemotePlayer(playerId, username, true, health, iconId, clanId, clanName, relation);
    }

    public static String readChatClan(JsonObject payload) {
        return payload.has("clan") ? payload.get("clan").getAsString() : "";
    }

    public static String readChatSender(JsonObject payload) {
        return payload.has("sender") ? payload.get("sender").getAsString() : "";
    }

    public static String readChatChannel(JsonObject payload) {
        return payload.has("channel") ? payload.get("channel").getAsString() : "";
    }

    public static String readChatMessage(JsonObject payload) {
        return payload.has("message") ? payload.get("message").getAsString() : "";
    }

    public static String readClanId(JsonObject payload) {
        return payload.has("clan_id") ? payload.get("clan_id").getAsString() : "";
    }

    public static String readClanName(JsonObject payload) {
        return payload.has("clan_name") ? payload.get("clan_name").getAsString() : "";
    }

    public static boolean readAdmin(JsonObject payload) {
        return payload.has("admin") && payload.get("admin").getAsBoolean();
    }

    public static boolean readAdminAllView(JsonObject payload) {
        return payload.has("admin_all_view") && payload.get("admin_all_view").getAsBoolean();
    }

    public static String readIconId(JsonObject payload) {
        return payload.has("icon_id") ? payload.get("icon_id").getAsString() : "";
    }

    /**
     * Returns an empty array when png_base64 is absent. Malformed Base64 makes the decoder throw
     * IllegalArgumentException, and the decoded bytes are not checked to be a PNG here.
     */
    public static byte[] readIconPngBytes(JsonObject payload) {
        if (!payload.has("png_base64")) {
            return new byte[0];
        }

        return Base64.getDecoder().decode(payload.get("png_base64").getAsString());
    }
}

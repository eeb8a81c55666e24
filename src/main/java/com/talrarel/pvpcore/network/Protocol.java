/*
 * Builds the JSON text the client sends and turns received JSON into RemotePlayer, Waypoint and
 * roster objects. Every outgoing message starts from base(), which stamps a "type" name and
 * protocol version 1, then adds its fields and is serialized with toString. Incoming text goes
 * through parse and type, and the readers pull fields through string, bool, longValue, integer,
 * number and first, which return a default instead of throwing when a field is missing or badly
 * shaped. String arguments pass through safe, so nulls are sent as empty strings.
 */
package com.talrarel.pvpcore.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.MovingObjectPosition;

public final class Protocol {

    private Protocol() { }

    /**
     * Malformed text throws from Gson, and valid JSON whose root is not an object throws from
     * getAsJsonObject; neither case returns null.
     */
    public static JsonObject parse(String text) { return new JsonParser().parse(text).getAsJsonObject(); }
    public static String type(JsonObject root) { return string(root, "type"); }

    public static String register(Minecraft mc) {
        JsonObject root = base("register");
        JsonObject client = new JsonObject();
        client.addProperty("mod_version", "1.0.2");
        client.addProperty("mc_version", "1.8.9");
        client.addProperty("platform", "forge");
        root.add("client", client);
        JsonObject player = new JsonObject();
        // When mc.field_71439_g is null, uuid and username are sent as empty strings rather than
        // left out.
        player.addProperty("uuid", mc.field_71439_g == null ? "" : mc.field_71439_g.func_110124_au().toString());
        player.addProperty("username", mc.field_71439_g == null ? "" : mc.field_71439_g.func_146103_bH().getName());
        root.add("player", player);
        return root.toString();
    }

    public static String auth(String clanToken, String adminToken, String channel, String publicScope) {
        JsonObject root = base("auth_clan");
        root.addProperty("clan_token", safe(clanToken));
        // The admin token leaves the client only when the channel is "ALL" in any case; any other
        // channel sends an empty token and admin_view false.
        boolean all = "ALL".equalsIgnoreCase(channel);
        root.addProperty("admin_token", all ? safe(adminToken) : "");
        root.addProperty("admin_view", all);
        root.addProperty("chat_channel", safe(channel));
        root.addProperty("public_chat_scope", safe(publicScope));
        return root.toString();
    }

    public static String chat(String channel, String message, String clanToken) {
        JsonObject root = base("chat_send");
        root.addProperty("channel", safe(channel));
        root.addProperty("message", safe(message));
        root.addProperty("clan_token", safe(clanToken));
        root.addProperty("sent_at", System.currentTimeMillis());
        return root.toString();
    }

    public static String ping(long now) {
        JsonObject root = base("ping");
        root.addProperty("t", now);
        return root.toString();
    }

    public static String waypoint(Minecraft mc, String clanToken, boolean mark, MovingObjectPosition hit) {
        JsonObject root = base("panic_waypoint");
        root.addProperty("marker_kind", mark ? "MARK" : "PANIC");
        String message = mark ? localized(mc, "AQUI", "HERE") : "(!) " + localized(mc, "AYUDA", "HELP") + " (!)";
        root.addProperty("message", message);
        root.addProperty("clan_token", safe(clanToken));
        // Coordinates start from mc.field_71439_g; a MARK whose hit carries field_72307_f sends
        // that point instead, while a PANIC always sends the field_71439_g position.
        double x = mc.field_71439_g.field_70165_t;
        double y = mc.field_71439_g.field_70163_u;
        double z = mc.field_71439_g.field_70161_v;
        if (mark && hit != null && hit.field_72307_f != null) {
            x = hit.field_72307_f.field_72450_a;
            y = hit.field_72307_f.field_72448_b;
            z = hit.field_72307_f.field_72449_c;
        }
        root.addProperty("x", x);
        root.addProperty("y", y);
        root.addProperty("z", z);
        root.addProperty("dimension", dimension(mc));
        root.addProperty("server_label", server(mc));
        root.addProperty("world_fingerprint", tabFingerprint(mc));
        // The lifetime sent is fixed here; the incoming waypoint reader clamps whatever value
        // arrives.
        root.addProperty("duration_ms", 5000L);
        root.addProperty("sent_at", System.currentTimeMillis());
        return root.toString();
    }

    public static String adminMute(String token, String username, Integer minutes, String reason, boolean permanent) {
        JsonObject root = base("admin_mute");
        root.addProperty("admin_token", safe(token));
        root.addProperty("target_username", safe(username));
        // A null minutes leaves the key out of the message entirely rather than sending 0.
        if (minutes != null) root.addProperty("minutes", minutes);
        root.addProperty("permanent", permanent);
        root.addProperty("reason", safe(reason));
        return root.toString();
    }

    public static String adminUnmute(String token, String username) {
        JsonObject root = base("admin_unmute");
        root.addProperty("admin_token", safe(token));
        root.addProperty("target_username", safe(username));
        return root.toString();
    }

    public static String adminBroadcast(String token, String message) {
        JsonObject root = base("admin_broadcast");
        root.addProperty("admin_token", safe(token));
        root.addProperty("message", safe(message));
        return root.toString();
    }

    public static List<RemotePlayer> players(JsonObject root) {
        List<RemotePlayer> result = new ArrayList<RemotePlayer>();
        // A missing or non-array "members" yields an empty list, and elements that are not objects
        // are skipped.
        JsonArray members = root.has("members") && root.get("members").isJsonArray() ? root.getAsJsonArray("members") : new JsonArray();
        for (JsonElement element : members) if (element.isJsonObject()) result.add(player(element.getAsJsonObject()));
        return result;
    }

    public static RemotePlayer player(JsonObject object) {
        RemotePlayer result = new RemotePlayer();
        // player_id wins when non-empty, else uuid is used; a player without an online flag counts
        // as online, and missing health reads as 0.
        result.playerId = first(object, "player_id", "uuid");
        result.username = string(object, "username");
        result.online = bool(object, "online", true);
        result.healthPercent = integer(object, "health_percent", 0);
        result.clanId = string(object, "clan_id");
        result.clanName = string(object, "clan_name");
        result.relation = string(object, "relation");
        return result;
    }

    public static Waypoint waypoint(JsonObject object) {
        Waypoint result = new Waypoint();
        result.playerId = first(object, "player_id", "uuid");
        result.username = string(object, "username");
        result.clanId = string(object, "clan_id");
        result.clanName = string(object, "clan_name");
        result.kind = first(object, "marker_kind", "kind");
        // A waypoint with neither kind key becomes PANIC, which also keeps NetworkState's waypoint
        // key from meeting a null kind.
        if (result.kind.isEmpty()) result.kind = "PANIC";
        result.dimension = string(object, "dimension");
        result.serverLabel = string(object, "server_label");
        result.x = number(object, "x", 0.0D);
        result.y = number(object, "y", 0.0D);
        result.z = number(object, "z", 0.0D);
        long duration = longValue(object, "duration_ms", 5000L);
        // The lifetime is clamped to 250 to 15000 ms, counted from when this method runs. For
        // example, 60000 gives now+15000, 100 or any negative value gives now+250, and a missing
        // field gives now+5000.
        result.expiresAt = System.currentTimeMillis() + Math.max(250L, Math.min(duration, 15000L));
        return result;
    }

    public static Map<String, List<String>> rosters(JsonObject root) {
        Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
        JsonArray clans = root.has("clans") && root.get("clans").isJsonArray() ? root.getAsJsonArray("clans") : new JsonArray();
        for (JsonElement element : clans) {
            if (!element.isJsonObject()) continue;
            JsonObject clan = element.getAsJsonObject();
            String id = first(clan, "clan_id", "id");
            String name = first(clan, "clan_name", "name");
            List<String> members = new ArrayList<String>();
            JsonArray names = clan.has("members") && clan.get("members").isJsonArray() ? clan.getAsJsonArray("members") : new JsonArray();
            for (JsonElement member : names) {
                // Members may be plain strings or objects with a username; an object without one
                // adds an empty string.
                if (member.isJsonPrimitive()) members.add(member.getAsString());
                else if (member.isJsonObject()) members.add(string(member.getAsJsonObject(), "username"));
            }
            // The lowercased id and name both map to the same list instance, so a clan with id
            // "C1" and name "Red" is found under "c1" and "red"; a later clan with the same key
            // overwrites the earlier one.
            if (!id.isEmpty()) result.put(id.toLowerCase(), members);
            if (!name.isEmpty()) result.put(name.toLowerCase(), members);
        }
        return result;
    }

    public static String dimension(Minecraft mc) {
        if (mc.field_71441_e == null) return "unknown";
        // Ids 0, -1 and 1 get the names below, any other id such as 7 becomes "dimension:7", and a
        // null mc.field_71441_e gives "unknown".
        int id = mc.field_71441_e.field_73011_w.func_177502_q();
        if (id == 0) return "minecraft:overworld";
        if (id == -1) return "minecraft:the_nether";
        if (id == 1) return "minecraft:the_end";
        return "dimension:" + id;
    }

    public static String server(Minecraft mc) {
        // Returns "singleplayer" when mc.func_147104_D() is null, otherwise its field_78845_b
        // lowercased, with null read as "".
        return mc.func_147104_D() == null ? "singleplayer" : safe(mc.func_147104_D().field_78845_b).toLowerCase();
    }

    public static String tabFingerprint(Minecraft mc) {
        // Currently the same value as the server label.
        return server(mc);
    }

    public static String string(JsonObject root, String key) {
        // Missing keys, JSON null and values getAsString rejects, such as objects or arrays, all
        // give "".
        try { return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }

    public static boolean bool(JsonObject root, String key, boolean fallback) {
        // A present value that cannot convert, including JSON null, also gives the fallback,
        // because the getter throws and the catch returns it.
        try { return root.has(key) ? root.get(key).getAsBoolean() : fallback; }
        catch (Exception ignored) { return fallback; }
    }

    public static long longValue(JsonObject root, String key, long fallback) {
        try { return root.has(key) ? root.get(key).getAsLong() : fallback; }
        catch (Exception ignored) { return fallback; }
    }

    private static int integer(JsonObject root, String key, int fallback) {
        try { return root.has(key) ? root.get(key).getAsInt() : fallback; }
        catch (Exception ignored) { return fallback; }
    }

    private static double number(JsonObject root, String key, double fallback) {
        try { return root.has(key) ? root.get(key).getAsDouble() : fallback; }
        catch (Exception ignored) { return fallback; }
    }

    private static String first(JsonObject root, String first, String second) {
        // The second key is read only when the first is missing, null or empty, so a present empty
        // first value also falls through.
        String value = string(root, first);
        return value.isEmpty() ? string(root, second) : value;
    }

    private static JsonObject base(String type) {
        JsonObject root = new JsonObject();
        root.addProperty("type", type);
        root.addProperty("v", 1);
        return root;
    }

    private static String safe(String value) { return value == null ? "" : value; }

    private static String localized(Minecraft mc, String es, String en) {
        // Picks the Spanish text when mc.field_71474_y.field_74363_ab starts with "es_" ignoring
        // case; a null setting or any other value gives the English text.
        return mc.field_71474_y.field_74363_ab != null && mc.field_71474_y.field_74363_ab.toLowerCase().startsWith("es_") ? es : en;
    }
}

// Stand-in for the mod's backend server: only the wire contract the mod's network client uses.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Plain WebSocket backend on 127.0.0.1: registers connections, puts them in clans by token, relays
 * chat, waypoints, health and presence, keeps mutes in memory and answers pings and icon requests.
 * Frames are handled one at a time under this object's monitor. Nothing is stored on disk.
 */
public final class StandInServer extends WebSocketServer {
    private static final String MODERATION_SENDER = "__pvpcore_moderation__";

    /** One clan of the token table. */
    public record Clan(String id, String name) {
    }

    /** expiresAt is in epoch seconds, 0 when the mute never ends. */
    private record Mute(String reason, long expiresAt) {
    }

    /** What the server knows about one connection; attached to its socket. */
    private static final class Session {
        String playerId;
        String username = "";
        boolean registered;
        Clan clan;
        boolean admin;
        String publicScope = "ALL";
        int healthPercent;
    }

    private final String adminToken;
    private final Map<String, Clan> clans;
    /** Keyed by lower-cased username. */
    private final Map<String, Mute> mutes = new HashMap<>();
    private final AtomicInteger nextConnection = new AtomicInteger(1);
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startFailure;

    /** Binds 127.0.0.1 on port (0 picks a free one); clans maps a clan token to its clan. */
    public StandInServer(int port, String adminToken, Map<String, Clan> clans) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.adminToken = adminToken == null ? "" : adminToken;
        this.clans = new LinkedHashMap<>(clans);
        setReuseAddr(true);
    }

    /** Starts the server thread and returns once it listens; throws if it could not bind. */
    public void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS) || startFailure != null) {
            throw new IllegalStateException("stand-in server did not start", startFailure);
        }
    }

    /** Closes every connection and the listening socket. */
    @Override
    public void stop() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Session session = new Session();
        session.playerId = "conn-" + nextConnection.getAndIncrement();
        conn.setAttachment(session);
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session session = conn.getAttachment();
        if (session != null) {
            announce(session, session.clan, false);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            // Errors without a connection come from the listening socket, e.g. a taken port.
            startFailure = ex;
            started.countDown();
        }
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String raw) {
        Session session = conn.getAttachment();
        JsonObject in;
        try {
            in = JsonParser.parseString(raw).getAsJsonObject();
        } catch (RuntimeException e) {
            send(conn, error("error", "unknown_message_type"));
            return;
        }
        switch (text(in, "type")) {
            case "register" -> register(conn, session, in);
            case "auth_clan" -> authClan(conn, session, in);
            case "auth_view" -> authView(conn, session, in);
            case "select_group" -> send(conn, groupSnapshot(text(in, "group_id")));
            case "request_icons" -> requestIcons(conn, in);
            case "chat_send" -> chat(conn, session, in);
            case "panic_waypoint" -> waypoint(session, in);
            case "publish_health" -> health(session, in);
            case "admin_mute", "admin_unmute", "admin_broadcast" -> admin(conn, text(in, "type"), in);
            case "ping" -> {
                JsonObject pong = frame("pong");
                pong.add("t", in.get("t"));
                send(conn, pong);
            }
            default -> send(conn, error("error", "unknown_message_type"));
        }
    }

    private void register(WebSocket conn, Session session, JsonObject in) {
        JsonObject player = in.has("player") ? in.getAsJsonObject("player") : new JsonObject();
        String uuid = text(player, "uuid");
        String username = text(player, "username").trim();
        if (!uuid.isBlank()) {
            session.playerId = uuid;
        }
        boolean named = !username.isBlank() && !username.equals(session.username);
        session.username = username;
        session.registered = true;
        send(conn, frame("register_ok"));
        if (named) {
            announce(session, session.clan, true);
        }
    }

    private void authClan(WebSocket conn, Session session, JsonObject in) {
        session.admin = !adminToken.isEmpty() && adminToken.equals(text(in, "admin_token"));
        session.publicScope = text(in, "public_chat_scope").toUpperCase(Locale.ROOT);
        String token = text(in, "clan_token").trim();
        Clan clan = token.isEmpty() ? null : clans.get(token);
        if (!Objects.equals(clan, session.clan)) {
            // The old clan sees this player leave and the new one sees it arrive.
            announce(session, session.clan, false);
            session.clan = clan;
            announce(session, clan, true);
        }
        if (!token.isEmpty() && clan == null) {
            send(conn, error("error", "invalid_clan_token"));
            return;
        }
        JsonObject ok = frame("clan_auth_ok");
        ok.addProperty("clan_id", clan == null ? "" : clan.id());
        ok.addProperty("clan_name", clan == null ? "" : clan.name());
        ok.addProperty("admin", session.admin);
        ok.addProperty("admin_all_view", session.admin && in.has("admin_view") && in.get("admin_view").getAsBoolean());
        send(conn, ok);
        Mute mute = activeMute(session.username);
        if (mute != null) {
            send(conn, muteState(true, mute.reason(), mute.expiresAt()));
        }
    }

    private void authView(WebSocket conn, Session session, JsonObject in) {
        Clan clan = clans.get(text(in, "token").trim());
        if (clan == null) {
            send(conn, error("auth_error", "invalid_clan_token"));
            return;
        }
        JsonObject group = new JsonObject();
        group.addProperty("id", clan.id());
        group.addProperty("name", clan.name());
        JsonArray groups = new JsonArray();
        groups.add(group);
        JsonObject ok = frame("auth_view_ok");
        ok.add("groups", groups);
        ok.addProperty("group_id", clan.id());
        ok.addProperty("master", session.admin);
        send(conn, ok);
    }

    /** The named registered connections of the clan with that id, as members and as one roster. */
    private JsonObject groupSnapshot(String groupId) {
        JsonArray members = new JsonArray();
        JsonArray names = new JsonArray();
        JsonArray clanList = new JsonArray();
        Clan clan = clans.values().stream().filter(c -> c.id().equals(groupId)).findFirst().orElse(null);
        if (clan != null) {
            for (WebSocket other : getConnections()) {
                Session s = other.getAttachment();
                if (s != null && s.registered && !s.username.isBlank() && clan.equals(s.clan)) {
                    JsonObject member = withPlayer(new JsonObject(), s, clan);
                    member.addProperty("online", true);
                    member.addProperty("health_percent", s.healthPercent);
                    member.addProperty("icon_id", iconId(s.username));
                    members.add(member);
                    names.add(s.username);
                }
            }
            JsonObject roster = new JsonObject();
            roster.addProperty("id", clan.id());
            roster.addProperty("name", clan.name());
            roster.add("members", names);
            clanList.add(roster);
        }
        JsonObject snapshot = frame("group_snapshot");
        snapshot.addProperty("group_id", groupId);
        snapshot.add("members", members);
        snapshot.add("clans", clanList);
        return snapshot;
    }

    private void requestIcons(WebSocket conn, JsonObject in) {
        if (!in.has("usernames") || !in.get("usernames").isJsonArray()) {
            return;
        }
        for (JsonElement element : in.getAsJsonArray("usernames")) {
            String name = element.getAsString().trim();
            if (name.isEmpty()) {
                continue;
            }
            JsonObject icon = frame("icon");
            icon.addProperty("icon_id", iconId(name));
            icon.addProperty("png_base64", Base64.getEncoder().encodeToString(headPng(name)));
            send(conn, icon);
        }
    }

    private void chat(WebSocket conn, Session session, JsonObject in) {
        String channel = text(in, "channel").toUpperCase(Locale.ROOT);
        String message = text(in, "message");
        Mute mute = activeMute(session.username);
        if (mute != null) {
            send(conn, muteState(true, mute.reason(), mute.expiresAt()));
            return;
        }
        boolean clanChannel = channel.equals("CLAN") || channel.equals("CLAN-TTS");
        if (clanChannel && session.clan == null) {
            send(conn, error("error", "clan_chat_requires_token"));
            return;
        }
        if (channel.equals("ALL") && !session.admin) {
            send(conn, error("error", "invalid_admin_token"));
            return;
        }
        if (message.isBlank() || !(clanChannel || channel.equals("ALL") || channel.equals("PUBLIC"))) {
            return;
        }
        JsonObject out = frame("chat");
        out.addProperty("channel", channel);
        out.addProperty("clan", session.clan == null ? "" : session.clan.name());
        out.addProperty("sender", session.username);
        out.addProperty("message", message);
        // PUBLIC skips listeners whose public scope is CLAN unless they share the sender's clan.
        sendTo(s -> session.clan != null && session.clan.equals(s.clan)
                || !clanChannel && (channel.equals("ALL") || !s.publicScope.equals("CLAN")), out);
    }

    private void waypoint(Session session, JsonObject in) {
        if (session.clan == null) {
            return;
        }
        JsonObject out = frame("panic_waypoint");
        for (String key : List.of("marker_kind", "x", "y", "z", "dimension", "server_label",
                "world_fingerprint", "duration_ms", "message")) {
            if (in.has(key)) {
                out.add(key, in.get(key));
            }
        }
        sendToClanMates(session, session.clan, withPlayer(out, session, session.clan));
    }

    private void health(Session session, JsonObject in) {
        JsonObject health = in.has("health") ? in.getAsJsonObject("health") : new JsonObject();
        session.healthPercent = health.has("health_percent") ? health.get("health_percent").getAsInt() : 0;
        if (session.clan == null) {
            return;
        }
        JsonObject out = withPlayer(frame("member_health"), session, session.clan);
        out.addProperty("health_percent", session.healthPercent);
        sendToClanMates(session, session.clan, out);
    }

    /** admin_mute, admin_unmute and admin_broadcast: each needs the admin token. */
    private void admin(WebSocket conn, String type, JsonObject in) {
        if (adminToken.isEmpty() || !adminToken.equals(text(in, "admin_token"))) {
            send(conn, error("error", "invalid_admin_token"));
            return;
        }
        String target = text(in, "target_username").trim();
        if (type.equals("admin_broadcast")) {
            moderation("broadcast", text(in, "message"));
        } else if (target.isEmpty()) {
            return;
        } else if (type.equals("admin_unmute")) {
            mutes.remove(target.toLowerCase(Locale.ROOT));
            sendTo(s -> s.username.equalsIgnoreCase(target), muteState(false, "", 0L));
            moderation("unmute", target);
        } else {
            int minutes = in.has("minutes") ? in.get("minutes").getAsInt() : 0;
            // A mute without a positive length is permanent.
            boolean permanent = minutes <= 0 || (in.has("permanent") && in.get("permanent").getAsBoolean());
            long expiresAt = permanent ? 0L : System.currentTimeMillis() / 1000L + minutes * 60L;
            String reason = text(in, "reason");
            mutes.put(target.toLowerCase(Locale.ROOT), new Mute(reason, expiresAt));
            sendTo(s -> s.username.equalsIgnoreCase(target), muteState(true, reason, expiresAt));
            String duration = permanent ? "tiempo indefinido" : minutes + (minutes == 1 ? " minuto" : " minutos");
            moderation("mute", target, duration, reason);
        }
    }

    /** Sends every registered connection a moderation notice: the fields joined by U+001F. */
    private void moderation(String... fields) {
        JsonObject out = frame("chat");
        out.addProperty("channel", "ALL");
        out.addProperty("clan", "");
        out.addProperty("sender", MODERATION_SENDER);
        out.addProperty("message", String.join("\u001F", fields));
        sendTo(s -> true, out);
    }

    /** Tells the clan mates of a named connection that it came online or went away. */
    private void announce(Session session, Clan clan, boolean online) {
        if (clan == null || session.username.isBlank()) {
            return;
        }
        JsonObject out = withPlayer(frame("member_presence"), session, clan);
        out.addProperty("online", online);
        sendToClanMates(session, clan, out);
    }

    /** Sends to the registered connections of the clan, leaving out the sender. */
    private void sendToClanMates(Session sender, Clan clan, JsonObject out) {
        sendTo(s -> s != sender && clan.equals(s.clan), out);
    }

    /** Sends to every registered connection the filter accepts. */
    private void sendTo(Predicate<Session> who, JsonObject out) {
        for (WebSocket other : getConnections()) {
            Session s = other.getAttachment();
            if (s != null && s.registered && who.test(s)) {
                send(other, out);
            }
        }
    }

    private Mute activeMute(String username) {
        Mute mute = mutes.get(username.toLowerCase(Locale.ROOT));
        // An expired mute no longer counts.
        boolean active = mute != null && !username.isBlank()
                && (mute.expiresAt() <= 0L || mute.expiresAt() > System.currentTimeMillis() / 1000L);
        return active ? mute : null;
    }

    /** Adds player_id, username, clan_id and clan_name to a frame. */
    private static JsonObject withPlayer(JsonObject out, Session session, Clan clan) {
        out.addProperty("player_id", session.playerId);
        out.addProperty("username", session.username);
        out.addProperty("clan_id", clan == null ? "" : clan.id());
        out.addProperty("clan_name", clan == null ? "" : clan.name());
        return out;
    }

    private static JsonObject muteState(boolean muted, String reason, long expiresAt) {
        JsonObject out = frame("mute_state");
        out.addProperty("muted", muted);
        out.addProperty("reason", reason);
        out.addProperty("expires_at", expiresAt);
        return out;
    }

    private static JsonObject error(String type, String reason) {
        JsonObject out = frame(type);
        out.addProperty("reason", reason);
        return out;
    }

    private static JsonObject frame(String type) {
        JsonObject out = new JsonObject();
        out.addProperty("type", type);
        out.addProperty("v", 1);
        return out;
    }

    private static void send(WebSocket conn, JsonObject out) {
        if (conn.isOpen()) {
            conn.send(out.toString());
        }
    }

    private static String text(JsonObject in, String key) {
        return in.has(key) && !in.get(key).isJsonNull() ? in.get(key).getAsString() : "";
    }

    private static String iconId(String username) {
        return "flat2:" + username.trim().toLowerCase(Locale.ROOT);
    }

    /** An 8x8 PNG in one colour taken from the lower-cased name. */
    private static byte[] headPng(String username) {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        int rgb = username.toLowerCase(Locale.ROOT).hashCode() & 0xFFFFFF;
        int[] pixels = new int[64];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, 8, 8, pixels, 0, 8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** {@code --port N --admin-token T --clan TOKEN=ID:Name} (repeatable); port defaults to 8766. */
    public static void main(String[] args) throws InterruptedException {
        int port = 8766;
        String admin = "";
        Map<String, Clan> table = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(value);
                case "--admin-token" -> admin = value;
                case "--clan" -> {
                    int eq = value.indexOf('=');
                    int colon = value.indexOf(':', eq + 1);
                    if (eq <= 0 || colon < 0) {
                        throw new IllegalArgumentException("--clan wants TOKEN=ID:Name, got " + value);
                    }
                    table.put(value.substring(0, eq), new Clan(value.substring(eq + 1, colon), value.substring(colon + 1)));
                }
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StandInServer server = new StandInServer(port, admin, table);
        server.startAndWait();
        System.out.println("Stand-in server listening on ws://127.0.0.1:" + server.getPort() + " with " + table.size() + " clan(s)");
    }
}

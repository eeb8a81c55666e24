package com.talrarel.pvpcore.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talrarel.pvpcore.PvPCoreClient;
import com.talrarel.pvpcore.config.PvPCoreConfig;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.HitResult;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Light WebSocket client for the PvPCore backend: a small queue, a retry every 3 s while closed,
 * a heartbeat, and a drop after a long silence. Every received frame is handled on the client
 * thread.
 */
public final class PvPCoreNetworkClient {
    /**
     * Retry, ping and staleness intervals are in milliseconds: 3 s retry, 15 s ping, 180 s silence
     * before the socket is dropped.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("PvPCore-Network");
    private static final int MAX_QUEUE = 64;
    private static final long RETRY_MS = 3_000L;
    private static final long PING_MS = 15_000L;
    private static final long STALE_MS = 180_000L;

    private final PvPCoreNetworkState state;
    private final Deque<String> queue = new ArrayDeque<>();
    private volatile SocketClient socket;
    private volatile boolean connecting;
    private volatile long lastAttempt;
    private volatile long lastInbound;
    private volatile long lastPing;
    private volatile String activeUrl = "";

    public PvPCoreNetworkClient(PvPCoreNetworkState state) {
        this.state = state;
    }

    /**
     * Opens the connection that lives across worlds, when networking and auto-connect are on.
     */
    public void startPersistent(PvPCoreConfig config) {
        if (enabled(config)) connect(config.networkServerUrl);
    }

    /**
     * Sends register again, now carrying the player's uuid and name. While closed it only starts a
     * connect; the register sent on open then carries the player.
     */
    public void onWorldJoin(Minecraft client, PvPCoreConfig config) {
        if (!enabled(config)) return;
        if (!isOpen()) {
            ensureConnected(config);
            return;
        }
        queueRegister(client);
    }

    /**
     * The connection stays up; only the markers of the world left behind are dropped.
     */
    public void onWorldDisconnect() {
        state.clearRemotePositions();
    }

    /**
     * Driven every client tick, with or without a world; disabled networking or auto-connect tears
     * the session down on every call. While closed, it retries at most once per RETRY_MS and never
     * while an attempt is pending.
     */
    public void tick(Minecraft client, PvPCoreConfig config) {
        if (!enabled(config)) {
            disconnect();
            return;
        }
        long now = System.currentTimeMillis();
        if (!isOpen()) {
            if (!connecting && now - lastAttempt >= RETRY_MS) connect(config.networkServerUrl);
            return;
        }
        flush();
        // lastInbound stays 0 until the first open or message, so a never-opened socket is not
        // timed out here.
        if (lastInbound > 0L && now - lastInbound > STALE_MS) {
            fail("server_timeout");
            return;
        }
        if (now - lastPing >= PING_MS) {
            lastPing = now;
            enqueue(PvPCoreNetworkProtocol.buildPingPayload(now), false);
        }
    }

    /**
     * Starts a connect when closed and no attempt is pending; an open socket is left alone.
     */
    public void ensureConnected(PvPCoreConfig config) {
        if (enabled(config) && !isOpen() && !connecting) connect(config.networkServerUrl);
    }

    /**
     * Queued payloads are dropped. Zeroing lastAttempt lets tick retry at once if this connect
     * fails.
     */
    public void forceReconnect(PvPCoreConfig config) {
        synchronized (queue) {
            queue.clear();
        }
        disconnect();
        lastAttempt = 0L;
        if (enabled(config)) connect(config.networkServerUrl);
    }

    public void refreshClanAuth(PvPCoreConfig config) {
        if (!enabled(config)) return;
        if (!isOpen()) {
            ensureConnected(config);
            return;
        }
        // Before register_ok there is nothing to refresh: the auth follows register_ok anyway.
        if (!state.isRegistered()) return;
        // Any queued auth_clan payload is replaced, and the fresh auth goes to the head so it is
        // sent before pending chat.
        synchronized (queue) {
            removeQueuedType("auth_clan");
            queue.addFirst(authPayload(config));
        }
        flush();
    }

    /**
     * Credentials or URL changed: what the old session showed is dropped, and a new connection
     * registers and authenticates from scratch.
     */
    public void refreshViewerSession(PvPCoreConfig config) {
        state.replaceRemotePlayers(List.of());
        state.setClanRosters(Map.of());
        state.clearRemotePositions();
        forceReconnect(config);
    }

    public boolean sendChat(String channel, String message) {
        PvPCoreConfig config = PvPCoreClient.CONFIG;
        if (blank(message) || !enabled(config)) return false;
        enqueue(PvPCoreNetworkProtocol.buildChatPayload(channel, message.trim(), config.clanToken,
                config.discordUsername, config.ttsChatEnabled, config.ttsVoice), false);
        return true;
    }

    public boolean sendPanicWaypoint(Minecraft client, String message, PvPCoreConfig config) {
        if (!canSendWaypoint(client, config)) return false;
        enqueue(PvPCoreNetworkProtocol.buildPanicWaypointPayload(client, message, config.clanToken), false);
        return true;
    }

    /**
     * A missed pick marks the player's own position rather than the far end of the ray.
     */
    public boolean sendMapMarkWaypoint(Minecraft client, HitResult hitResult, String message, PvPCoreConfig config) {
        if (!canSendWaypoint(client, config)) return false;
        HitResult target = hitResult == null || hitResult.getType() == HitResult.Type.MISS ? null : hitResult;
        enqueue(PvPCoreNetworkProtocol.buildMapMarkWaypointPayload(client, target, message, config.clanToken), false);
        return true;
    }

    public boolean sendAdminMute(String adminToken, String username, Integer minutes, String reason, boolean permanent) {
        return sendAdmin(adminToken,
                PvPCoreNetworkProtocol.buildAdminMutePayload(adminToken, username, minutes, reason, permanent));
    }

    public boolean sendAdminUnmute(String adminToken, String username) {
        return sendAdmin(adminToken, PvPCoreNetworkProtocol.buildAdminUnmutePayload(adminToken, username));
    }

    public boolean sendAdminBroadcast(String adminToken, String message) {
        return sendAdmin(adminToken, PvPCoreNetworkProtocol.buildAdminBroadcastPayload(adminToken, message));
    }

    /**
     * Health goes to the clan, so it is published only on a registered socket with a known clan.
     */
    public boolean canPublish() {
        return isOpen() && state.isRegistered() && !(blank(state.getClanId()) && blank(state.getClanName()));
    }

    public void publishHealth(String payload) {
        if (canPublish()) enqueue(payload, false);
    }

    /**
     * Reopening the URL already open is a no-op, as is any call while an attempt is pending. A
     * previous socket is closed (and the session reset) before the new one replaces it. A blank
     * URL is not dialled.
     */
    private synchronized void connect(String rawUrl) {
        String url = blank(rawUrl) ? "" : rawUrl.trim();
        if (isOpen() && url.equals(activeUrl)) return;
        if (connecting) return;
        disconnect();
        lastAttempt = System.currentTimeMillis();
        activeUrl = url;
        try {
            if (url.isEmpty()) throw new IllegalArgumentException("blank server URL");
            SocketClient client = new SocketClient(new URI(url));
            // Java-WebSocket reads this as seconds between its own liveness checks.
            client.setConnectionLostTimeout(60);
            state.setConnectionState(PvPCoreConnectionState.CONNECTING);
            connecting = true;
            socket = client;
            client.connect();
        } catch (Exception exception) {
            connecting = false;
            socket = null;
            state.setConnectionState(PvPCoreConnectionState.CONNECTION_ERROR);
            state.setLastError("invalid_url");
            LOGGER.warn("PvPCore connection to '{}' failed: {}", url, exception.toString());
        }
    }

    private synchronized void disconnect() {
        connecting = false;
        SocketClient client = socket;
        socket = null;
        if (client != null) {
            try { client.close(); } catch (Exception ignored) { }
        }
        state.resetSession();
    }

    private boolean isOpen() {
        SocketClient client = socket;
        return client != null && client.isOpen();
    }

    /**
     * At most one register is queued, always at the head, and it goes out at once.
     */
    private void queueRegister(Minecraft client) {
        synchronized (queue) {
            removeQueuedType("register");
            queue.addFirst(PvPCoreNetworkProtocol.buildRegisterPayload(client));
        }
        flush();
    }

    /**
     * When full, the oldest entry is dropped: with 64 queued, adding one removes the head and the
     * size stays 64.
     */
    private void enqueue(String payload, boolean first) {
        if (blank(payload)) return;
        synchronized (queue) {
            while (queue.size() >= MAX_QUEUE) queue.removeFirst();
            if (first) queue.addFirst(payload); else queue.addLast(payload);
        }
        flush();
    }

    /**
     * Until registered, only a register payload may go out. After sending one, flushing stops, so
     * the rest waits for register_ok (or the next flush).
     */
    private void flush() {
        SocketClient client = socket;
        if (client == null || !client.isOpen()) return;
        synchronized (queue) {
            while (!queue.isEmpty()) {
                String payload = queue.peekFirst();
                boolean register = payload.contains("\"type\":\"register\"");
                if (!state.isRegistered() && !register) return;
                try {
                    client.send(payload);
                    queue.removeFirst();
                    if (register) return;
                } catch (Exception exception) {
                    // A send error tears down the socket. The unsent payload stays at the head for
                    // the next connection.
                    fail("send_failed");
                    return;
                }
            }
        }
    }

    /**
     * A disabled chat is sent as the channel name "DISABLED". The admin token (and admin view) is
     * sent only for the ALL channel.
     */
    private static String authPayload(PvPCoreConfig config) {
        String channel = config.chatDisabled ? "DISABLED" : config.chatChannel;
        boolean all = "ALL".equalsIgnoreCase(channel);
        return PvPCoreNetworkProtocol.buildClanAuthPayload(config.clanToken, all ? config.adminToken : "",
                all, channel, config.publicChatScope);
    }

    /**
     * Callers must hold the queue lock.
     */
    private void removeQueuedType(String type) {
        String needle = "\"type\":\"" + type + "\"";
        Iterator<String> it = queue.iterator();
        while (it.hasNext()) if (it.next().contains(needle)) it.remove();
    }

    private void handle(String raw) {
        // Stamped on the socket thread before parsing, so any inbound text counts as activity even
        // if parsing fails.
        lastInbound = System.currentTimeMillis();
        Minecraft.getInstance().execute(() -> {
            try {
                handleOnClient(PvPCoreNetworkProtocol.parseObject(raw));
            } catch (Exception exception) {
                LOGGER.warn("PvPCore message handling failed: {}", exception.toString());
            } finally {
                // Runs after every frame, so payloads held back until register_ok go out.
                flush();
            }
        });
    }

    private void handleOnClient(JsonObject root) {
        PvPCoreConfig config = PvPCoreClient.CONFIG;
        switch (PvPCoreNetworkProtocol.getType(root)) {
            case "register_ok" -> {
                state.setRegistered(true);
                state.setLastError("");
                state.setConnectionState(PvPCoreConnectionState.CONNECTED_PUBLIC);
                if (config == null) return;
                // Auth goes to the head so it precedes anything queued while unregistered, and
                // auth_view follows auth_clan. Both are in place before the flush that ends this
                // frame.
                synchronized (queue) {
                    removeQueuedType("auth_clan");
                    if (!blank(config.clanToken)) {
                        queue.addFirst(PvPCoreNetworkProtocol.buildViewerAuthPayload(config.clanToken));
                        state.setConnectionState(PvPCoreConnectionState.AUTHENTICATING_VIEW);
                    }
                    queue.addFirst(authPayload(config));
                }
            }
            case "auth_view_ok" -> {
                state.setConnectionState(PvPCoreConnectionState.AUTHENTICATED_VIEWER);
                String groupId = PvPCoreNetworkProtocol.readSelectedGroup(root);
                JsonArray groups = PvPCoreNetworkProtocol.readGroups(root);
                if (blank(groupId) && !groups.isEmpty() && groups.get(0).isJsonObject()
                        && groups.get(0).getAsJsonObject().has("id")) {
                    groupId = groups.get(0).getAsJsonObject().get("id").getAsString();
                }
                if (!blank(groupId)) enqueue(PvPCoreNetworkProtocol.buildSelectGroupPayload(groupId), false);
            }
            case "group_snapshot" -> {
                List<PvPCoreRemotePlayerState> players = PvPCoreNetworkProtocol.readRemotePlayers(root);
                state.replaceRemotePlayers(players);
                state.setClanRosters(PvPCoreNetworkProtocol.readClanRosters(root));
                PvPCoreClient.syncPortalAlliesFromNetwork();
                List<String> usernames = new ArrayList<>();
                for (PvPCoreRemotePlayerState player : players) {
                    usernames.add(player.getUsername());
                    if (blank(player.getIconId())) {
                        PvPCoreIconCache.getInstance().ensureUsernameFetch(player.getUsername());
                    }
                }
                if (!usernames.isEmpty()) enqueue(PvPCoreNetworkProtocol.buildRequestIconsPayload(usernames), false);
            }
            case "clan_auth_ok" -> {
                state.setClan(PvPCoreNetworkProtocol.readClanId(root), PvPCoreNetworkProtocol.readClanName(root));
                PvPCoreClient.syncPortalAlliesFromNetwork();
            }
            case "mute_state" -> state.setChatMuteState(PvPCoreNetworkProtocol.readMuted(root),
                    PvPCoreNetworkProtocol.readReason(root), PvPCoreNetworkProtocol.readMuteExpiresAt(root));
            case "member_presence" -> PvPCoreNetworkProtocol.applyRemotePresence(root, state);
            case "member_health" -> PvPCoreNetworkProtocol.applyRemoteHealth(root, state);
            case "member_removed" -> state.removeRemotePlayer(PvPCoreNetworkProtocol.readPlayerId(root));
            case "panic_waypoint" -> state.putRemotePosition(PvPCoreNetworkProtocol.readRemotePosition(root));
            case "chat" -> PvPCoreClient.showNetworkChat(PvPCoreNetworkProtocol.readChatChannel(root),
                    PvPCoreNetworkProtocol.readChatClan(root), PvPCoreNetworkProtocol.readChatSender(root),
                    PvPCoreNetworkProtocol.readChatMessage(root));
            case "error", "auth_error" -> {
                // A refused viewer auth leaves the public session standing.
                if (state.getConnectionState() == PvPCoreConnectionState.AUTHENTICATING_VIEW) {
                    state.setConnectionState(PvPCoreConnectionState.CONNECTED_PUBLIC);
                }
                String reason = PvPCoreNetworkProtocol.readReason(root);
                // A refused auth_view repeats the error auth_clan just gave; it is shown once.
                boolean repeat = "auth_error".equals(PvPCoreNetworkProtocol.getType(root))
                        && reason.equals(state.getLastError());
                state.setLastError(reason);
                if (!repeat) PvPCoreClient.showNetworkError(reason);
            }
            case "pong" -> {
                // Latency is now minus the echoed t: sent at 1000 and received at 1045 gives 45 ms.
                // Negative results clamp to 0.
                long sentAt = PvPCoreNetworkProtocol.readTimestamp(root, "t");
                if (sentAt > 0L) state.setLastLatencyMs(Math.max(0L, System.currentTimeMillis() - sentAt));
            }
            case "icon" -> PvPCoreIconCache.getInstance().cachePng(PvPCoreNetworkProtocol.readIconId(root),
                    PvPCoreNetworkProtocol.readIconPngBytes(root));
            case "reconnect" -> forceReconnect(config);
            default -> { }
        }
    }

    /**
     * Admin actions need a token; the server checks it.
     */
    private boolean sendAdmin(String adminToken, String payload) {
        if (blank(adminToken)) return false;
        enqueue(payload, false);
        return true;
    }

    /**
     * Waypoints go to the clan, so they need a clan token and a player in a world.
     */
    private static boolean canSendWaypoint(Minecraft client, PvPCoreConfig config) {
        return enabled(config) && !blank(config.clanToken)
                && client != null && client.player != null && client.level != null;
    }

    /**
     * Status and error are written after resetSession, so they are the last values set.
     */
    private synchronized void fail(String reason) {
        disconnect();
        state.setConnectionState(PvPCoreConnectionState.CONNECTION_ERROR);
        state.setLastError(reason);
    }

    private static boolean enabled(PvPCoreConfig config) {
        return config != null && config.networkEnabled && config.networkAutoConnect;
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private final class SocketClient extends WebSocketClient {
        private SocketClient(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            connecting = false;
            lastInbound = System.currentTimeMillis();
            // The first ping goes with the next tick, so latency is known soon after register_ok.
            lastPing = 0L;
            // The register built here is the first frame out; before a world it has an empty player.
            queueRegister(Minecraft.getInstance());
            LOGGER.info("PvPCore connected to {}", getURI());
        }

        @Override
        public void onMessage(String message) {
            handle(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // Only the current socket clears state, so closing a replaced socket cannot wipe a
            // newer session.
            if (socket == this) {
                socket = null;
                connecting = false;
                state.resetSession();
            }
            LOGGER.info("PvPCore socket closed: {} {}", code, reason);
        }

        @Override
        public void onError(Exception exception) {
            LOGGER.warn("PvPCore socket error: {}", String.valueOf(exception));
            if (socket == this) fail(exception == null ? "socket_error" : exception.getClass().getSimpleName());
        }
    }
}

/*
 * Keeps one WebSocket connection to a configured server, buffers outgoing JSON text in a bounded
 * queue, and applies incoming messages to the shared NetworkState. A repeating tick drives
 * reconnects, register queuing, flushing, staleness checks and pings, while the send methods only
 * enqueue and flush. Until the server answers register_ok, flush lets only the register payload
 * out. On register_ok an auth payload goes to the head of the queue. Library callbacks run on
 * other threads, so connection fields are volatile and the queue has its own lock, separate from
 * the instance lock.
 */
package com.talrarel.pvpcore.network;

import com.google.gson.JsonObject;
import com.talrarel.pvpcore.PvPCore;
import com.talrarel.pvpcore.config.PvPCoreConfig;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.util.MovingObjectPosition;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Cliente WebSocket leve, com fila pequena, reconexão em 3s,
 * heartbeat e limpeza por inatividade.
 */
public final class PvPCoreSocket {

    private static final Logger LOG = LogManager.getLogger("PvPCore-Network");
    /**
     * Upper bound on buffered payloads; enqueue drops from the head to stay within it.
     */
    private static final int MAX_QUEUE = 64;
    private static final long RETRY_MS = 3_000L;
    private static final long PING_MS = 15_000L;
    /**
     * With the socket open and no inbound message for 180 s, tick fails the connection with
     * server_timeout.
     */
    private static final long STALE_MS = 180_000L;

    private final NetworkState state;
    private final Deque<String> queue = new ArrayDeque<String>();
    private volatile SocketClient socket;
    private volatile boolean connecting;
    /**
     * Time of the last connect call; tick and enqueue wait RETRY_MS from it before trying again.
     */
    private volatile long lastAttempt;
    private volatile long lastInbound;
    private volatile long lastPing;
    /**
     * URL of the latest connect; connect does nothing when already open on the same URL.
     */
    private volatile String activeUrl = "";
    /**
     * Cleared only by connect, so each new connection queues at most one register payload.
     */
    private volatile boolean registerQueued;

    public PvPCoreSocket(NetworkState state) {
        this.state = state;
    }

    /**
     * Meant to be called repeatedly; a null config or networking or auto-connect being off tears
     * the connection down on every call. While closed it only retries: with lastAttempt 10 000 ms,
     * a tick at 12 500 waits and one at 13 000 connects.
     */
    public void tick(PvPCoreConfig cfg) {
        if (cfg == null || !cfg.networkEnabled || !cfg.networkAutoConnect) {
            disconnect();
            return;
        }
        long now = System.currentTimeMillis();
        if (!isOpen()) {
            if (!connecting && now - lastAttempt >= RETRY_MS) {
                connect(cfg.networkServerUrl);
            }
            return;
        }
        if (!state.isRegistered()) queueRegister();
        flush();
        // A lastInbound of 0 means nothing was ever received, so the staleness check is skipped.
        if (lastInbound > 0L && now - lastInbound > STALE_MS) {
            fail("server_timeout");
            return;
        }
        // The ping carries now; a pong echoing it as t lets handle compute latency.
        if (now - lastPing >= PING_MS) {
            lastPing = now;
            enqueue(Protocol.ping(now), false);
        }
    }

    /**
     * A blank URL falls back to a built-in default. A pending attempt blocks a new one until
     * onOpen, fail, disconnect or onClose clears connecting. Session state and the register flag
     * are reset so the new connection registers again.
     */
    public synchronized void connect(String rawUrl) {
        String url = blank(rawUrl) ? "wss://pvpcore.example/ws" : rawUrl.trim();
        if (isOpen() && url.equals(activeUrl)) return;
        if (connecting) return;
        if (socket != null) {
            try { socket.close(); } catch (Exception ignored) {}
        }
        state.resetSession();
        registerQueued = false;
        state.setStatus(NetworkState.Status.CONNECTING);
        connecting = true;
        lastAttempt = System.currentTimeMillis();
        activeUrl = url;
        try {
            final SocketClient c = new SocketClient(new URI(url));
            // The library's own lost-connection check, in seconds, on top of the STALE_MS check in
            // tick.
            c.setConnectionLostTimeout(60);
            // Assigned before connect() so callbacks comparing socket == this recognise this
            // client.
            socket = c;
            c.connect();
        } catch (Exception ex) {
            connecting = false;
            state.setStatus(NetworkState.Status.ERROR);
            state.setError("invalid_url");
            LOG.warn("PvPCore connection failed", ex);
        }
    }

    /**
     * Drops every queued payload first. Disconnect clears connecting, so the following connect is
     * not blocked by a pending attempt.
     */
    public synchronized void forceReconnect(PvPCoreConfig cfg) {
        queue.clear();
        disconnect();
        lastAttempt = 0L;
        connect(cfg == null ? "" : cfg.networkServerUrl);
    }

    /**
     * While closed it only connects, if auto-connect allows. When open but unregistered, it queues
     * register, and auth follows on register_ok. Once registered, it replaces any queued auth_clan
     * payloads with a fresh auth payload at the head.
     */
    public void refreshAuth(PvPCoreConfig cfg) {
        if (cfg == null) return;
        if (!isOpen()) {
            if (cfg.networkEnabled && cfg.networkAutoConnect) connect(cfg.networkServerUrl);
            return;
        }
        if (!state.isRegistered()) {
            queueRegister();
            return;
        }
        synchronized (queue) {
            removeQueuedType("auth_clan");
            queue.addFirst(authPayload(cfg));
        }
        flush();
    }

    /**
     * True means queued, not delivered.
     */
    public boolean sendChat(String channel, String message, PvPCoreConfig cfg) {
        if (blank(message) || cfg == null) return false;
        enqueue(Protocol.chat(channel, message.trim(), cfg.clanToken), false);
        return true;
    }

    /**
     * Needs a clan token and non-null field_71439_g and field_71441_e; otherwise nothing is
     * queued.
     */
    public boolean sendWaypoint(boolean mark, MovingObjectPosition hit, PvPCoreConfig cfg) {
        Minecraft mc = Minecraft.func_71410_x();
        if (cfg == null || blank(cfg.clanToken) || mc.field_71439_g == null || mc.field_71441_e == null) {
            return false;
        }
        enqueue(Protocol.waypoint(mc, cfg.clanToken, mark, hit), false);
        return true;
    }

    /**
     * The admin senders queue only when an adminToken is set and report false otherwise.
     */
    public boolean sendAdminMute(String user, Integer minutes, String reason, boolean permanent,
                                 PvPCoreConfig cfg) {
        if (cfg == null || blank(cfg.adminToken)) return false;
        enqueue(Protocol.adminMute(cfg.adminToken, user, minutes, reason, permanent), false);
        return true;
    }

    public boolean sendAdminUnmute(String user, PvPCoreConfig cfg) {
        if (cfg == null || blank(cfg.adminToken)) return false;
        enqueue(Protocol.adminUnmute(cfg.adminToken, user), false);
        return true;
    }

    public boolean sendAdminBroadcast(String message, PvPCoreConfig cfg) {
        if (cfg == null || blank(cfg.adminToken)) return false;
        enqueue(Protocol.adminBroadcast(cfg.adminToken, message), false);
        return true;
    }

    /**
     * Nulls socket before closing it, so this client's onClose and onError see socket != this and
     * skip their own cleanup. The queue is kept for the next connection.
     */
    public synchronized void disconnect() {
        connecting = false;
        final SocketClient c = socket;
        socket = null;
        if (c != null) {
            try { c.close(); } catch (Exception ignored) {}
        }
        state.resetSession();
    }

    /**
     * Reads socket once into a local, since other threads may null the field.
     */
    public boolean isOpen() {
        SocketClient c = socket;
        return c != null && c.isOpen();
    }

    /**
     * At most one register payload is queued per connection, always at the head, and only once
     * func_71410_x().field_71439_g is non-null.
     */
    private void queueRegister() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || registerQueued) return;
        registerQueued = true;
        synchronized (queue) {
            // A register payload may still sit in the queue from before.
            for (String p : queue) {
                if (p.contains("\"type\":\"register\"")) return;
            }
            queue.addFirst(Protocol.register(mc));
        }
    }

    /**
     * When full, the oldest entry is dropped: with 64 queued, adding one removes the head and the
     * size stays 64. Enqueuing while closed also starts a connect, when networking is on and the
     * retry delay has passed.
     */
    private void enqueue(String payload, boolean first) {
        if (blank(payload)) return;
        synchronized (queue) {
            while (queue.size() >= MAX_QUEUE) queue.removeFirst();
            if (first) queue.addFirst(payload); else queue.addLast(payload);
        }
        if (!isOpen()) {
            PvPCoreConfig cfg = PvPCore.config();
            if (cfg != null && cfg.networkEnabled && cfg.networkAutoConnect
                    && System.currentTimeMillis() - lastAttempt >= RETRY_MS) connect(cfg.networkServerUrl);
        }
        // When open, the new payload may go out at once.
        flush();
    }

    /**
     * Sends from the head, in order. Before registration only a register payload may leave, and
     * the loop stops right after sending it. With [register, chat] unregistered, register is sent
     * and chat waits for register_ok.
     */
    private void flush() {
        SocketClient c = socket;
        if (c == null || !c.isOpen()) return;
        synchronized (queue) {
            while (!queue.isEmpty()) {
                String payload = queue.peekFirst();
                if (!state.isRegistered() && !payload.contains("\"type\":\"register\"")) return;
                try {
                    c.send(payload);
                    // Removed only after send returns, so a failed payload stays at the head for
                    // the next connection.
                    queue.removeFirst();
                    if (payload.contains("\"type\":\"register\"")) return;
                } catch (Exception ex) {
                    fail("send_failed");
                    return;
                }
            }
        }
    }

    private String authPayload(PvPCoreConfig cfg) {
        // A disabled chat is sent as the channel DISABLED.
        String channel = cfg.chatDisabled ? "DISABLED" : cfg.chatChannel;
        return Protocol.auth(cfg.clanToken, cfg.adminToken, channel, cfg.publicChatScope);
    }

    /**
     * The caller must hold the queue lock. It matches by substring on the serialized type field.
     */
    private void removeQueuedType(String type) {
        Iterator<String> it = queue.iterator();
        final String needle = "\"type\":\"" + type + "\"";
        while (it.hasNext()) if (it.next().contains(needle)) it.remove();
    }

    private void handle(final String raw) {
        // Set on the socket thread before parsing, so even a message that fails to parse counts as
        // activity for STALE_MS.
        lastInbound = System.currentTimeMillis();
        // Parsing and dispatch run inside a Runnable passed to func_152344_a. Each branch returns,
        // and the finally flush runs after every message, sending what register_ok unblocked.
        Minecraft.func_71410_x().func_152344_a(new Runnable() {
            public void run() {
                try {
                    JsonObject root = Protocol.parse(raw);
                    String type = Protocol.type(root);
                    if ("register_ok".equals(type)) {
                        state.setRegistered(true);
                        state.setStatus(NetworkState.Status.ONLINE);
                        PvPCoreConfig cfg = PvPCore.config();
                        // At the head, ahead of anything queued while unregistered.
                        if (cfg != null) enqueue(authPayload(cfg), true);
                        return;
                    }
                    if ("clan_auth_ok".equals(type)) {
                        state.setClanAuth(Protocol.string(root, "clan_id"),
                                Protocol.string(root, "clan_name"),
                                Protocol.bool(root, "admin", false));
                        PvPCore.syncPortalAlliesFromNetwork();
                        return;
                    }
                    if ("mute_state".equals(type)) {
                        state.setMute(Protocol.bool(root, "muted", false),
                                Protocol.string(root, "reason"),
                                Protocol.longValue(root, "expires_at", 0L));
                        return;
                    }
                    if ("group_snapshot".equals(type)) {
                        state.replacePlayers(Protocol.players(root));
                        state.setClanRosters(Protocol.rosters(root));
                        PvPCore.syncPortalAlliesFromNetwork();
                        return;
                    }
                    if ("member_presence".equals(type) || "member_health".equals(type)) {
                        state.putPlayer(Protocol.player(root));
                        return;
                    }
                    if ("member_removed".equals(type)) {
                        state.removePlayer(Protocol.string(root, "player_id"));
                        return;
                    }
                    if ("panic_waypoint".equals(type)) {
                        state.putWaypoint(Protocol.waypoint(root));
                        return;
                    }
                    if ("chat".equals(type)) {
                        PvPCore.receiveChat(Protocol.string(root, "channel"),
                                Protocol.string(root, "clan"),
                                Protocol.string(root, "sender"),
                                Protocol.string(root, "message"));
                        return;
                    }
                    if ("auth_error".equals(type) || "error".equals(type)) {
                        state.setError(Protocol.string(root, "reason"));
                        PvPCore.receiveError(state.getError());
                        return;
                    }
                    if ("pong".equals(type)) {
                        long sentAt = Protocol.longValue(root, "t", 0L);
                        if (sentAt > 0L) {
                            // Latency is now minus the echoed t, floored at 0: t 1 000 and now 1
                            // 080 gives 80 ms.
                            state.setLatencyMs(Math.max(0L, System.currentTimeMillis() - sentAt));
                        }
                        return;
                    }
                    if ("reconnect".equals(type)) {
                        // A server reconnect request drops the queue and reconnects at once.
                        forceReconnect(PvPCore.config());
                    }
                } catch (Exception ex) {
                    LOG.warn("PvPCore message parse failed", ex);
                } finally {
                    flush();
                }
            }
        });
    }

    /**
     * Like disconnect, but it leaves status ERROR with the reason. tick then retries once RETRY_MS
     * has passed since lastAttempt.
     */
    private synchronized void fail(String reason) {
        SocketClient c = socket;
        socket = null;
        connecting = false;
        if (c != null) {
            try { c.close(); } catch (Exception ignored) {}
        }
        state.resetSession();
        state.setStatus(NetworkState.Status.ERROR);
        state.setError(reason);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Inner class so its callbacks can update the outer connection fields and state.
     */
    private final class SocketClient extends WebSocketClient {
        private SocketClient(URI uri) { super(uri); }

        @Override
        public void onOpen(ServerHandshake handshake) {
            connecting = false;
            lastInbound = System.currentTimeMillis();
            state.setStatus(NetworkState.Status.ONLINE);
            // Registration is queued and flushed as soon as the connection opens, without waiting
            // for tick.
            queueRegister();
            flush();
            LOG.info("PvPCore connected to {}", getURI());
        }

        @Override
        public void onMessage(String message) {
            handle(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // Only the current client clears shared state, so a client that connect already
            // replaced cannot reset the new session.
            if (socket == this) {
                socket = null;
                connecting = false;
                state.resetSession();
            }
            LOG.info("PvPCore socket closed: {} {}", code, reason);
        }

        @Override
        public void onError(Exception ex) {
            LOG.warn("PvPCore socket error", ex);
            // The error reason is the exception's simple class name, or socket_error when none is
            // given.
            if (socket == this) fail(ex == null ? "socket_error" : ex.getClass().getSimpleName());
        }
    }
}

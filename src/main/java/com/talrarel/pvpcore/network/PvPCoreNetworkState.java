package com.talrarel.pvpcore.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the network client knows about the session, the clan and its members. Written from the
 * socket thread and read on the client thread: every field is volatile or a concurrent map, so each
 * single read or write is visible across threads.
 */
public final class PvPCoreNetworkState {
    private volatile PvPCoreConnectionState connectionState = PvPCoreConnectionState.DISCONNECTED;
    private volatile String lastError = "";
    private volatile boolean registered;
    private volatile String clanId = "", clanName = "";
    private volatile boolean chatMuted;
    private volatile String chatMuteReason = "";
    /**
     * Epoch seconds; 0 means the mute has no end.
     */
    private volatile long chatMuteExpiresAt;
    /**
     * -1 means no latency measured yet; resetSession restores it.
     */
    private volatile long lastLatencyMs = -1L;

    private final Map<String, PvPCoreRemotePlayerState> remotePlayers = new ConcurrentHashMap<>();
    private final Map<String, PvPCoreRemotePositionState> remotePositions = new ConcurrentHashMap<>();
    private volatile Map<String, List<String>> clanRosters = Collections.emptyMap();

    public PvPCoreConnectionState getConnectionState() { return connectionState; }
    public void setConnectionState(PvPCoreConnectionState value) { this.connectionState = value; }
    public String getLastError() { return lastError; }
    public void setLastError(String value) { this.lastError = safe(value); }
    public boolean isRegistered() { return registered; }
    public void setRegistered(boolean value) { this.registered = value; }
    public String getClanId() { return clanId; }
    public String getClanName() { return clanName; }
    public void setClan(String id, String name) { this.clanId = safe(id); this.clanName = safe(name); }
    public long getLastLatencyMs() { return lastLatencyMs; }
    public void setLastLatencyMs(long value) { this.lastLatencyMs = value; }

    public boolean isChatMuted() { return chatMuted; }
    public String getChatMuteReason() { return chatMuteReason; }
    public long getChatMuteExpiresAt() { return chatMuteExpiresAt; }
    public void setChatMuteState(boolean muted, String reason, long expiresAt) {
        this.chatMuted = muted;
        this.chatMuteReason = safe(reason);
        this.chatMuteExpiresAt = expiresAt;
    }

    /**
     * Back to DISCONNECTED, unregistered, no clan and unknown latency. Mute state, last error,
     * players, positions and rosters are kept across this reset.
     */
    public void resetSession() {
        connectionState = PvPCoreConnectionState.DISCONNECTED;
        registered = false;
        clanId = clanName = "";
        lastLatencyMs = -1L;
    }

    /**
     * Returns a snapshot copy, so changing it does not touch the stored map.
     */
    public List<PvPCoreRemotePlayerState> getRemotePlayers() { return new ArrayList<>(remotePlayers.values()); }

    public PvPCoreRemotePlayerState findRemotePlayerByUsername(String username) {
        // Linear, case-insensitive scan; a blank name finds nobody.
        if (username == null || username.isBlank()) return null;
        for (PvPCoreRemotePlayerState player : remotePlayers.values()) {
            if (player.getUsername().equalsIgnoreCase(username)) return player;
        }
        return null;
    }

    public int getConnectedMemberCount() {
        int count = 0;
        for (PvPCoreRemotePlayerState player : remotePlayers.values()) if (player.isOnline()) count++;
        return count;
    }

    public void replaceRemotePlayers(Collection<PvPCoreRemotePlayerState> players) {
        remotePlayers.clear();
        if (players != null) for (PvPCoreRemotePlayerState player : players) {
            if (player != null) remotePlayers.put(key(player.getPlayerId(), player.getUsername()), player);
        }
    }

    /**
     * Updates the player stored under the same key, or adds one. Online and health always take the
     * new values; a blank text field (or an "unknown" relation) keeps the stored one, so a health
     * report without a username does not wipe the name a presence report gave.
     */
    public void upsertRemotePlayer(String playerId, String username, boolean online, int healthPercent,
                                   String iconId, String clanId, String clanName, String relation) {
        String key = key(playerId, username);
        if (key.isEmpty()) return;
        PvPCoreRemotePlayerState old = remotePlayers.get(key);
        PvPCoreRemotePlayerState player = new PvPCoreRemotePlayerState(playerId,
                pick(username, old == null ? "" : old.getUsername()));
        player.setOnline(online);
        player.setHealthPercent(healthPercent);
        player.setIconId(pick(iconId, old == null ? "" : old.getIconId()));
        player.setClanId(pick(clanId, old == null ? "" : old.getClanId()));
        player.setClanName(pick(clanName, old == null ? "" : old.getClanName()));
        boolean unknown = relation == null || "unknown".equals(relation);
        player.setRelation(unknown ? (old == null ? "unknown" : old.getRelation()) : relation);
        remotePlayers.put(key, player);
    }

    /**
     * Lowercases to match key(). A player stored under its username is only removed by that name.
     */
    public void removeRemotePlayer(String playerId) {
        remotePlayers.remove(key(playerId, ""));
    }

    /**
     * Expired markers (panicUntilMs not after now) are pruned on every read; the rest come back as a
     * snapshot copy.
     */
    public Collection<PvPCoreRemotePositionState> getRemotePositions() {
        long now = System.currentTimeMillis();
        remotePositions.values().removeIf(position -> position.getPanicUntilMs() <= now);
        return new ArrayList<>(remotePositions.values());
    }

    public void putRemotePosition(PvPCoreRemotePositionState position) {
        if (position == null) return;
        // Kind is part of the key, so a player holds at most one marker per kind, e.g. "abc:mark"
        // and "abc:panic".
        remotePositions.put(key(position.getPlayerId(), position.getUsername()) + ":"
                + position.getMarkerKind().toLowerCase(Locale.ROOT), position);
    }

    public void clearRemotePositions() { remotePositions.clear(); }

    /**
     * Rosters are keyed by clan id and by clan name (see readClanRosters).
     */
    public void setClanRosters(Map<String, List<String>> rosters) {
        clanRosters = rosters == null ? Collections.emptyMap() : rosters;
    }

    public boolean hasClanRoster(String clan) { return roster(clan) != null; }

    /**
     * Found by clan id or name ignoring case. Returns a copy, empty when the clan is unknown.
     */
    public List<String> getClanRoster(String clan) {
        List<String> roster = roster(clan);
        return roster == null ? new ArrayList<>() : new ArrayList<>(roster);
    }

    private List<String> roster(String clan) {
        if (clan == null || clan.isBlank()) return null;
        for (Map.Entry<String, List<String>> entry : clanRosters.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(clan.trim())) return entry.getValue();
        }
        return null;
    }

    /**
     * The lowercased player id, or the lowercased username when the id is blank: id "" and
     * username "Steve" gives "steve".
     */
    private static String key(String id, String username) {
        String value = safe(id).isBlank() ? safe(username) : id;
        return value.trim().toLowerCase(Locale.ROOT);
    }

    private static String pick(String value, String fallback) { return value == null || value.isBlank() ? fallback : value; }
    private static String safe(String value) { return value == null ? "" : value; }
}

/*
 * Holds one picture of the client's network session, shared between threads: connection status,
 * registration and clan-auth flags, mute state, latency, last error, and maps of remote players,
 * waypoints and clan rosters. Scalars are volatile and the player and waypoint maps are
 * concurrent, so single reads and writes are seen across threads, but fields set together are not
 * updated as one step. Collection getters return copies that callers can iterate while writers
 * continue.
 */
package com.talrarel.pvpcore.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NetworkState {

    public enum Status { OFFLINE, CONNECTING, ONLINE, ERROR }

    private volatile Status status = Status.OFFLINE;
    private volatile boolean registered, clanAuthenticated, admin, muted;
    private volatile String muteReason = "";
    private volatile long muteExpiresAt;
    /**
     * -1 means no latency has been measured yet, and resetSession restores it.
     */
    private volatile long latencyMs = -1L;
    private volatile String error = "";
    private volatile String clanId = "", clanName = "";

    private final Map<String, RemotePlayer> players = new ConcurrentHashMap<String, RemotePlayer>();
    private final Map<String, Waypoint> waypoints = new ConcurrentHashMap<String, Waypoint>();
    private volatile Map<String, List<String>> clanRosters = Collections.emptyMap();

    public Status getStatus() { return status; }
    public void setStatus(Status value) { this.status = value; }
    public boolean isRegistered() { return registered; }
    public void setRegistered(boolean value) { this.registered = value; }
    public boolean isClanAuthenticated() { return clanAuthenticated; }
    public boolean isAdmin() { return admin; }
    /**
     * A mute with a positive expiry clears itself on the first check at or after that time, while
     * an expiry of 0 or less never lapses here. For example, muted with muteExpiresAt 1000 and the
     * clock at 1000 clears all three mute fields and returns false.
     */
    public boolean isMuted() {
        if (muted && muteExpiresAt > 0L && System.currentTimeMillis() >= muteExpiresAt) {
            muted = false;
            muteReason = "";
            muteExpiresAt = 0L;
        }
        return muted;
    }
    public String getMuteReason() { return muteReason; }
    public long getLatencyMs() { return latencyMs; }
    public void setLatencyMs(long value) { this.latencyMs = value; }
    public String getError() { return error; }
    public void setError(String value) { this.error = value == null ? "" : value; }
    public String getClanId() { return clanId; }
    public String getClanName() { return clanName; }

    public void setClanAuth(String id, String name, boolean isAdmin) {
        this.clanId = safe(id);
        this.clanName = safe(name);
        this.admin = isAdmin;
        // Any non-empty id or name, or admin rights alone, counts as authenticated, so a null id
        // and name with isAdmin false give false.
        this.clanAuthenticated = !clanId.isEmpty() || !clanName.isEmpty() || isAdmin;
    }

    public void setMute(boolean muted, String reason, long expiresAt) {
        this.muted = muted; muteReason = safe(reason); muteExpiresAt = expiresAt;
    }

    /**
     * Mute state, the last error, players, waypoints and rosters survive a reset; only connection
     * and clan identity fields return to their start values.
     */
    public void resetSession() {
        status = Status.OFFLINE;
        registered = clanAuthenticated = admin = false;
        clanId = clanName = "";
        latencyMs = -1L;
    }

    public Collection<RemotePlayer> players() { return new ArrayList<RemotePlayer>(players.values()); }
    public RemotePlayer playerByName(String username) {
        for (RemotePlayer value : players.values()) if (value.username.equalsIgnoreCase(safe(username))) return value;
        return null;
    }
    public void putPlayer(RemotePlayer value) { if (value != null) players.put(key(value.playerId, value.username), value); }
    /**
     * Lowercases the id to match keys built by key(), which hold the player id or, when that was
     * empty, the username.
     */
    public void removePlayer(String id) { if (id != null) players.remove(id.toLowerCase()); }
    public void replacePlayers(Collection<RemotePlayer> values) {
        // The map is emptied before refilling, so a reader running meanwhile can see it empty or
        // partly filled.
        players.clear();
        if (values != null) for (RemotePlayer value : values) putPlayer(value);
    }

    public void putWaypoint(Waypoint value) {
        if (value == null) return;
        // One entry per player and kind: a new MARK from the same player replaces the old MARK but
        // leaves a PANIC. kind must not be null.
        waypoints.put(key(value.playerId, value.username) + ":" + value.kind.toLowerCase(), value);
    }
    public Collection<Waypoint> activeWaypoints() {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Waypoint> entry : waypoints.entrySet()) if (entry.getValue().expiresAt <= now) waypoints.remove(entry.getKey());
        return new ArrayList<Waypoint>(waypoints.values());
    }
    public void clearWaypoints() { waypoints.clear(); }

    public void setClanRosters(Map<String, List<String>> rosters) {
        clanRosters = rosters == null ? Collections.<String, List<String>>emptyMap() : rosters;
    }
    public List<String> roster(String clan) {
        String target = safe(clan).toLowerCase();
        for (Map.Entry<String, List<String>> entry : clanRosters.entrySet())
            if (entry.getKey().equalsIgnoreCase(target)) return new ArrayList<String>(entry.getValue());
        return Collections.emptyList();
    }
    public boolean hasRoster(String clan) {
        String target = safe(clan).toLowerCase();
        // Unlike roster, this looks the lowercased name up directly, so it matches only lowercase
        // keys, as Protocol.rosters produces.
        return !target.isEmpty() && clanRosters.containsKey(target);
    }

    /**
     * Prefers the id and falls back to the username, lowercased; id null and username "Steve" give
     * "steve".
     */
    private static String key(String id, String username) {
        String value = safe(id);
        return (value.isEmpty() ? safe(username) : value).toLowerCase();
    }
    private static String safe(String value) { return value == null ? "" : value; }
}

/*
 * Holds one waypoint received for a clan mate: its coordinates, dimension, the server and world it
 * belongs to, its kind, the sender's clan, and two timestamps. Only the player id and username are
 * fixed when the object is built. Every other field changes through a setter, and each text setter
 * passes its value through safe, so readers can compare strings without null checks.
 */
package com.talrarel.pvpcore.network;

/**
 * A panic or map-mark waypoint received from a clan mate. Text fields are never null; the marker
 * is shown while panicUntilMs (epoch milliseconds) lies in the future.
 */
public final class PvPCoreRemotePositionState {
    private final String playerId;
    private final String username;
    private double x;
    private double y;
    private double z;
    private String dimension = "";
    private String serverLabel = "";
    /**
     * Empty until setWorldFingerprint runs. A null argument also leaves it empty, because the
     * setter passes the value through safe.
     */
    private String worldFingerprint = "";
    /**
     * PANIC or MARK.
     */
    private String markerKind = "PANIC";
    private String clanId = "";
    private String clanName = "";
    /**
     * Zero until set. As epoch milliseconds, zero lies long in the past, so a freshly built state
     * counts as expired until a later time is stored.
     */
    private long panicUntilMs;
    /**
     * Zero until set. Nothing in this class fills it in by itself.
     */
    private long updatedAtMs;

    /**
     * Fixes only the identity. The coordinates start at 0.0, the kind at PANIC and both times at 0
     * until the setters run.
     */
    public PvPCoreRemotePositionState(String playerId, String username) {
        this.playerId = safe(playerId);
        this.username = safe(username);
    }

    public String getPlayerId() { return playerId; }
    public String getUsername() { return username; }
    public double getX() { return x; }
    public void setX(double value) { this.x = value; }
    public double getY() { return y; }
    public void setY(double value) { this.y = value; }
    public double getZ() { return z; }
    public void setZ(double value) { this.z = value; }
    public String getDimension() { return dimension; }
    public void setDimension(String value) { this.dimension = safe(value); }
    public String getServerLabel() { return serverLabel; }
    public void setServerLabel(String value) { this.serverLabel = safe(value); }
    public String getWorldFingerprint() { return worldFingerprint; }
    public void setWorldFingerprint(String value) { this.worldFingerprint = safe(value); }
    public String getMarkerKind() { return markerKind; }
    /**
     * A null or blank kind stays PANIC, so the state key always holds a kind.
     */
    public void setMarkerKind(String value) { this.markerKind = value == null || value.isBlank() ? "PANIC" : value; }
    public String getClanId() { return clanId; }
    public void setClanId(String value) { this.clanId = safe(value); }
    public String getClanName() { return clanName; }
    public void setClanName(String value) { this.clanName = safe(value); }
    public long getPanicUntilMs() { return panicUntilMs; }
    public void setPanicUntilMs(long value) { this.panicUntilMs = value; }
    public long getUpdatedAtMs() { return updatedAtMs; }
    public void setUpdatedAtMs(long value) { this.updatedAtMs = value; }

    /**
     * Used by the constructor and every text setter except setMarkerKind. Any non-null value,
     * including a blank one, passes through unchanged, so only setMarkerKind treats blank input
     * specially.
     */
    private static String safe(String value) { return value == null ? "" : value; }
}

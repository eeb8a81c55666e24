package com.talrarel.pvpcore.network;

/**
 * A clan mate or viewed player as reported by group_snapshot, member_presence or member_health.
 * Text fields are never null: setters turn null into "", and a null relation into "unknown".
 */
public final class PvPCoreRemotePlayerState {
    private final String playerId;
    private final String username;
    private String clanId = "";
    private String clanName = "";
    private String relation = "unknown";
    private String iconId = "";
    private boolean online;
    private int healthPercent;

    public PvPCoreRemotePlayerState(String playerId, String username) {
        this.playerId = safe(playerId);
        this.username = safe(username);
    }

    /**
     * A placeholder for a player the network does not know, carrying only a name and a relation.
     */
    public static PvPCoreRemotePlayerState local(String username, String relation) {
        PvPCoreRemotePlayerState player = new PvPCoreRemotePlayerState("", username);
        player.setRelation(relation);
        return player;
    }

    public String getPlayerId() { return playerId; }
    public String getUsername() { return username; }
    public String getClanId() { return clanId; }
    public void setClanId(String value) { this.clanId = safe(value); }
    public String getClanName() { return clanName; }
    public void setClanName(String value) { this.clanName = safe(value); }
    public String getRelation() { return relation; }
    public void setRelation(String value) { this.relation = value == null ? "unknown" : value; }
    public String getIconId() { return iconId; }
    public void setIconId(String value) { this.iconId = safe(value); }
    public boolean isOnline() { return online; }
    public void setOnline(boolean value) { this.online = value; }
    public int getHealthPercent() { return healthPercent; }
    public void setHealthPercent(int value) { this.healthPercent = value; }

    private static String safe(String value) { return value == null ? "" : value; }
}

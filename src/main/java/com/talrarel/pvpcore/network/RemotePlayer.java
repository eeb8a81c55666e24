/*
 * Mutable holder for one remote player's data; strings start empty and relation starts as unknown.
 */
package com.talrarel.pvpcore.network;

/** Jogador retornado por group_snapshot ou member_presence. */
public final class RemotePlayer {
    public String playerId = "";
    public String username = "";
    public boolean online;
    public int healthPercent;
    public String clanId = "";
    public String clanName = "";
    public String relation = "unknown";
}

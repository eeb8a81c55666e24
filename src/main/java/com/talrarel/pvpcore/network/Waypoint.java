/*
 * Mutable holder for one received waypoint; strings start empty, kind starts as PANIC, and
 * coordinates and expiresAt start at zero.
 */
package com.talrarel.pvpcore.network;

/** Waypoint de Pânico recebido via WebSocket. */
public final class Waypoint {
    public String playerId = "";
    public String username = "";
    public String clanId = "";
    public String clanName = "";
    public String kind = "PANIC";
    public String dimension = "";
    public String serverLabel = "";
    public double x;
    public double y;
    public double z;
    public long expiresAt;
}

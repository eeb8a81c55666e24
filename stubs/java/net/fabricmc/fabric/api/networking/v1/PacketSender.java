// Stand-in for Fabric API's PacketSender: PvPCore only receives it.
package net.fabricmc.fabric.api.networking.v1;

/**
 * Sends mod packets to the server; the stand-in game has none to send.
 */
public interface PacketSender {
}

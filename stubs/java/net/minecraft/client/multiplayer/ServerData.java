// Stand-in for Minecraft's ServerData: only what PvPCore calls.
package net.minecraft.client.multiplayer;

/**
 * The server entry the client joined, by address.
 */
public final class ServerData {
    public String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}

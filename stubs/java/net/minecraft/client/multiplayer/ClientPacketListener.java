// Stand-in for Minecraft's ClientPacketListener: only what PvPCore and the stand-in game call.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;

/**
 * The client's side of a server connection, holding the tab list.
 */
public final class ClientPacketListener {
    private final List<PlayerInfo> onlinePlayers;

    public ClientPacketListener(List<PlayerInfo> onlinePlayers) {
        this.onlinePlayers = List.copyOf(onlinePlayers);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return onlinePlayers;
    }
}

package com.talrarel.pvpcore.network;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;

/**
 * Tells which world a waypoint or health report belongs to, and whether its sender is in the same
 * world (on the tab list).
 */
public final class PvPCoreWorldFingerprint {
    private PvPCoreWorldFingerprint() {
    }

    /**
     * The server address lower-cased, so the same address in different case yields the same label,
     * or "singleplayer" without a server. e.g. "Play.Example.NET" gives "play.example.net".
     */
    public static String current(Minecraft client) {
        ServerData server = client == null ? null : client.getCurrentServer();
        if (server == null) {
            return "singleplayer";
        }
        return (server.ip == null ? "" : server.ip).toLowerCase(Locale.ROOT);
    }

    /**
     * A blank name or no connection gives false. The local player always counts; anyone else must
     * have a tab-list profile whose name matches ignoring case.
     */
    public static boolean hasTabPlayer(Minecraft client, String username) {
        if (username == null || username.isBlank() || client == null || client.getConnection() == null) {
            return false;
        }
        if (client.player != null && username.equalsIgnoreCase(client.player.getGameProfile().name())) {
            return true;
        }
        for (PlayerInfo info : client.getConnection().getOnlinePlayers()) {
            if (info != null && info.getProfile() != null && username.equalsIgnoreCase(info.getProfile().name())) {
                return true;
            }
        }
        return false;
    }
}

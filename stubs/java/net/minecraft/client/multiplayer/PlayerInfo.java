// Stand-in for Minecraft's PlayerInfo: only what PvPCore and the stand-in game call.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

/**
 * One entry of the server's tab list.
 */
public final class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }
}

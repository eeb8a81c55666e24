// Stand-in for Minecraft's Player: only what PvPCore and the stand-in game call.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Avatar;

/**
 * A player: 0.6 wide, 1.8 tall, eyes at 1.62, with its account profile.
 */
public abstract class Player extends Avatar {
    private final GameProfile gameProfile;

    protected Player(ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile.id(), 0.6F, 1.8F, 1.62F);
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    /**
     * The stand-in game has no spectator mode.
     */
    public boolean isSpectator() {
        return false;
    }
}

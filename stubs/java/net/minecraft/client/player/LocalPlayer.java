// Stand-in for Minecraft's LocalPlayer: only what PvPCore and the stand-in game call.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The player this client controls.
 */
public final class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    /**
     * Shows a system line in the player's chat, printed as "[chat] text".
     */
    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().log("[chat] " + message.getString());
    }

    /**
     * Casts a ray of the given length from the eyes along the view through the level's blocks;
     * fluids count only when asked.
     */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition();
        Vec3 to = from.add(getViewVector().scale(distance));
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }
}

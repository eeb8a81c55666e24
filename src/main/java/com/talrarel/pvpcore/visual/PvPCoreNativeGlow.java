/*
 * Decides which other players get the vanilla outline glow, and with what color and alpha, based
 * on their resolved relation. shouldGlow checks the config, the player's state, a nonzero relation
 * glow color and line of sight from the camera. color returns the RGB and stores the alpha in a
 * thread-local. applyOutlineAlpha later reads and clears that alpha, so the alpha it applies comes
 * from the latest color call on the same thread.
 */
package com.talrarel.pvpcore.visual;

import com.talrarel.pvpcore.PvPCoreClient;
import com.talrarel.pvpcore.config.PvPCoreConfig;
import com.talrarel.pvpcore.network.PvPCoreRemotePlayerState;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class PvPCoreNativeGlow {
    /**
     * Holds the alpha from the most recent color call until applyOutlineAlpha takes it.
     */
    private static final ThreadLocal<Integer> NEXT_OUTLINE_ALPHA = new ThreadLocal<>();

    private PvPCoreNativeGlow() {
    }

    public static boolean shouldGlow(Entity entity) {
        PvPCoreConfig config = PvPCoreClient.CONFIG;
        if (config == null || !config.nameplateGlowEnabled || !(entity instanceof Player player)) {
            return false;
        }

        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null || client.level == null || entity == client.player) {
            return false;
        }

        // Invisible, spectating, or water- or lava-touching players never glow.
        if (player.isInvisible() || player.isSpectator() || player.isInWater() || player.isInLava()) {
            return false;
        }

        PvPCoreRemotePlayerState styledPlayer =
                PvPCoreRelationStyles.getStyledPlayer(player.getGameProfile().name());
        return styledPlayer != null
                && PvPCoreRelationStyles.glowColor(styledPlayer) != 0
                && hasLineOfSight(client, entity);
    }

    public static int color(Entity entity) {
        if (!(entity instanceof Player player)) {
            return 0xFFFFFF;
        }

        PvPCoreRemotePlayerState styledPlayer =
                PvPCoreRelationStyles.getStyledPlayer(player.getGameProfile().name());
        int glow = PvPCoreRelationStyles.glowColor(styledPlayer);
        NEXT_OUTLINE_ALPHA.set(alpha(styledPlayer, glow));
        // A zero glow still returns white, but its alpha has already been set to zero.
        return glow == 0 ? 0xFFFFFF : glow & 0xFFFFFF;
    }

    public static int applyOutlineAlpha(int rgb) {
        Integer alpha = NEXT_OUTLINE_ALPHA.get();
        // Because the value is cleared after reading, a call with no preceding color call gets
        // full alpha 0xFF.
        NEXT_OUTLINE_ALPHA.remove();
        return ((alpha == null ? 0xFF : alpha) << 24) | (rgb & 0xFFFFFF);
    }

    private static int alpha(PvPCoreRemotePlayerState styledPlayer, int glow) {
        if (styledPlayer == null || glow == 0) {
            return 0x00;
        }

        // The glow setting's top byte is the alpha: 0x80FF0000 gives alpha 0x80, and
        // applyOutlineAlpha(0xFF0000) then yields 0x80FF0000. A top byte of zero, as in
        // 0x00FF0000, means fully opaque 0xFF.
        int configuredAlpha = (glow >>> 24) & 0xFF;
        return configuredAlpha <= 0 ? 0xFF : configuredAlpha;
    }

    private static boolean hasLineOfSight(Minecraft client, Entity entity) {
        Vec3 cameraPosition = client.gameRenderer.mainCamera().position();
        Vec3 targetPosition = entity.getBoundingBox().getCenter();
        HitResult result = client.level.clip(new ClipContext(
                cameraPosition,
                targetPosition,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY,
                client.player
        ));

        // The target counts as visible if the ray from the camera to the box center hits nothing,
        // or hits at least as far away as the target. The 0.25 slack is in squared blocks; e.g. a
        // target at squared distance 100 passes with a hit at 99.8.
        return result == null
                || result.getType() == HitResult.Type.MISS
                || result.getLocation().distanceToSqr(cameraPosition)
                >= targetPosition.distanceToSqr(cameraPosition) - 0.25;
    }
}

// Stand-in for Minecraft's Camera: only what PvPCore calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/**
 * First-person camera: the player's eyes and view; the origin looking along +Z without a player.
 */
public final class Camera {
    private final Minecraft minecraft;

    public Camera(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Vec3 position() {
        return minecraft.player == null ? Vec3.ZERO : minecraft.player.getEyePosition();
    }

    public float xRot() {
        return minecraft.player == null ? 0.0F : minecraft.player.getXRot();
    }

    public float yRot() {
        return minecraft.player == null ? 0.0F : minecraft.player.getYRot();
    }
}

// Stand-in for Minecraft's GameRenderer: only what PvPCore calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Owns the camera and projects world points with a 70-degree vertical field of view.
 */
public final class GameRenderer {
    private static final double FOV_DEGREES = 70.0D;

    private final Minecraft minecraft;
    private final Camera camera;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.camera = new Camera(minecraft);
    }

    public Camera mainCamera() {
        return camera;
    }

    /**
     * Perspective projection of a world point: x and y run -1..1 across the screen (right and up
     * positive) when the point is in view; z is its depth along the view, negative behind.
     */
    public Vec3 projectPointToScreen(Vec3 point) {
        Vec3 delta = point.subtract(camera.position());
        Vec3 forward = Vec3.directionFromRotation(camera.xRot(), camera.yRot());
        Vec3 right = Vec3.directionFromRotation(0.0F, camera.yRot() + 90.0F);
        Vec3 up = right.cross(forward).normalize();
        double depth = delta.dot(forward);
        double halfHeight = Math.tan(Math.toRadians(FOV_DEGREES) / 2.0D);
        double aspect = minecraft.getWindow().getGuiScaledWidth() / (double) minecraft.getWindow().getGuiScaledHeight();
        return new Vec3(delta.dot(right) / (depth * halfHeight * aspect), delta.dot(up) / (depth * halfHeight), depth);
    }
}

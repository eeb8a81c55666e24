// Stand-in for Minecraft's Entity: only what PvPCore and the stand-in game call.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Something standing in a level: position (feet), view rotation in degrees and a box.
 */
public abstract class Entity {
    private final ClientLevel level;
    private final UUID uuid;
    private final float width;
    private final float height;
    private final float eyeHeight;
    private double x;
    private double y;
    private double z;
    private float xRot;
    private float yRot;
    private boolean invisible;
    private boolean glowing;

    protected Entity(ClientLevel level, UUID uuid, float width, float height, float eyeHeight) {
        this.level = level;
        this.uuid = uuid;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    public ClientLevel level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    /**
     * Pitch is kept within -90..90.
     */
    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + eyeHeight, z);
    }

    public Vec3 getViewVector() {
        return Vec3.directionFromRotation(xRot, yRot);
    }

    public AABB getBoundingBox() {
        return new AABB(x - width / 2.0D, y, z - width / 2.0D, x + width / 2.0D, y + height, z + width / 2.0D);
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    /**
     * The stand-in level holds no fluids.
     */
    public boolean isInWater() {
        return false;
    }

    public boolean isInLava() {
        return false;
    }

    public boolean isAlive() {
        return true;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    /**
     * Vanilla glow is only the glowing flag, false unless set.
     */
    public boolean isCurrentlyGlowing() {
        return glowing;
    }

    public void setGlowingTag(boolean glowing) {
        this.glowing = glowing;
    }

    /**
     * The outline colour without a team: white.
     */
    public int getTeamColor() {
        return 0xFFFFFF;
    }
}

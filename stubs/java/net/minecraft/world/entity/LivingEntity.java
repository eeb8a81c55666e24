// Stand-in for Minecraft's LivingEntity: only what PvPCore and the stand-in game call.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * An entity with health, starting full. It is alive while health is above zero.
 */
public abstract class LivingEntity extends Entity {
    private float health;

    protected LivingEntity(ClientLevel level, UUID uuid, float width, float height, float eyeHeight) {
        super(level, uuid, width, height, eyeHeight);
        this.health = getMaxHealth();
    }

    public float getHealth() {
        return health;
    }

    /**
     * Clamped to 0..max health.
     */
    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        return 20.0F;
    }

    /**
     * No effect in the stand-in game grants absorption.
     */
    public float getAbsorptionAmount() {
        return 0.0F;
    }

    @Override
    public boolean isAlive() {
        return health > 0.0F;
    }
}

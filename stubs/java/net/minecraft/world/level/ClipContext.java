// Stand-in for Minecraft's ClipContext: only what PvPCore and the stand-in game call.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A ray to cast through a level: its ends, which block shapes and fluids stop it, and who casts.
 */
public final class ClipContext {
    private final Vec3 to;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.to = to;
    }

    public Vec3 getTo() {
        return to;
    }

    public enum Block {
        COLLIDER
    }

    public enum Fluid {
        NONE,
        ANY
    }
}

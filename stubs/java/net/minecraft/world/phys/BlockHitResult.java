// Stand-in for Minecraft's BlockHitResult: only what PvPCore and the stand-in game call.
package net.minecraft.world.phys;

/**
 * A ray's end against blocks. The stand-in level holds no blocks, so the only kind is a miss at
 * the end of the ray.
 */
public final class BlockHitResult extends HitResult {
    private BlockHitResult(Vec3 location) {
        super(location);
    }

    public static BlockHitResult miss(Vec3 location) {
        return new BlockHitResult(location);
    }

    @Override
    public Type getType() {
        return Type.MISS;
    }
}

// Stand-in for Minecraft's Avatar: only what PvPCore and the stand-in game call.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * A living entity drawn with a player model.
 */
public abstract class Avatar extends LivingEntity {
    protected Avatar(ClientLevel level, UUID uuid, float width, float height, float eyeHeight) {
        super(level, uuid, width, height, eyeHeight);
    }
}

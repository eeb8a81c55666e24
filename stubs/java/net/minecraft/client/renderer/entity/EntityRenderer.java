// Stand-in for Minecraft's EntityRenderer: the target of PvPCore's outline mixin.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

/**
 * Draws one kind of entity from a state filled each frame.
 */
public class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    /**
     * An entity the client shows glowing is outlined in its team colour.
     */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.outlineColor = Minecraft.getInstance().shouldEntityAppearGlowing(entity) ? entity.getTeamColor() : 0;
    }
}

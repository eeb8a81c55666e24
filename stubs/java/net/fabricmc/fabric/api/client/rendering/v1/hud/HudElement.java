// Stand-in for Fabric API's HudElement: only what PvPCore and the stand-in client call.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * One HUD layer, drawn every frame.
 */
public interface HudElement {
    void render(GuiGraphicsExtractor context, DeltaTracker tickCounter);
}

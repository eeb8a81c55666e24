// Stand-in for Minecraft's PlayerTabOverlay: the target of PvPCore's tab-list mixin.
package net.minecraft.client.gui.components;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

/**
 * The tab list.
 */
public class PlayerTabOverlay {
    /**
     * An entry shows its profile name.
     */
    public Component getNameForDisplay(PlayerInfo info) {
        return Component.literal(info.getProfile().name());
    }
}

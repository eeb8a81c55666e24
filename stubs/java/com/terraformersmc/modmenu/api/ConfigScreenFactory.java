// Stand-in for Mod Menu's ConfigScreenFactory: only what PvPCore and the stand-in client call.
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

/**
 * Makes the config screen; closing it returns to parent.
 */
@FunctionalInterface
public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}

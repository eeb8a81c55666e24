// Stand-in for Minecraft's Gui: only what PvPCore and the stand-in game call.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

/**
 * The in-game overlay: the open screen and the HUD.
 */
public final class Gui {
    public final Hud hud = new Hud();
    private volatile Screen screen;

    /**
     * The open screen, or null.
     */
    public Screen screen() {
        return screen;
    }

    /**
     * Called by Minecraft.setScreenAndShow.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public static final class Hud {
        /**
         * The stand-in has no key that hides the HUD.
         */
        public boolean isHidden() {
            return false;
        }
    }
}

// Stand-in for Minecraft's AbstractSliderButton: only what PvPCore and the stand-in game call.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * A slider holding a position 0..1 in value. Subclasses label it (updateMessage) and act on a
 * change (applyValue).
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /**
     * Moves the handle, as dragging it would: the position is clamped to 0..1, then applied and
     * the label refreshed.
     */
    public void slideTo(double position) {
        this.value = Math.max(0.0D, Math.min(1.0D, position));
        applyValue();
        updateMessage();
    }
}

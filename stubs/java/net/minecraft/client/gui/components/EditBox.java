// Stand-in for Minecraft's EditBox: only what PvPCore and the stand-in game call.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * A one-line text field. Typing appends at the end and Backspace deletes the last character, both
 * only while focused; the value never exceeds the max length (32 unless set).
 */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint = Component.empty();

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Shown greyed while the field is empty.
     */
    public void setHint(Component hint) {
        this.hint = hint;
    }

    public Component getHint() {
        return hint;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || event.key() != GLFW.GLFW_KEY_BACKSPACE) {
            return false;
        }
        if (!value.isEmpty()) {
            value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
        }
        return true;
    }

    /**
     * Control characters are refused; a printable one is consumed even when the field is full.
     */
    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || Character.isISOControl(event.codepoint())) {
            return false;
        }
        String typed = Character.toString(event.codepoint());
        if (value.length() + typed.length() <= maxLength) {
            value += typed;
        }
        return true;
    }
}

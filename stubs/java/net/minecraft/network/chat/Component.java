// Stand-in for Minecraft's Component: only what PvPCore and the stand-in game call.
package net.minecraft.network.chat;

/**
 * Styled chat text: its own contents followed by appended parts.
 */
public interface Component {
    static MutableComponent literal(String text) {
        return MutableComponent.create(text, null);
    }

    /**
     * The key is looked up in the mods' en_us lang files when the text is read; an unknown key
     * reads as the key itself.
     */
    static MutableComponent translatable(String key) {
        return MutableComponent.create(null, key);
    }

    static MutableComponent empty() {
        return MutableComponent.create("", null);
    }

    /**
     * The plain text of this part and every appended part, without styles.
     */
    String getString();

    Style getStyle();

    MutableComponent copy();
}

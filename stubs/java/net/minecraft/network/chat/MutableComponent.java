// Stand-in for Minecraft's MutableComponent: only what PvPCore and the stand-in game call.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

/**
 * A component whose style and appended parts can change. Contents are either literal text or a
 * translation key.
 */
public final class MutableComponent implements Component {
    private static Map<String, String> translations;

    private final String text;
    private final String key;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String text, String key) {
        this.text = text;
        this.key = key;
    }

    static MutableComponent create(String text, String key) {
        return new MutableComponent(text, key);
    }

    public MutableComponent append(Component part) {
        siblings.add(part);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) {
            style = style.applyFormat(format);
        }
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : translate(key));
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    /**
     * Copies this part and every appended part, so changing the copy leaves this one as it was.
     */
    @Override
    public MutableComponent copy() {
        // Unlike Minecraft, whose copy shares the appended parts in a new list, this stub copies
        // each appended part as well.
        MutableComponent copy = new MutableComponent(text, key).setStyle(style);
        for (Component sibling : siblings) {
            copy.append(sibling.copy());
        }
        return copy;
    }

    @Override
    public String toString() {
        // Gives the plain text, unlike Minecraft, whose toString prints a debug form with
        // contents, siblings and style.
        return getString();
    }

    private static synchronized String translate(String key) {
        // The table is built once, on the first read, and kept; Minecraft instead reloads its
        // language table whenever resources reload.
        if (translations == null) {
            translations = loadTranslations();
        }
        return translations.getOrDefault(key, key);
    }

    /**
     * Reads assets/<id>/lang/en_us.json for every mod whose fabric.mod.json is on the class path.
     */
    private static Map<String, String> loadTranslations() {
        Map<String, String> loaded = new HashMap<>();
        ClassLoader loader = MutableComponent.class.getClassLoader();
        try {
            Enumeration<URL> mods = loader.getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                String id = readJson(mods.nextElement().openStream()).get("id").getAsString();
                URL lang = loader.getResource("assets/" + id + "/lang/en_us.json");
                if (lang != null) {
                    readJson(lang.openStream()).entrySet()
                            .forEach(entry -> loaded.put(entry.getKey(), entry.getValue().getAsString()));
                }
            }
        } catch (IOException ignored) {
            // Unreadable lang files leave keys untranslated.
        }
        return loaded;
    }

    private static JsonObject readJson(InputStream stream) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}

// Stand-in for Minecraft's KeyMapping: only what PvPCore and the stand-in game call.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

/**
 * A named action bound to a key. Each press of the key queues one click; the key is down until
 * released. Every mapping made is known to the game's input.
 */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final int key;
    private boolean down;
    private int clicks;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.key = key;
        ALL.add(this);
    }

    public String getName() {
        return name;
    }

    /**
     * Takes one queued click, if any.
     */
    public synchronized boolean consumeClick() {
        if (clicks == 0) {
            return false;
        }
        clicks--;
        return true;
    }

    public synchronized boolean isDown() {
        return down;
    }

    /**
     * Stand-in only: the key goes down for every mapping bound to it, queueing one click each.
     */
    public static void press(int key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key) {
                synchronized (mapping) {
                    mapping.down = true;
                    mapping.clicks++;
                }
            }
        }
    }

    /**
     * Stand-in only: the key comes up.
     */
    public static void release(int key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key) {
                synchronized (mapping) {
                    mapping.down = false;
                }
            }
        }
    }

    /**
     * A group of mappings in the controls list, named by id.
     */
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}

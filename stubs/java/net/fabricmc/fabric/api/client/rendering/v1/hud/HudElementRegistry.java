// Stand-in for Fabric API's HudElementRegistry: only what PvPCore and the stand-in client call.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * The HUD layers by id, drawn in order; each id may be added once.
 */
public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = Collections.synchronizedMap(new LinkedHashMap<>());

    private HudElementRegistry() {
    }

    /**
     * Adds the layer on top of the ones already added.
     */
    public static void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) {
            throw new IllegalArgumentException("HUD element already added: " + id);
        }
    }

    /**
     * Stand-in only: the layers in drawing order.
     */
    public static Map<Identifier, HudElement> elements() {
        synchronized (ELEMENTS) {
            return new LinkedHashMap<>(ELEMENTS);
        }
    }
}

// Stand-in for Fabric API's KeyMappingHelper: only what PvPCore calls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

/**
 * Adds mod key mappings to the game's controls. Two mappings may not share a name.
 */
public final class KeyMappingHelper {
    private static final List<KeyMapping> MOD_MAPPINGS = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        for (KeyMapping existing : MOD_MAPPINGS) {
            if (existing.getName().equals(mapping.getName())) {
                throw new IllegalArgumentException("Key mapping already registered: " + mapping.getName());
            }
        }
        MOD_MAPPINGS.add(mapping);
        return mapping;
    }
}

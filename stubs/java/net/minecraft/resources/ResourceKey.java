// Stand-in for Minecraft's ResourceKey: only what PvPCore and the stand-in game call.
package net.minecraft.resources;

/**
 * A typed key naming a registered thing, such as a dimension.
 */
public final class ResourceKey<T> {
    private final Identifier identifier;

    private ResourceKey(Identifier identifier) {
        this.identifier = identifier;
    }

    public static <T> ResourceKey<T> create(Identifier identifier) {
        return new ResourceKey<>(identifier);
    }

    public Identifier identifier() {
        return identifier;
    }
}

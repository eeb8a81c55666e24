// Stand-in for Minecraft's Identifier: only what PvPCore and the stand-in game call.
package net.minecraft.resources;

/**
 * A namespaced id such as "pvpcore:main". Both parts must be lower-case resource names.
 */
public record Identifier(String namespace, String path) {
    public Identifier {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        }
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}

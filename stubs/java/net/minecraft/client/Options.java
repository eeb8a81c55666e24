// Stand-in for Minecraft's Options: only what PvPCore calls.
package net.minecraft.client;

public final class Options {
    public String languageCode = "en_us";
}

// Stand-in for Minecraft's Util: only what PvPCore calls.
package net.minecraft.util;

import net.minecraft.client.Minecraft;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {
    }

    public static OS getPlatform() {
        return PLATFORM;
    }

    /**
     * The host platform. Opening a link prints it instead of starting a browser.
     */
    public static final class OS {
        private OS() {
        }

        public void openUri(String uri) {
            Minecraft.getInstance().log("[open] " + uri);
        }
    }
}

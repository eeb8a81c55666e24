// Stand-in for Mod Menu's ModMenuApi: only what PvPCore and the stand-in client call.
package com.terraformersmc.modmenu.api;

/**
 * A mod's "modmenu" entrypoint: how Mod Menu opens the mod's config screen.
 */
public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}

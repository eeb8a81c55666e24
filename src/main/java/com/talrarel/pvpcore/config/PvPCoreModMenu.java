/*
 * Hooks the mod into Mod Menu so that its settings entry opens the screen built by
 * PvPCoreConfigScreen::create.
 */
package com.talrarel.pvpcore.config;

import com.talrarel.pvpcore.integration.PvPCoreConfigScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class PvPCoreModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return PvPCoreConfigScreen::create;
    }
}

package com.talrarel.pvpcore.input;

import com.mojang.blaze3d.platform.InputConstants;
import com.talrarel.pvpcore.PvPCoreClient;
import com.talrarel.pvpcore.integration.PvPCoreConfigScreen;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class Keybinds {
    private static KeyMapping configKey;
    private static KeyMapping cycleChatKey;
    private static KeyMapping panicKey;
    private static KeyMapping mapMarkKey;

    /**
     * Guards against a second registration, which would register the mappings again and add a
     * second tick listener that doubles every action.
     */
    private static boolean registered;
    /**
     * Holds whether the panic key was down at the end of the previous tick, so holding it does not
     * resend.
     */
    private static boolean panicWasDown;

    private Keybinds() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        KeyMapping.Category category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath("pvpcore", "main")
        );

        configKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.PvPCore.config",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_I,
                category
        ));

        cycleChatKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.PvPCore.cycle_chat",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_O,
                category
        ));

        panicKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.PvPCore.panic",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_V,
                category
        ));

        mapMarkKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.PvPCore.map_mark",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_X,
                category
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client == null) {
                return;
            }

            // Draining with while runs the action once per click queued since the last tick, not
            // just once per tick.
            while (configKey.consumeClick()) {
                openConfig(client);
            }

            while (cycleChatKey.consumeClick()) {
                PvPCoreClient.cycleChatChannel();
            }

            // Records that the click queue already sent a panic message this tick, so the edge
            // check below cannot send a second one.
            boolean pressedPanic = false;
            while (panicKey.consumeClick()) {
                pressedPanic = true;
                PvPCoreClient.sendPanicMessage();
            }

            while (mapMarkKey.consumeClick()) {
                PvPCoreClient.sendMapMark();
            }

            boolean panicDown = panicKey.isDown();
            // Sends once on a fresh press that left no queued click. Say the key goes down with no
            // click queued: panicDown is true, panicWasDown is false and pressedPanic is false, so
            // one message is sent. On the next tick, still held, panicWasDown is true and nothing
            // is sent.
            if (panicDown && !panicWasDown && !pressedPanic) {
                PvPCoreClient.sendPanicMessage();
            }
            // Updated every tick, including ticks with no press, so releasing the key re-arms the
            // edge check.
            panicWasDown = panicDown;
        });
    }

    private static void openConfig(Minecraft client) {
        // Opens only while a player is in a world and no screen is shown. Presses in menus or on
        // the title screen are consumed and ignored.
        if (client == null || client.player == null || client.level == null || client.gui.screen() != null) {
            return;
        }
        client.setScreenAndShow(PvPCoreConfigScreen.create(null));
    }
}

/*
 * Chat input screen that gives the mod first claim on each sent line: a line the mod takes is only
 * handed to the chat GUI's func_146239_a (when addToChat is set) instead of the superclass send
 * path, and a null initial text becomes empty.
 */
package com.talrarel.pvpcore.gui;

import com.talrarel.pvpcore.PvPCore;

import net.minecraft.client.gui.GuiChat;

public final class PvPCoreGuiChat extends GuiChat {
    public PvPCoreGuiChat(String initialText) {
        super(initialText == null ? "" : initialText);
    }

    @Override
    public void func_175281_b(String message, boolean addToChat) {
        PvPCore mod = PvPCore.instance();
        if (mod != null && mod.interceptOutgoingChat(message)) {
            if (addToChat) {
                field_146297_k.field_71456_v.func_146158_b().func_146239_a(message);
            }
            return;
        }
        super.func_175281_b(message, addToChat);
    }
}

/*
 * Three-tab settings screen for the mod. Tab buttons 1 to 3 stay fixed while rebuildTab replaces
 * every other control with those of the current tab, built from the live PvPCore.config() object.
 * Toggle and cycle clicks write to that config at once and then rebuild, so labels show the new
 * value. Sliders write through their callbacks. Text fields are copied into config only by
 * capture(), which runs before any rebuild, tab switch, reconnect or save. Save captures, calls
 * saveAndReauth and closes. Close and Escape just close, leaving untyped-in text out but earlier
 * toggles still set in config.
 */
package com.talrarel.pvpcore.gui;

import static com.talrarel.pvpcore.PvPCore.tr;

import com.talrarel.pvpcore.PvPCore;
import com.talrarel.pvpcore.config.PvPCoreConfig;
import com.talrarel.pvpcore.network.NetworkState;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.fml.client.config.GuiSlider;

import org.lwjgl.input.Keyboard;

public final class PvPCoreScreen extends GuiScreen {
    /**
     * Cycle order for the marker colour buttons 14 and 16; every entry has its own branch in
     * colorName, so a cycled colour never shows as CUSTOM.
     */
    private static final int[] MARKER_COLORS = {0x55FF55, 0xFF5555, 0xFFFFFF, 0x55AAFF, 0xFFFF55, 0xAA55FF};

    /**
     * Index of the shown tab, 0 to 2, derived as tab button id minus 1.
     */
    private int tab;
    /**
     * These text fields exist only while their tab is shown and are null otherwise; capture, key,
     * mouse and draw code all check for null.
     */
    private GuiTextField clanToken;
    private GuiTextField backendUrl;
    private GuiTextField adminToken;

    @Override
    public void func_73866_w_() {
        field_146292_n.clear();
        int left = field_146294_l / 2 - 150;
        field_146292_n.add(new GuiButton(1, left, 55, 96, 20, tr("screen.pvpcore.main")));
        field_146292_n.add(new GuiButton(2, left + 102, 55, 96, 20, tr("screen.pvpcore.chat")));
        field_146292_n.add(new GuiButton(3, left + 204, 55, 96, 20, tr("screen.pvpcore.advanced")));
        rebuildTab();
    }

    private void rebuildTab() {
        // Drops controls from the end until only the three tab buttons remain.
        while (field_146292_n.size() > 3) {
            field_146292_n.remove(field_146292_n.size() - 1);
        }
        // Typed text is kept through a rebuild or resize, and fields of another tab are dropped
        // so they no longer take clicks, keys or capture.
        capture();
        clanToken = null;
        backendUrl = null;
        adminToken = null;

        PvPCoreConfig config = PvPCore.config();
        int left = field_146294_l / 2 - 150;
        if (tab == 0) {
            field_146292_n.add(new GuiButton(10, left, 88, 300, 20,
                    toggle("screen.pvpcore.nameplates", config.nameplateColorsEnabled)));
            field_146292_n.add(new GuiButton(11, left, 112, 300, 20,
                    toggle("screen.pvpcore.outline", config.playerOutlineEnabled)));
            field_146292_n.add(new GuiButton(12, left, 136, 300, 20,
                    toggle("screen.pvpcore.tab", config.tabListColorsEnabled)));
            field_146292_n.add(new GuiButton(13, left, 160, 300, 20,
                    toggle("screen.pvpcore.marker", config.panicMarkerEnabled)));
            field_146292_n.add(new GuiButton(14, left, 184, 300, 20,
                    tr("screen.pvpcore.marker_color") + ": " + colorName(config.mapMarkerColor)));
            // Slider ranges 50 to 200 percent; its callback stores the whole-number value into
            // config on each change, so capture does not need to read it.
            field_146292_n.add(new GuiSlider(15, left, 208, 300, 20,
                    tr("screen.pvpcore.marker_size") + ": ", "%", 50, 200,
                    normalizeSize(config.mapMarkerSizePercent), false, true,
                    slider -> config.mapMarkerSizePercent = slider.getValueInt()));
            field_146292_n.add(new GuiButton(16, left, 232, 300, 20,
                    tr("screen.pvpcore.help_marker_color") + ": " + colorName(config.panicMarkerColor)));
            field_146292_n.add(new GuiSlider(17, left, 256, 300, 20,
                    tr("screen.pvpcore.help_marker_size") + ": ", "%", 50, 200,
                    normalizeSize(config.panicMarkerSizePercent), false, true,
                    slider -> config.panicMarkerSizePercent = slider.getValueInt()));
        } else if (tab == 1) {
            field_146292_n.add(new GuiButton(20, left, 82, 300, 20, tr("screen.pvpcore.generate")));
            field_146292_n.add(new GuiButton(21, left, 106, 300, 20, tr("screen.pvpcore.reconnect")));
            // Text fields are not added to the button list; this screen draws them and passes them
            // clicks and keys itself.
            clanToken = field(30, left, 148, config.clanToken, 512);
            field_146292_n.add(new GuiButton(22, left, 174, 300, 20,
                    tr("screen.pvpcore.mode") + ": " + config.chatChannel));
        } else {
            backendUrl = field(31, left, 106, config.networkServerUrl, 512);
            adminToken = field(32, left, 148, config.adminToken, 512);
            field_146292_n.add(new GuiButton(23, left, 174, 300, 20,
                    toggle("screen.pvpcore.chat_enabled", !config.chatDisabled)));
            field_146292_n.add(new GuiButton(24, left, 198, 300, 20,
                    tr("screen.pvpcore.public_scope") + ": " + config.publicChatScope));
        }

        // Save and Close sit 50 pixels above the bottom edge, so they follow the screen height.
        field_146292_n.add(new GuiButton(90, left, field_146295_m - 50, 146, 20, tr("screen.pvpcore.save")));
        field_146292_n.add(new GuiButton(91, left + 154, field_146295_m - 50, 146, 20, tr("screen.pvpcore.close")));
    }

    /**
     * Builds a 300 by 20 field with the given length limit; a null config value shows as empty
     * text.
     */
    private GuiTextField field(int id, int x, int y, String value, int max) {
        GuiTextField field = new GuiTextField(id, field_146289_q, x, y, 300, 20);
        field.func_146203_f(max);
        field.func_146180_a(value == null ? "" : value);
        return field;
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        PvPCoreConfig config = PvPCore.config();
        // Capturing before changing tab keeps text typed on the tab being left.
        if (button.field_146127_k >= 1 && button.field_146127_k <= 3) {
            capture();
            tab = button.field_146127_k - 1;
            rebuildTab();
            return;
        }
        if (button.field_146127_k == 10) {
            config.nameplateColorsEnabled = !config.nameplateColorsEnabled;
        } else if (button.field_146127_k == 11) {
            config.playerOutlineEnabled = !config.playerOutlineEnabled;
        } else if (button.field_146127_k == 12) {
            config.tabListColorsEnabled = !config.tabListColorsEnabled;
        } else if (button.field_146127_k == 13) {
            config.panicMarkerEnabled = !config.panicMarkerEnabled;
        } else if (button.field_146127_k == 14) {
            // A colour not in the list, e.g. 0x123456, jumps to the fallback yellow rather than
            // staying custom.
            config.mapMarkerColor = next(config.mapMarkerColor, MARKER_COLORS, 0xFFFF55);
        } else if (button.field_146127_k == 15) {
            // Slider values are already stored by their callbacks, so a click on them returns
            // without a rebuild.
            return;
        } else if (button.field_146127_k == 17) {
            return;
        } else if (button.field_146127_k == 16) {
            config.panicMarkerColor = next(config.panicMarkerColor, MARKER_COLORS, 0xFF5555);
        } else if (button.field_146127_k == 20) {
            open("https://pvpcore.example/login");
        } else if (button.field_146127_k == 21) {
            // Typed clan token is copied into config before reconnect runs.
            capture();
            PvPCore.instance().reconnect();
        } else if (button.field_146127_k == 22) {
            PvPCore.instance().cycleChannel();
        } else if (button.field_146127_k == 23) {
            config.chatDisabled = !config.chatDisabled;
        } else if (button.field_146127_k == 24) {
            // Only "ALL" in any case switches to "CLAN"; any other value, null included, becomes
            // "ALL".
            config.publicChatScope = "ALL".equalsIgnoreCase(config.publicChatScope) ? "CLAN" : "ALL";
        } else if (button.field_146127_k == 90) {
            // Capture must come before saveAndReauth so typed text is part of what is saved.
            capture();
            PvPCore.instance().saveAndReauth();
            // Passing null closes this screen.
            field_146297_k.func_147108_a(null);
            return;
        } else if (button.field_146127_k == 91) {
            field_146297_k.func_147108_a(null);
            return;
        }
        // Rebuilding refreshes button labels such as the on/off text and the chat mode after a
        // click.
        rebuildTab();
    }

    /**
     * Trims and copies only the fields of the current tab, since the others are null, so settings
     * of hidden tabs are left as they are.
     */
    private void capture() {
        PvPCoreConfig config = PvPCore.config();
        if (clanToken != null) {
            config.clanToken = clanToken.func_146179_b().trim();
        }
        if (backendUrl != null) {
            config.networkServerUrl = backendUrl.func_146179_b().trim();
        }
        if (adminToken != null) {
            config.adminToken = adminToken.func_146179_b().trim();
        }
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) {
        // Escape closes without capture, so text typed since the last capture is not written to
        // config.
        if (keyCode == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(null);
            return;
        }
        // Keys go only to focused fields.
        if (active(clanToken)) {
            clanToken.func_146201_a(typedChar, keyCode);
        }
        if (active(backendUrl)) {
            backendUrl.func_146201_a(typedChar, keyCode);
        }
        if (active(adminToken)) {
            adminToken.func_146201_a(typedChar, keyCode);
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) {
        // The superclass handles button clicks; its IOException is dropped so fields still get the
        // click.
        try {
            super.func_73864_a(mouseX, mouseY, mouseButton);
        } catch (java.io.IOException ignored) {
        }
        // Every present field gets the click so it can gain or lose focus.
        if (clanToken != null) {
            clanToken.func_146192_a(mouseX, mouseY, mouseButton);
        }
        if (backendUrl != null) {
            backendUrl.func_146192_a(mouseX, mouseY, mouseButton);
        }
        if (adminToken != null) {
            adminToken.func_146192_a(mouseX, mouseY, mouseButton);
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // Background and text are drawn first and buttons last through the superclass call.
        func_146276_q_();
        func_73732_a(field_146289_q, EnumChatFormatting.GREEN + "PvPCore", field_146294_l / 2, 18, 0xFFFFFF);
        func_73732_a(field_146289_q, tr("screen.pvpcore.byline"), field_146294_l / 2, 34, 0xDDDDDD);

        if (tab == 1) {
            func_73731_b(field_146289_q, tr("screen.pvpcore.clan_token"), field_146294_l / 2 - 150, 136, 0xAAAAAA);
            if (clanToken != null) {
                clanToken.func_146194_f();
            }
        } else if (tab == 2) {
            func_73731_b(field_146289_q, tr("screen.pvpcore.backend"), field_146294_l / 2 - 150, 94, 0xAAAAAA);
            func_73731_b(field_146289_q, tr("screen.pvpcore.admin_token"), field_146294_l / 2 - 150, 136, 0xAAAAAA);
            if (backendUrl != null) {
                backendUrl.func_146194_f();
            }
            if (adminToken != null) {
                adminToken.func_146194_f();
            }
        }

        NetworkState state = PvPCore.instance().state();
        String status = state.getStatus().name();
        // The status line is green only when ONLINE; a negative latency, e.g. -1, shows "--",
        // while 42 shows "42ms".
        int color = state.getStatus() == NetworkState.Status.ONLINE ? 0x55FF55 : 0xFF5555;
        func_73732_a(field_146289_q,
                tr("screen.pvpcore.status") + ": " + status + "  "
                        + tr("screen.pvpcore.latency") + ": "
                        + (state.getLatencyMs() < 0 ? "--" : state.getLatencyMs() + "ms"),
                field_146294_l / 2, field_146295_m - 68, color);
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    @Override
    public boolean func_73868_f() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    private String toggle(String key, boolean enabled) {
        // Label is the translated key, a colon, then green on text or red off text.
        return tr(key) + ": " + (enabled ? EnumChatFormatting.GREEN + tr("screen.pvpcore.on")
                : EnumChatFormatting.RED + tr("screen.pvpcore.off"));
    }

    /**
     * Linear search that steps to the next entry and wraps, e.g. 0xAA55FF goes to 0x55FF55; an
     * unknown current value returns fallback.
     */
    private int next(int current, int[] values, int fallback) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == current) {
                return values[(i + 1) % values.length];
            }
        }
        return fallback;
    }

    private int normalizeSize(int value) {
        // Keeps 50 to 200 as is; anything else, e.g. 250, becomes 100.
        return value >= 50 && value <= 200 ? value : 100;
    }

    private String colorName(int color) {
        // Masking to the low 24 bits makes a colour with alpha, e.g. 0xFF55FF55, still read as
        // GREEN.
        int rgb = color & 0xFFFFFF;
        if (rgb == 0x55FF55) {
            return EnumChatFormatting.GREEN + "GREEN";
        }
        if (rgb == 0xFF5555) {
            return EnumChatFormatting.RED + "RED";
        }
        if (rgb == 0xFFFFFF) {
            return EnumChatFormatting.WHITE + "WHITE";
        }
        if (rgb == 0x55AAFF) {
            return EnumChatFormatting.AQUA + "BLUE";
        }
        if (rgb == 0xFFFF55) {
            return EnumChatFormatting.YELLOW + "YELLOW";
        }
        if (rgb == 0xAA55FF) {
            return EnumChatFormatting.LIGHT_PURPLE + "PURPLE";
        }
        return EnumChatFormatting.GRAY + "CUSTOM";
    }

    private boolean active(GuiTextField field) {
        // True only for a present field that has focus.
        return field != null && field.func_146206_l();
    }

    private void open(String url) {
        // Does nothing where desktop browsing is unsupported; any failure is ignored.
        try {
            if (java.awt.Desktop.isDesktopSupported()) {
                java.awt.Desktop.getDesktop().browse(new java.net.URI(url));
            }
        } catch (Exception ignored) {
        }
    }
}

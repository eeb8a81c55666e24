/*
 * Shows a three-tab settings screen that edits a private copy of the client's shared config and
 * writes it back only when the user saves. Each view change clears every widget and rebuilds the
 * current tab from the working copy. Text typed into edit boxes reaches the copy only when
 * syncFieldsIntoWorkingConfig runs, so any path that rebuilds must sync first if fields are on
 * screen. Saving normalises and clamps each value into PvPCoreClient.CONFIG, persists it, and
 * notifies the client. Layout is computed from screen size and content height on every rebuild and
 * every frame, so widgets and drawn text stay aligned.
 */
package com.talrarel.pvpcore.integration;

import com.talrarel.pvpcore.PvPCoreClient;
import com.talrarel.pvpcore.config.PvPCoreConfig;
import com.talrarel.pvpcore.config.PvPCoreConfigIO;
import com.talrarel.pvpcore.network.PvPCoreConnectionState;
import com.talrarel.pvpcore.network.PvPCoreNetworkState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.Util;

public final class PvPCoreConfigScreen extends Screen {
    private static final int PANEL_WIDTH = 280;
    private static final int FIELD_HEIGHT = 20;
    private static final int LABEL_HEIGHT = 9;
    private static final int TAB_HEIGHT = 20;
    private static final int HEADER_HEIGHT = 42;
    private static final int BUTTON_HEIGHT = 20;
    private static final int FOOTER_HEIGHT = 36;
    /**
     * Smallest gap kept above the panel when the screen is too short to centre the whole layout
     * vertically.
     */
    private static final int SCREEN_MARGIN = 10;
    /**
     * Screens shorter than this use the compact layout, with a smaller header, smaller gaps and no
     * byline.
     */
    private static final int COMPACT_HEIGHT = 390;
    private static final int GREEN = 0x55FF55;
    private static final int RED = 0xFF5555;
    private static final int WHITE = 0xFFFFFF;
    private static final int BLUE = 0x55AAFF;
    private static final int YELLOW = 0xFFFF55;
    private static final int PURPLE = 0xAA55FF;
    /**
     * Name colours are plain RGB; the order sets the cycle order, so YELLOW steps to PURPLE and
     * PURPLE wraps to GREEN.
     */
    private static final List<Integer> NAME_COLORS = List.of(GREEN, RED, WHITE, BLUE, YELLOW, PURPLE);
    /**
     * Glow colours carry 0x33 in the top byte as alpha; matching and naming mask it off and
     * compare only the RGB part.
     */
    private static final List<Integer> GLOW_COLORS = List.of(
            0x3355FF55,
            0x33FF5555,
            0x3355AAFF,
            0x33FFFF55,
            0x33AA55FF) ;
    /**
     * Bounds for the two marker-size sliders and for the clamp applied on load and save; a slider
     * at 0.0 means 50% and at 1.0 means 200%.
     */
    private static final int MIN_MARKER_SIZE = 50;
    private static final int MAX_MARKER_SIZE = 200;
    /**
     * List order sets the order the voice arrows step through, and the first entry is the fallback
     * for a null or unknown key; only the key is stored in the config.
     */
    private static final List<TtsVoice> TTS_VOICES = List.of(
            new TtsVoice("alvaro", "Alvaro", "es-ES"),
            new TtsVoice("elvira", "Elvira", "es-ES"),
            new TtsVoice("ximena", "Ximena", "es-ES"),
            new TtsVoice("jorge", "Jorge", "es-MX"),
            new TtsVoice("dalia", "Dalia", "es-MX"),
            new TtsVoice("alonso", "Alonso", "es-US"),
            new TtsVoice("paloma", "Paloma", "es-US"),
            new TtsVoice("tomas", "Tomas", "es-AR"),
            new TtsVoice("elena", "Elena", "es-AR"),
            new TtsVoice("marcelo", "Marcelo", "es-BO"),
            new TtsVoice("sofia", "Sofia", "es-BO"),
            new TtsVoice("lorenzo", "Lorenzo", "es-CL"),
            new TtsVoice("catalina", "Catalina", "es-CL"),
            new TtsVoice("gonzalo", "Gonzalo", "es-CO"),
            new TtsVoice("salome", "Salome", "es-CO"),
            new TtsVoice("andrea", "Andrea", "es-EC"),
            new TtsVoice("luis", "Luis", "es-EC"),
            new TtsVoice("mario", "Mario", "es-PY"),
            new TtsVoice("tania", "Tania", "es-PY"),
            new TtsVoice("alex", "Alex", "es-PE"),
            new TtsVoice("camila", "Camila", "es-PE"),
            new TtsVoice("mateo", "Mateo", "es-UY"),
            new TtsVoice("valentina", "Valentina", "es-UY"),
            new TtsVoice("sebastian", "Sebastian", "es-VE"),
            new TtsVoice("paola", "Paola", "es-VE"),
            new TtsVoice("juan", "Juan", "es-CR"),
            new TtsVoice("maria", "Maria", "es-CR"),
            new TtsVoice("belkys", "Belkys", "es-CU"),
            new TtsVoice("manuel", "Manuel", "es-CU"),
            new TtsVoice("emilio", "Emilio", "es-DO"),
            new TtsVoice("ramona", "Ramona", "es-DO"),
            new TtsVoice("lorena", "Lorena", "es-SV"),
            new TtsVoice("rodrigo", "Rodrigo", "es-SV"),
            new TtsVoice("javier", "Javier", "es-GQ"),
            new TtsVoice("teresa", "Teresa", "es-GQ"),
            new TtsVoice("andres", "Andres", "es-GT"),
            new TtsVoice("marta", "Marta", "es-GT"),
            new TtsVoice("carlos", "Carlos", "es-HN"),
            new TtsVoice("karla", "Karla", "es-HN"),
            new TtsVoice("federico", "Federico", "es-NI"),
            new TtsVoice("yolanda", "Yolanda", "es-NI"),
            new TtsVoice("margarita", "Margarita", "es-PA"),
            new TtsVoice("roberto", "Roberto", "es-PA"),
            new TtsVoice("karina", "Karina", "es-PR"),
            new TtsVoice("victor", "Victor", "es-PR"));
    /**
     * Screen restored by onClose, whether or not the user saved.
     */
    private final Screen parent;
    /**
     * Every widget edits this copy, and the shared config stays untouched until saveAndMaybeClose
     * copies values across, so closing without saving discards edits.
     */
    private final PvPCoreConfig workingConfig;
    /**
     * Labels for the text fields, which are drawn by hand each frame; rebuilt along with the
     * widgets so they match the current view.
     */
    private final List<FieldLabel> fieldLabels = new ArrayList<>();

    private MenuTab activeTab = MenuTab.MAIN;
    /**
     * At most one of these four flags is true, because every opener calls closeAdvancedSubmenus
     * before setting its own flag.
     */
    private boolean advancedChatSettingsOpen;
    private boolean advancedExtraSettingsOpen;
    private boolean advancedColorSettingsOpen;
    private boolean advancedGlowSettingsOpen;
    /**
     * Each edit box is non-null only while the view that shows it is on screen; sync and key
     * forwarding skip the null ones.
     */
    private EditBox serverUrlField;
    private EditBox clanTokenField;
    private EditBox discordUsernameField;
    private EditBox adminTokenField;

    public PvPCoreConfigScreen(Screen parent) {
        super(Component.translatable("screen.PvPCore.title"));
        this.parent = parent;
        this.workingConfig = copyOf(PvPCoreClient.CONFIG);
    }

    public static Screen create(Screen parent) {
        return new PvPCoreConfigScreen(parent);
    }

    @Override
    protected void init() {
        super.init();
        // A resize calls init again, so text typed since the last sync is kept.
        syncFieldsIntoWorkingConfig();
        rebuild();
    }

    /**
     * Builds the whole screen from scratch: three tab buttons, the active tab's content, then Save
     * and Close at the Y the layout reserves below the content.
     */
    private void rebuild() {
        clearWidgets();
        fieldLabels.clear();
        // Nulled before building so that only the boxes of the view about to be shown get synced
        // or forwarded input; a caller that needs typed text kept must sync before calling here.
        this.serverUrlField = null;
        this.clanTokenField = null;
        this.discordUsernameField = null;
        this.adminTokenField = null;

        Layout layout = computeLayout();
        int tabY = layout.top + layout.headerHeight + layout.tabGap;
        // Subtracts the two 4-pixel gaps between tabs; with a 280-wide panel each tab is 90 wide,
        // placed at left, left+94 and left+188.
        int tabWidth = (layout.panelWidth - 8) / 3;
        int contentTop = tabY + TAB_HEIGHT + layout.contentGap;

        addRenderableWidget(Button.builder(tabLabel(MenuTab.MAIN), button -> switchTab(MenuTab.MAIN))
                .bounds(layout.left, tabY, tabWidth, TAB_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(tabLabel(MenuTab.CHAT), button -> switchTab(MenuTab.CHAT))
                .bounds(layout.left + tabWidth + 4, tabY, tabWidth, TAB_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(tabLabel(MenuTab.ADVANCED), button -> switchTab(MenuTab.ADVANCED))
                .bounds(layout.left + (tabWidth + 4) * 2, tabY, tabWidth, TAB_HEIGHT)
                .build());

        if (activeTab == MenuTab.MAIN) {
            buildMainTab(layout, contentTop);
        } else if (activeTab == MenuTab.CHAT) {
            buildChatTab(layout, contentTop);
        } else {
            buildAdvancedTab(layout, contentTop);
        }

        // The layout's buttonY works out the same content top as contentTop above, so the buttons
        // land just below the tallest content this tab can have.
        int buttonY = layout.buttonY();
        addRenderableWidget(Button.builder(Component.translatable("screen.PvPCore.save"), button -> saveAndMaybeClose(true))
                .bounds(layout.left, buttonY, layout.panelWidth / 2 - 4, BUTTON_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("screen.PvPCore.close"), button -> onClose())
                .bounds(layout.left + layout.panelWidth / 2 + 4, buttonY, layout.panelWidth / 2 - 4, BUTTON_HEIGHT)
                .build());
    }

    /**
     * Ten rows of 20 pixels with nine row gaps, which is the 200 + 9 × rowGap that
     * mainContentHeight reserves.
     */
    private void buildMainTab(Layout layout, int top) {
        addRenderableWidget(toggleButton(layout.left, top, layout.panelWidth, "runtime.PvPCore.tts.chat", workingConfig.ttsChatEnabled, () -> {
            workingConfig.ttsChatEnabled = !workingConfig.ttsChatEnabled;
            // CLAN-TTS is only offered while TTS is on (see chatChannelChoices), so turning TTS
            // off moves that channel to CLAN.
            if (!workingConfig.ttsChatEnabled && "CLAN-TTS".equalsIgnoreCase(workingConfig.chatChannel)) {
                workingConfig.chatChannel = "CLAN";
            }
        }));
        int y = top + BUTTON_HEIGHT + layout.rowGap;
        addTtsVoiceSelector(layout, y);
        y += BUTTON_HEIGHT + layout.rowGap;
        addRenderableWidget(toggleButton(layout.left, y, layout.panelWidth, "runtime.PvPCore.visual.nameplates", workingConfig.nameplateColorsEnabled, () -> workingConfig.nameplateColorsEnabled = !workingConfig.nameplateColorsEnabled));
        y += BUTTON_HEIGHT + layout.rowGap;
        addRenderableWidget(toggleButton(layout.left, y, layout.panelWidth, "runtime.PvPCore.visual.glow", workingConfig.nameplateGlowEnabled, () -> workingConfig.nameplateGlowEnabled = !workingConfig.nameplateGlowEnabled));
        y += BUTTON_HEIGHT + layout.rowGap;
        addRenderableWidget(toggleButton(layout.left, y, layout.panelWidth, "runtime.PvPCore.visual.tab_colors", workingConfig.tabListColorsEnabled, () -> workingConfig.tabListColorsEnabled = !workingConfig.tabListColorsEnabled));
        y += BUTTON_HEIGHT + layout.rowGap;
        addRenderableWidget(toggleButton(layout.left, y, layout.panelWidth, "runtime.PvPCore.visual.panic_marker", workingConfig.panicMarkerEnabled, () -> workingConfig.panicMarkerEnabled = !workingConfig.panicMarkerEnabled));
        y += BUTTON_HEIGHT + layout.rowGap;
        addRenderableWidget(cycleButton(layout.left, y, layout.panelWidth, "runtime.PvPCore.visual.marker_color", colorName(workingConfig.mapMarkerColor), () -> workingConfig.mapMarkerColor = nextColor(NAME_COLORS, workingConfig.mapMarkerColor, YELLOW)));
        y += BUTTON_HEIGHT + layout.rowGap;
        addRenderableWidget(percentSlider(layout.left, y, layout.panelWidth, "runtime.PvPCore.visual.marker_size", workingConfig.mapMarkerSizePercent, value -> workingConfig.mapMarkerSizePercent = value));
        y += BUTTON_HEIGHT + layout.rowGap;
        addRenderableWidget(cycleButton(layout.left, y, layout.panelWidth, "runtime.PvPCore.visual.help_marker_color", colorName(workingConfig.panicMarkerColor), () -> workingConfig.panicMarkerColor = nextColor(NAME_COLORS, workingConfig.panicMarkerColor, RED)));
        y += BUTTON_HEIGHT + layout.rowGap;
        addRenderableWidget(percentSlider(layout.left, y, layout.panelWidth, "runtime.PvPCore.visual.help_marker_size", workingConfig.panicMarkerSizePercent, value -> workingConfig.panicMarkerSizePercent = value));
    }

    /**
     * A row of three buttons: two 28-pixel arrows and a centre button that shows the selected
     * voice; the centre button's action is empty, so clicking it changes nothing.
     */
    private void addTtsVoiceSelector(Layout layout, int y) {
        int arrowWidth = 28;
        int gap = 4;
        // With a 280 panel this gives 280 − 56 − 8 = 216 for the centre button.
        int fieldWidth = layout.panelWidth - arrowWidth * 2 - gap * 2;
        addRenderableWidget(Button.builder(Component.literal("<"), button -> {
                    // Steps one place back in TTS_VOICES, wrapping from the first voice to the
                    // last, then rebuilds so the centre label shows the new voice; the main tab
                    // has no text fields, so nothing is lost by skipping the sync.
                    workingConfig.ttsVoice = adjacentTtsVoice(workingConfig.ttsVoice, -1).key();
                    rebuild();
                })
                .bounds(layout.left, y, arrowWidth, BUTTON_HEIGHT)
                .build());
        TtsVoice selected = selectedTtsVoice(workingConfig.ttsVoice);
        addRenderableWidget(Button.builder(Component.literal(selected.label() + " (" + selected.locale() + ")").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), button -> {
                })
                .bounds(layout.left + arrowWidth + gap, y, fieldWidth, BUTTON_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(Component.literal(">"), button -> {
                    workingConfig.ttsVoice = adjacentTtsVoice(workingConfig.ttsVoice, 1).key();
                    rebuild();
                })
                .bounds(layout.left + layout.panelWidth - arrowWidth, y, arrowWidth, BUTTON_HEIGHT)
                .build());
    }

    /**
     * Rows are the link button, reconnect, two labelled text fields and the channel cycler; that
     * is three 20-pixel buttons, two row gaps and two labelled-field heights, matching
     * chatContentHeight.
     */
    private void buildChatTab(Layout layout, int top) {
        // Opens a fixed web address in the system browser through the platform helper; no config
        // value changes.
        addRenderableWidget(Button.builder(Component.translatable("runtime.PvPCore.network.generate_token"), button -> Util.getPlatform().openUri("https://tokens.example/login"))
                .bounds(layout.left, top, layout.panelWidth, BUTTON_HEIGHT)
                .build());

        int y = top + BUTTON_HEIGHT + layout.rowGap;
        // Runs the full save path without closing, so the fields are synced, written to the shared
        // config and persisted, and the screen is then rebuilt in place.
        addRenderableWidget(Button.builder(Component.translatable("screen.PvPCore.network.reconnect"), button -> saveAndMaybeClose(false))
                .bounds(layout.left, y, layout.panelWidth, BUTTON_HEIGHT)
                .build());

        y += BUTTON_HEIGHT + layout.rowGap;
        this.clanTokenField = labeledTextField(layout, y, "runtime.PvPCore.network.clan_token", workingConfig.clanToken, 256, "required for clan chat");
        addRenderableWidget(this.clanTokenField);

        y += labeledFieldHeight(layout);
        this.discordUsernameField = labeledTextField(layout, y, "runtime.PvPCore.network.discord_username", workingConfig.discordUsername, 33, "exact username, not display name");
        addRenderableWidget(this.discordUsernameField);

        y += labeledFieldHeight(layout);
        // A null channel shows as PUBLIC; cycling goes through chatChannelChoices by exact match,
        // and a value missing from the list, such as CLAN-TTS with TTS off, jumps to PUBLIC.
        addRenderableWidget(cycleButton(layout.left, y, layout.panelWidth, "runtime.PvPCore.network.chat_channel",
                Component.literal(workingConfig.chatChannel == null ? "PUBLIC" : workingConfig.chatChannel).withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                () -> workingConfig.chatChannel = nextValue(chatChannelChoices(), workingConfig.chatChannel, "PUBLIC")));
    }

    /**
     * Shows either the root menu of four submenu buttons or one open submenu, checked in this
     * order; the top button of each submenu leads back to the root.
     */
    private void buildAdvancedTab(Layout layout, int top) {
        if (advancedChatSettingsOpen) {
            addRenderableWidget(Button.builder(Component.translatable("runtime.PvPCore.network.chat_settings"), button -> {
                        // Syncs before the rebuild because the extra-settings view owns two text
                        // fields whose contents would otherwise be lost when they are cleared.
                        syncFieldsIntoWorkingConfig();
                        closeAdvancedSubmenus();
                        rebuild();
                    })
                    .bounds(layout.left, top, layout.panelWidth, BUTTON_HEIGHT)
                    .build());

            // The section gap, not the row gap, separates the back button from the submenu's rows;
            // advancedContentHeight counts it the same way.
            int chatY = top + BUTTON_HEIGHT + layout.sectionGap;
            addRenderableWidget(cycleButton(layout.left, chatY, layout.panelWidth, "runtime.PvPCore.network.chat_state",
                    chatStateText(),
                    () -> workingConfig.chatDisabled = !workingConfig.chatDisabled));
            chatY += BUTTON_HEIGHT + layout.rowGap;
            addRenderableWidget(cycleButton(layout.left, chatY, layout.panelWidth, "runtime.PvPCore.network.public_chat",
                    Component.literal(normalizePublicChatScope(workingConfig.publicChatScope)).withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                    () -> workingConfig.publicChatScope = nextValue(List.of("ALL", "CLAN"), normalizePublicChatScope(workingConfig.publicChatScope), "ALL")));
            return;
        }

        if (advancedExtraSettingsOpen) {
            addRenderableWidget(Button.builder(Component.translatable("runtime.PvPCore.network.extra_settings"), button -> {
                        syncFieldsIntoWorkingConfig();
                        closeAdvancedSubmenus();
                        rebuild();
                    })
                    .bounds(layout.left, top, layout.panelWidth, BUTTON_HEIGHT)
                    .build());

            int extraY = top + BUTTON_HEIGHT + layout.sectionGap;
            // Both boxes are kept in fields so keyPressed, charTyped and the sync can reach them
            // while this submenu is open.
            this.serverUrlField = labeledTextField(layout, extraY, "config.PvPCore.network.server_url", workingConfig.networkServerUrl, 512, "ws://127.0.0.1:8766");
            addRenderableWidget(this.serverUrlField);
            extraY += labeledFieldHeight(layout);
            this.adminTokenField = labeledTextField(layout, extraY, "runtime.PvPCore.network.admin_token", workingConfig.adminToken, 256, "extra: read all chats");
            addRenderableWidget(this.adminTokenField);
            return;
        }

        if (advancedColorSettingsOpen) {
            addRenderableWidget(Button.builder(Component.translatable("runtime.PvPCore.visual.color_settings"), button -> {
                        syncFieldsIntoWorkingConfig();
                        closeAdvancedSubmenus();
                        rebuild();
                    })
                    .bounds(layout.left, top, layout.panelWidth, BUTTON_HEIGHT)
                    .build());

            int colorY = top + BUTTON_HEIGHT + layout.sectionGap;
            addRenderableWidget(cycleButton(layout.left, colorY, layout.panelWidth, "runtime.PvPCore.visual.ally_name", colorName(workingConfig.allyNameColor), () -> workingConfig.allyNameColor = nextColor(NAME_COLORS, workingConfig.allyNameColor, GREEN)));
            colorY += BUTTON_HEIGHT + layout.rowGap;
            addRenderableWidget(cycleButton(layout.left, colorY, layout.panelWidth, "runtime.PvPCore.visual.enemy_name", colorName(workingConfig.enemyNameColor), () -> workingConfig.enemyNameColor = nextColor(NAME_COLORS, workingConfig.enemyNameColor, RED)));
            colorY += BUTTON_HEIGHT + layout.rowGap;
            addRenderableWidget(cycleButton(layout.left, colorY, layout.panelWidth, "runtime.PvPCore.visual.unknown_name", colorName(workingConfig.unknownNameColor), () -> workingConfig.unknownNameColor = nextColor(NAME_COLORS, workingConfig.unknownNameColor, WHITE)));
            return;
        }

        if (advancedGlowSettingsOpen) {
            addRenderableWidget(Button.builder(Component.translatable("runtime.PvPCore.visual.glow_settings"), button -> {
                        syncFieldsIntoWorkingConfig();
                        closeAdvancedSubmenus();
                        rebuild();
                    })
                    .bounds(layout.left, top, layout.panelWidth, BUTTON_HEIGHT)
                    .build());

            int glowY = top + BUTTON_HEIGHT + layout.sectionGap;
            // Fallbacks are the GREEN and RED glow entries, used when the stored glow's RGB
            // matches no entry in GLOW_COLORS.
            addRenderableWidget(cycleButton(layout.left, glowY, layout.panelWidth, "runtime.PvPCore.visual.ally_glow", colorName(workingConfig.allyGlowColor), () -> workingConfig.allyGlowColor = nextColor(GLOW_COLORS, workingConfig.allyGlowColor, 0x3355FF55)));
            glowY += BUTTON_HEIGHT + layout.rowGap;
            addRenderableWidget(cycleButton(layout.left, glowY, layout.panelWidth, "runtime.PvPCore.visual.enemy_glow", colorName(workingConfig.enemyGlowColor), () -> workingConfig.enemyGlowColor = nextColor(GLOW_COLORS, workingConfig.enemyGlowColor, 0x33FF5555)));
            return;
        }

        // The root openers do not sync, because the root view has no text fields.
        addRenderableWidget(Button.builder(Component.translatable("runtime.PvPCore.visual.color_settings"), button -> {
                    closeAdvancedSubmenus();
                    advancedColorSettingsOpen = true;
                    rebuild();
                })
                .bounds(layout.left, top, layout.panelWidth, BUTTON_HEIGHT)
                .build());
        int y = top + BUTTON_HEIGHT + layout.rowGap;
        addRenderableWidget(Button.builder(Component.translatable("runtime.PvPCore.visual.glow_settings"), button -> {
                    closeAdvancedSubmenus();
                    advancedGlowSettingsOpen = true;
                    rebuild();
                })
                .bounds(layout.left, y, layout.panelWidth, BUTTON_HEIGHT)
                .build());

        // The section gap here splits the two visual buttons from the two network buttons.
        y += BUTTON_HEIGHT + layout.sectionGap;
        addRenderableWidget(Button.builder(Component.translatable("runtime.PvPCore.network.chat_settings"), button -> {
            closeAdvancedSubmenus();
            advancedChatSettingsOpen = true;
            rebuild();
        })
                .bounds(layout.left, y, layout.panelWidth, BUTTON_HEIGHT)
                .build());
        y += BUTTON_HEIGHT + layout.rowGap;
        addRenderableWidget(Button.builder(Component.translatable("runtime.PvPCore.network.extra_settings"), button -> {
                    closeAdvancedSubmenus();
                    advancedExtraSettingsOpen = true;
                    rebuild();
                })
                .bounds(layout.left, y, layout.panelWidth, BUTTON_HEIGHT)
                .build());

    }

    /**
     * Records a label at y and places the 20-pixel box one pixel below the 9-pixel label, so
     * together they take 30 pixels plus a row gap; a null value shows as an empty box, and the
     * placeholder appears only while the box is empty.
     */
    private EditBox labeledTextField(Layout layout, int y, String labelKey, String value, int maxLength, String placeholder) {
        fieldLabels.add(new FieldLabel(layout.left, y, Component.translatable(labelKey)));
        EditBox field = new EditBox(font, layout.left, y + LABEL_HEIGHT + 1, layout.panelWidth, FIELD_HEIGHT, Component.translatable(labelKey));
        field.setMaxLength(maxLength);
        field.setValue(value == null ? "" : value);
        field.setHint(Component.literal(placeholder).withStyle(ChatFormatting.DARK_GRAY));
        return field;
    }

    /**
     * Must match the rowGap overload below, which layout sizing uses; with a row gap of 4 both
     * give 9 + 1 + 20 + 4 = 34.
     */
    private static int labeledFieldHeight(Layout layout) {
        return LABEL_HEIGHT + 1 + FIELD_HEIGHT + layout.rowGap;
    }

    /**
     * After the toggle runs, the label is rebuilt by reading the value back through
     * readToggleValue, so each key used here needs a case there or it will always show disabled.
     */
    private Button toggleButton(int x, int y, int width, String labelKey, boolean value, Runnable onToggle) {
        return Button.builder(toggleLabel(labelKey, value), button -> {
                    onToggle.run();
                    button.setMessage(toggleLabel(labelKey, readToggleValue(labelKey)));
                })
                .bounds(x, y, width, BUTTON_HEIGHT)
                .build();
    }

    /**
     * Maps a label key to the working-config flag it controls; an unlisted key yields false.
     */
    private boolean readToggleValue(String labelKey) {
        return switch (labelKey) {
            case "runtime.PvPCore.tts.chat" -> workingConfig.ttsChatEnabled;
            case "runtime.PvPCore.visual.nameplates" -> workingConfig.nameplateColorsEnabled;
            case "runtime.PvPCore.visual.glow" -> workingConfig.nameplateGlowEnabled;
            case "runtime.PvPCore.visual.tab_colors" -> workingConfig.tabListColorsEnabled;
            case "runtime.PvPCore.visual.panic_marker" -> workingConfig.panicMarkerEnabled;
            case "runtime.PvPCore.network.disable_chat" -> workingConfig.chatDisabled;
            default -> false;
        };
    }

    /**
     * Works like toggleButton, but the new label text comes from readCycleValue, so a key missing
     * from that switch shows an empty value after the first click.
     */
    private Button cycleButton(int x, int y, int width, String labelKey, Component valueText, Runnable onCycle) {
        return Button.builder(valueLabel(labelKey, valueText), button -> {
                    onCycle.run();
                    button.setMessage(valueLabel(labelKey, readCycleValue(labelKey)));
                })
                .bounds(x, y, width, BUTTON_HEIGHT)
                .build();
    }

    private Component readCycleValue(String labelKey) {
        return switch (labelKey) {
            case "runtime.PvPCore.visual.ally_name" -> colorName(workingConfig.allyNameColor);
            case "runtime.PvPCore.visual.enemy_name" -> colorName(workingConfig.enemyNameColor);
            case "runtime.PvPCore.visual.unknown_name" -> colorName(workingConfig.unknownNameColor);
            case "runtime.PvPCore.visual.ally_glow" -> colorName(workingConfig.allyGlowColor);
            case "runtime.PvPCore.visual.enemy_glow" -> colorName(workingConfig.enemyGlowColor);
            case "runtime.PvPCore.visual.marker_color" -> colorName(workingConfig.mapMarkerColor);
            case "runtime.PvPCore.visual.marker_size" -> percentText(workingConfig.mapMarkerSizePercent);
            case "runtime.PvPCore.visual.help_marker_color" -> colorName(workingConfig.panicMarkerColor);
            // Same text as the initial label built in buildChatTab, so the label looks the same
            // before and after a click.
            case "runtime.PvPCore.network.chat_channel" -> Component.literal(workingConfig.chatChannel == null ? "PUBLIC" : workingConfig.chatChannel).withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD);
            case "runtime.PvPCore.network.chat_state" -> chatStateText();
            case "runtime.PvPCore.network.public_chat" -> Component.literal(normalizePublicChatScope(workingConfig.publicChatScope)).withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD);
            default -> Component.empty();
        };
    }

    private Component chatStateText() {
        return Component.literal(workingConfig.chatDisabled ? "DISABLED" : "ENABLED")
                .withStyle(workingConfig.chatDisabled ? ChatFormatting.RED : ChatFormatting.GREEN, ChatFormatting.BOLD);
    }

    /**
     * Null or blank gives ALL, any casing of "clan" gives CLAN, and anything else collapses to
     * ALL, so "Clan" becomes CLAN and "friends" becomes ALL.
     */
    private static String normalizePublicChatScope(String value) {
        if (value == null || value.isBlank()) {
            return "ALL";
        }
        String normalized = value.toUpperCase(Locale.ROOT);
        return normalized.equals("CLAN") ? "CLAN" : "ALL";
    }

    /**
     * Clicking the active tab does nothing; otherwise typed text is synced before the rebuild
     * clears the fields, and any open submenu is closed so the new tab starts at its root.
     */
    private void switchTab(MenuTab tab) {
        if (activeTab == tab) {
            return;
        }
        syncFieldsIntoWorkingConfig();
        closeAdvancedSubmenus();
        activeTab = tab;
        rebuild();
    }

    private void closeAdvancedSubmenus() {
        advancedChatSettingsOpen = false;
        advancedExtraSettingsOpen = false;
        advancedColorSettingsOpen = false;
        advancedGlowSettingsOpen = false;
    }

    /**
     * Copies only the boxes currently on screen into the working copy; boxes that are null leave
     * their config values as they were, and every value is trimmed.
     */
    private void syncFieldsIntoWorkingConfig() {
        if (serverUrlField != null) {
            workingConfig.networkServerUrl = serverUrlField.getValue().trim();
        }
        if (clanTokenField != null) {
            workingConfig.clanToken = clanTokenField.getValue().trim();
        }
        if (discordUsernameField != null) {
            // Invalid usernames become an empty string at this point, not only at save time.
            workingConfig.discordUsername = normalizeDiscordUsername(discordUsernameField.getValue());
        }
        if (adminTokenField != null) {
            workingConfig.adminToken = adminTokenField.getValue().trim();
        }
    }

    /**
     * Called with true by Save and with false by the chat tab's reconnect button; it always syncs
     * first so text in the visible boxes is included.
     */
    private void saveAndMaybeClose(boolean closeAfter) {
        syncFieldsIntoWorkingConfig();
        PvPCoreConfig target = PvPCoreClient.CONFIG;
        // These network and enable flags are forced on, the HUD off and the watched-player list
        // emptied on every save, whatever they held before.
        target.enabled = true;
        target.networkEnabled = true;
        target.networkAutoConnect = true;
        target.networkPublishHealth = true;
        target.networkHudEnabled = false;
        target.networkWatchedPlayerIds.clear();

        target.networkServerUrl = workingConfig.networkServerUrl == null ? "" : workingConfig.networkServerUrl.trim();
        target.clanToken = workingConfig.clanToken == null ? "" : workingConfig.clanToken.trim();
        target.discordUsername = normalizeDiscordUsername(workingConfig.discordUsername);
        target.ttsChatEnabled = workingConfig.ttsChatEnabled;
        // Resolving through selectedTtsVoice means an unknown key is saved as the first voice's
        // key.
        target.ttsVoice = selectedTtsVoice(workingConfig.ttsVoice).key();
        target.adminToken = workingConfig.adminToken == null ? "" : workingConfig.adminToken.trim();
        // Blank or null becomes PUBLIC and anything else is uppercased, which the CLAN-TTS and
        // DISABLED checks below rely on.
        target.chatChannel = workingConfig.chatChannel == null || workingConfig.chatChannel.isBlank() ? "PUBLIC" : workingConfig.chatChannel.toUpperCase(Locale.ROOT);
        if (!target.ttsChatEnabled && "CLAN-TTS".equals(target.chatChannel)) {
            target.chatChannel = "CLAN";
        }
        // A channel of DISABLED is stored as PUBLIC and turned into the chatDisabled flag; this
        // must come before the next line copies chatDisabled.
        if ("DISABLED".equalsIgnoreCase(target.chatChannel)) {
            target.chatChannel = "PUBLIC";
            workingConfig.chatDisabled = true;
        }
        target.chatDisabled = workingConfig.chatDisabled;
        target.chatSettingsSchema = 1;
        target.publicChatScope = normalizePublicChatScope(workingConfig.publicChatScope);
        target.allyNameColor = workingConfig.allyNameColor;
        target.enemyNameColor = workingConfig.enemyNameColor;
        target.unknownNameColor = workingConfig.unknownNameColor;
        target.allyGlowColor = workingConfig.allyGlowColor;
        target.enemyGlowColor = workingConfig.enemyGlowColor;
        target.tabListColorsEnabled = workingConfig.tabListColorsEnabled;
        target.nameplateColorsEnabled = workingConfig.nameplateColorsEnabled;
        target.nameplateGlowEnabled = workingConfig.nameplateGlowEnabled;
        target.panicMarkerEnabled = workingConfig.panicMarkerEnabled;
        // Strips any alpha byte so only RGB is stored; sizes are clamped to 50–200, so an
        // out-of-range value such as 250 is saved as 200.
        target.mapMarkerColor = workingConfig.mapMarkerColor & 0xFFFFFF;
        target.mapMarkerSizePercent = Math.max(MIN_MARKER_SIZE, Math.min(MAX_MARKER_SIZE, workingConfig.mapMarkerSizePercent));
        target.panicMarkerColor = workingConfig.panicMarkerColor & 0xFFFFFF;
        target.panicMarkerSizePercent = Math.max(MIN_MARKER_SIZE, Math.min(MAX_MARKER_SIZE, workingConfig.panicMarkerSizePercent));

        // Persists first and then notifies the client, so anything reacting to the notice sees the
        // values already written.
        PvPCoreConfigIO.save(target);
        PvPCoreClient.onConfigSaved();
        if (closeAfter) {
            onClose();
        } else {
            // Rebuilds rather than closing so the labels show the normalised values, for example a
            // username blanked by the format check.
            rebuild();
        }
    }

    @Override
    public void onClose() {
        // Returns to the parent without saving, so edits not yet saved are dropped along with the
        // working copy.
        if (minecraft != null) {
            minecraft.setScreenAndShow(parent);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (serverUrlField != null && serverUrlField.keyPressed(event)) {
            return true;
        }
        if (clanTokenField != null && clanTokenField.keyPressed(event)) {
            return true;
        }
        if (discordUsernameField != null && discordUsernameField.keyPressed(event)) {
            return true;
        }
        if (adminTokenField != null && adminTokenField.keyPressed(event)) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (serverUrlField != null && serverUrlField.charTyped(event)) {
            return true;
        }
        if (clanTokenField != null && clanTokenField.charTyped(event)) {
            return true;
        }
        if (discordUsernameField != null && discordUsernameField.charTyped(event)) {
            return true;
        }
        if (adminTokenField != null && adminTokenField.charTyped(event)) {
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Dims the whole screen first, then lets the superclass draw the widgets, and then draws
        // the header, labels and footer on top.
        context.fill(0, 0, this.width, this.height, 0x99000000);
        super.extractRenderState(context, mouseX, mouseY, delta);
        Layout layout = computeLayout();

        // The header backdrop reaches 18 pixels beyond the panel on each side but stops 8 pixels
        // from the screen edges on narrow screens.
        int backdropLeft = Math.max(8, layout.left - 18);
        int backdropRight = Math.min(this.width - 8, layout.left + layout.panelWidth + 18);
        context.fill(backdropLeft, layout.top, backdropRight, layout.top + layout.headerHeight, 0x88000000);
        context.centeredText(this.font, Component.translatable("screen.PvPCore.brand").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), layout.centerX, layout.top + 10, 0xFFFFFFFF);
        // The byline at top + 24 only fits the 42-pixel header; compact mode's 32-pixel header
        // leaves it out.
        if (!layout.compact) {
            context.centeredText(this.font, Component.translatable("screen.PvPCore.byline"), layout.centerX, layout.top + 24, 0xFFFFFFFF);
        }

        // Labels come from the list rebuilt in rebuild, so they follow whichever text fields the
        // current view holds.
        for (FieldLabel label : fieldLabels) {
            context.text(this.font, label.text().copy().withStyle(ChatFormatting.GRAY), label.x(), label.y(), 0xFFFFFFFF);
        }

        // The footer is shown only on screens at least 360 high, matching the space computeLayout
        // reserves for it.
        if (layout.showFooter) {
            drawStatusFooter(context, backdropLeft, backdropRight, layout.footerY());
        }
    }

    private void drawStatusFooter(GuiGraphicsExtractor context, int backdropLeft, int backdropRight, int y) {
        PvPCoreNetworkState state = PvPCoreClient.getNetworkState();
        // Online needs both registration and one of the two connection states; a null state counts
        // as offline, with no latency and zero members.
        boolean online = state != null && state.isRegistered()
                && (state.getConnectionState() == PvPCoreConnectionState.CONNECTED_PUBLIC
                || state.getConnectionState() == PvPCoreConnectionState.AUTHENTICATED_VIEWER);
        long latency = state == null ? -1L : state.getLastLatencyMs();
        int connectedMembers = state == null ? 0 : state.getConnectedMemberCount();

        context.fill(backdropLeft, y - 5, backdropRight, y + 36, 0x88000000);
        Component status = Component.literal("* ").withStyle(ChatFormatting.GRAY)
                .append(Component.translatable("screen.PvPCore.network.status_label").withStyle(ChatFormatting.WHITE))
                .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
                .append(Component.translatable(online ? "screen.PvPCore.network.online" : "screen.PvPCore.network.offline")
                        .withStyle(online ? ChatFormatting.GREEN : ChatFormatting.RED, ChatFormatting.BOLD));
        Component latencyText = Component.literal("> ").withStyle(ChatFormatting.GRAY)
                .append(Component.translatable("screen.PvPCore.network.latency_label").withStyle(ChatFormatting.WHITE))
                .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(latency >= 0L ? latency + "ms" : "--")
                        .withStyle(latency >= 0L && latency < 120L ? ChatFormatting.GREEN : latency >= 0L ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY, ChatFormatting.BOLD));
        Component connectedText = Component.literal("# ").withStyle(ChatFormatting.GRAY)
                .append(Component.translatable("screen.PvPCore.network.connected_members_label").withStyle(ChatFormatting.WHITE))
                .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(String.valueOf(connectedMembers)).withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
        context.centeredText(this.font, status, this.width / 2, y, 0xFFFFFFFF);
        context.centeredText(this.font, latencyText, this.width / 2, y + 12, 0xFFFFFFFF);
        context.centeredText(this.font, connectedText, this.width / 2, y + 24, 0xFFFFFFFF);
    }

    /**
     * Builds the editable copy with the same normalisation that save applies, so the widgets never
     * start from a value they cannot show; a null source gives a default config.
     */
    private static PvPCoreConfig copyOf(PvPCoreConfig source) {
        PvPCoreConfig copy = new PvPCoreConfig();
        if (source == null) {
            return copy;
        }
        copy.networkServerUrl = source.networkServerUrl;
        copy.clanToken = source.clanToken;
        copy.discordUsername = normalizeDiscordUsername(source.discordUsername);
        copy.ttsChatEnabled = source.ttsChatEnabled;
        copy.ttsVoice = selectedTtsVoice(source.ttsVoice).key();
        copy.adminToken = source.adminToken;
        // A stored DISABLED channel is shown as PUBLIC, and chatDisabled is set from it below so
        // the state is not lost.
        copy.chatChannel = source.chatChannel == null || source.chatChannel.isBlank() || "DISABLED".equalsIgnoreCase(source.chatChannel) ? "PUBLIC" : source.chatChannel.toUpperCase(Locale.ROOT);
        if (!copy.ttsChatEnabled && "CLAN-TTS".equals(copy.chatChannel)) {
            copy.chatChannel = "CLAN";
        }
        copy.chatDisabled = source.chatDisabled;
        copy.chatSettingsSchema = Math.max(1, source.chatSettingsSchema);
        copy.publicChatScope = normalizePublicChatScope(source.publicChatScope);
        if (source.chatChannel != null && "DISABLED".equalsIgnoreCase(source.chatChannel)) {
            copy.chatDisabled = true;
        }
        copy.allyNameColor = source.allyNameColor;
        copy.enemyNameColor = source.enemyNameColor;
        copy.unknownNameColor = source.unknownNameColor;
        copy.allyGlowColor = source.allyGlowColor;
        copy.enemyGlowColor = source.enemyGlowColor;
        copy.tabListColorsEnabled = source.tabListColorsEnabled;
        copy.nameplateColorsEnabled = source.nameplateColorsEnabled;
        copy.nameplateGlowEnabled = source.nameplateGlowEnabled;
        copy.panicMarkerEnabled = source.panicMarkerEnabled;
        copy.mapMarkerColor = source.mapMarkerColor & 0xFFFFFF;
        // Zero or negative sizes start at 100%; anything else is clamped, so 30 becomes 50 and 500
        // becomes 200.
        copy.mapMarkerSizePercent = source.mapMarkerSizePercent <= 0 ? 100 : Math.max(MIN_MARKER_SIZE, Math.min(MAX_MARKER_SIZE, source.mapMarkerSizePercent));
        copy.panicMarkerColor = source.panicMarkerColor & 0xFFFFFF;
        copy.panicMarkerSizePercent = source.panicMarkerSizePercent <= 0 ? 100 : Math.max(MIN_MARKER_SIZE, Math.min(MAX_MARKER_SIZE, source.panicMarkerSizePercent));
        return copy;
    }

    private static String normalizeDiscordUsername(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.startsWith("@")) {
            normalized = normalized.substring(1);
        }
        return normalized.matches("[A-Za-z0-9._]{2,32}") ? normalized.toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Matches keys case-insensitively after trimming, so " Elvira " finds elvira; null or unknown
     * keys return the first voice.
     */
    private static TtsVoice selectedTtsVoice(String key) {
        if (key != null) {
            for (TtsVoice voice : TTS_VOICES) {
                if (voice.key().equalsIgnoreCase(key.trim())) {
                    return voice;
                }
            }
        }
        return TTS_VOICES.getFirst();
    }

    /**
     * floorMod wraps in both directions: from the first voice, −1 lands on the last of the 45
     * entries, and from the last, +1 returns to the first.
     */
    private static TtsVoice adjacentTtsVoice(String key, int direction) {
        TtsVoice selected = selectedTtsVoice(key);
        int index = TTS_VOICES.indexOf(selected);
        return TTS_VOICES.get(Math.floorMod(index + direction, TTS_VOICES.size()));
    }

    private static Component tabLabel(MenuTab tab) {
        return Component.translatable(tab.translationKey()).withStyle(tab == MenuTab.MAIN ? ChatFormatting.AQUA : tab == MenuTab.CHAT ? ChatFormatting.GREEN : ChatFormatting.YELLOW);
    }

    private static MutableComponent toggleLabel(String key, boolean value) {
        return Component.translatable(key).withStyle(ChatFormatting.WHITE)
                .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
                .append(Component.translatable(value ? "screen.PvPCore.value.enabled" : "screen.PvPCore.value.disabled")
                        .withStyle(value ? ChatFormatting.GREEN : ChatFormatting.RED, ChatFormatting.BOLD));
    }

    private static MutableComponent valueLabel(String key, Component value) {
        return Component.translatable(key).withStyle(ChatFormatting.WHITE)
                .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
                .append(value.copy());
    }

    /**
     * Names a colour by its RGB only, so a glow value 0x3355AAFF is shown as BLUE; a value
     * matching no constant shows as CUSTOM, in its own colour.
     */
    private static Component colorName(int color) {
        int rgb = color & 0xFFFFFF;
        String name;
        if (rgb == GREEN) {
            name = "GREEN";
        } else if (rgb == RED) {
            name = "RED";
        } else if (rgb == WHITE) {
            name = "WHITE";
        } else if (rgb == BLUE) {
            name = "BLUE";
        } else if (rgb == YELLOW) {
            name = "YELLOW";
        } else if (rgb == PURPLE) {
            name = "PURPLE";
        } else {
            name = "CUSTOM";
        }
        return Component.literal(name).withStyle(style -> style.withColor(TextColor.fromRgb(rgb)).withBold(true));
    }

    /**
     * Finds the current value by RGB and returns the entry after it, wrapping at the end; a value
     * not in the list returns the fallback, so a custom colour resets to the default for that
     * slot.
     */
    private static int nextColor(List<Integer> values, int currentValue, int fallback) {
        if (values == null || values.isEmpty()) {
            return fallback;
        }
        int normalized = currentValue & 0xFFFFFF;
        for (int i = 0; i < values.size(); i++) {
            if ((values.get(i) & 0xFFFFFF) == normalized) {
                return values.get((i + 1) % values.size());
            }
        }
        return fallback;
    }

    private AbstractSliderButton percentSlider(int x, int y, int width, String labelKey, int value, IntConsumer onChange) {
        return new PercentSliderButton(x, y, width, labelKey, value, onChange);
    }

    /**
     * Clamps only for display; the slider's own mapping already keeps its values within 50–200.
     */
    private static Component percentText(int value) {
        return Component.literal(Math.max(MIN_MARKER_SIZE, Math.min(MAX_MARKER_SIZE, value)) + "%")
                .withStyle(ChatFormatting.YELLOW);
    }

    /**
     * Matches by exact string, so a value absent from the list, including null or a different
     * case, goes to the fallback rather than the next entry.
     */
    private static String nextValue(List<String> values, String currentValue, String fallback) {
        if (values == null || values.isEmpty()) {
            return fallback;
        }
        int index = values.indexOf(currentValue);
        if (index < 0) {
            return fallback;
        }
        return values.get((index + 1) % values.size());
    }


    /**
     * CLAN-TTS is offered only while TTS chat is on, which is why the TTS toggle and the save path
     * move CLAN-TTS to CLAN when it is off.
     */
    private List<String> chatChannelChoices() {
        return workingConfig.ttsChatEnabled
                ? List.of("GLOBAL", "PUBLIC", "CLAN", "CLAN-TTS")
                : List.of("GLOBAL", "PUBLIC", "CLAN");
    }
    /**
     * Called on each rebuild and each frame, so size changes and tab or submenu switches are
     * picked up; it centres the full stack vertically but never places the top above
     * SCREEN_MARGIN.
     */
    private Layout computeLayout() {
        boolean compact = this.height < COMPACT_HEIGHT;
        // The panel is 32 less than the screen width, capped at 280 and kept at least 210; a
        // 260-wide screen gives a 228 panel.
        int panelWidth = Math.min(PANEL_WIDTH, Math.max(210, this.width - 32));
        int centerX = this.width / 2;
        int left = centerX - panelWidth / 2;
        int headerHeight = compact ? 32 : HEADER_HEIGHT;
        int tabGap = compact ? 4 : 6;
        int contentGap = compact ? 6 : 10;
        int rowGap = compact ? 2 : 4;
        int sectionGap = compact ? 6 : 10;
        int buttonGap = compact ? 6 : 10;
        boolean showFooter = this.height >= 360;
        int footerGap = compact ? 6 : 10;
        int footerHeight = showFooter ? FOOTER_HEIGHT : 0;
        int contentHeight = switch (activeTab) {
            case MAIN -> mainContentHeight(rowGap);
            case CHAT -> chatContentHeight(rowGap);
            case ADVANCED -> advancedContentHeight(rowGap, sectionGap);
        };
        // For a 400-high screen on the main tab: 42 + 6 + 20 + 10 + 236 + 10 + 20 + 10 + 36 = 390,
        // so top = max(10, 5) = 10; at 380 high the compact values give 348, so top = 16.
        int totalHeight = headerHeight + tabGap + TAB_HEIGHT + contentGap + contentHeight + buttonGap + BUTTON_HEIGHT + (showFooter ? footerGap + footerHeight : 0);

        int top = Math.max(SCREEN_MARGIN, (this.height - totalHeight) / 2);
        return new Layout(compact, showFooter, centerX, left, panelWidth, top, headerHeight, tabGap, contentGap, rowGap, sectionGap, buttonGap, footerGap, footerHeight, contentHeight);
    }

    /**
     * Must stay in step with buildMainTab: ten 20-pixel rows and nine row gaps.
     */
    private static int mainContentHeight(int rowGap) {
        return 200 + rowGap * 9;
    }

    private static int chatContentHeight(int rowGap) {
        return 60 + rowGap * 2 + labeledFieldHeight(rowGap) * 2;
    }

    /**
     * Mirrors buildAdvancedTab for each view; for example, the color submenu is a back button, a
     * section gap and three rows with two row gaps, 4 × 20 + sectionGap + 2 × rowGap.
     */
    private int advancedContentHeight(int rowGap, int sectionGap) {
        if (advancedExtraSettingsOpen) {
            return BUTTON_HEIGHT + sectionGap + labeledFieldHeight(rowGap) * 2;
        }
        if (advancedColorSettingsOpen) {
            return BUTTON_HEIGHT * 4 + sectionGap + rowGap * 2;
        }
        if (advancedGlowSettingsOpen || advancedChatSettingsOpen) {
            return BUTTON_HEIGHT * 3 + sectionGap + rowGap;
        }
        return BUTTON_HEIGHT * 4 + rowGap * 2 + sectionGap;
    }

    /**
     * Same formula as the Layout overload used while placing fields; the two must agree, or
     * content overlaps the Save row.
     */
    private static int labeledFieldHeight(int rowGap) {
        return LABEL_HEIGHT + 1 + FIELD_HEIGHT + rowGap;
    }

    private enum MenuTab {
        MAIN("config.PvPCore.category.main"),
        CHAT("config.PvPCore.category.chat"),
        ADVANCED("config.PvPCore.category.advanced");

        private final String translationKey;

        MenuTab(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    private record FieldLabel(int x, int y, Component text) {
    }

    private record TtsVoice(String key, String label, String locale) {
    }

    /**
     * Holds one frame's or one rebuild's geometry; the helper methods derive row positions from
     * the same sums computeLayout used, so widgets and the drawn footer line up.
     */
    private record Layout(
            boolean compact,
            boolean showFooter,
            int centerX,
            int left,
            int panelWidth,
            int top,
            int headerHeight,
            int tabGap,
            int contentGap,
            int rowGap,
            int sectionGap,
            int buttonGap,
            int footerGap,
            int footerHeight,
            int contentHeight
    ) {
        /**
         * Gives the same value rebuild works out for the top of the tab content.
         */
        int contentTop() {
            return top + headerHeight + tabGap + TAB_HEIGHT + contentGap;
        }

        int buttonY() {
            return contentTop() + contentHeight + buttonGap;
        }

        int footerY() {
            // The extra 5 pixels leave room for the footer backdrop, which starts 5 pixels above
            // its first text line.
            return buttonY() + BUTTON_HEIGHT + footerGap + 5;
        }
    }

    /**
     * Slider whose 0–1 position maps linearly to 50–200 percent and reports every change through
     * the callback, which writes straight into the working copy.
     */
    private static final class PercentSliderButton extends AbstractSliderButton {
        private final String labelKey;
        private final IntConsumer onChange;

        private PercentSliderButton(int x, int y, int width, String labelKey, int initialValue, IntConsumer onChange) {
            // The superclass gets an empty message, so updateMessage is called below to show the
            // label and percent at once.
            super(x, y, width, BUTTON_HEIGHT, Component.empty(), sliderValue(initialValue));
            this.labelKey = labelKey;
            this.onChange = onChange;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(valueLabel(labelKey, percentText(currentPercent())));
        }

        @Override
        protected void applyValue() {
            // Runs on each slider move, so the working copy follows the handle before any save.
            onChange.accept(currentPercent());
            updateMessage();
        }

        private int currentPercent() {
            // Rounds to whole percents: a position of 0.5 gives 50 + 75 = 125.
            return MIN_MARKER_SIZE + (int) Math.round(this.value * (MAX_MARKER_SIZE - MIN_MARKER_SIZE));
        }

        private static double sliderValue(int percent) {
            // Zero or negative input starts at 100, which maps to (100 − 50) / 150 ≈ 0.333; 125
            // maps to 0.5 and round-trips to 125 through currentPercent.
            int normalized = Math.max(MIN_MARKER_SIZE, Math.min(MAX_MARKER_SIZE, percent <= 0 ? 100 : percent));
            return (normalized - MIN_MARKER_SIZE) / (double) (MAX_MARKER_SIZE - MIN_MARKER_SIZE);
        }
    }
}

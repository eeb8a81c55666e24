/*
 * Plain mutable settings object whose public fields are read and written directly. PvPCoreConfigIO
 * turns it into JSON and back, and the HUD renderers read it on every frame. Because the class has
 * a no-arg constructor, Gson keeps these initial values for any key that is missing from the file.
 */
package com.talrarel.pvpcore.config;

import java.util.ArrayList;
import java.util.List;

public final class PvPCoreConfig {
    public boolean enabled = true;
    public boolean networkEnabled = true;
    public boolean networkAutoConnect = true;
    public boolean networkPublishHealth = true;
    public boolean networkHudEnabled = true;
    /**
     * Parsed case-insensitively as a HUD anchor name (TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT,
     * BOTTOM_RIGHT); a blank or unknown value falls back to TOP_LEFT.
     */
    public String networkHudPosition = "TOP_LEFT";
    /**
     * Parsed as BIG, NORMAL or SMALL; a blank or unknown value falls back to BIG, not to this
     * default.
     */
    public String networkHudSize = "NORMAL";
    public String networkServerUrl = "wss://pvpcore.example/ws";
    /**
     * Usernames that get a health slot, drawn top to bottom in list order; null or blank entries
     * are skipped.
     */
    public List<String> networkWatchedPlayerIds = new ArrayList<>();
    public String clanToken = "";
    public String discordUsername = "";
    public boolean ttsChatEnabled = true;
    public String ttsVoice = "alvaro";
    /** Token admin local. Se guarda en pvpcore.json. */
    public String adminToken = "";

    public int chatSettingsSchema = 1;
    public String chatChannel = "PUBLIC";
    public boolean chatDisabled = false;
    public String publicChatScope = "ALL";
    /**
     * Name colors are plain 0xRRGGBB values.
     */
    public int allyNameColor = 0x55FF55;
    public int enemyNameColor = 0xFF5555;
    public int unknownNameColor = 0xFFFFFF;
    /**
     * Glow colors keep a low alpha (0x33) in the top byte.
     */
    public int allyGlowColor = 0x3355FF55;
    public int enemyGlowColor = 0x33FF5555;

    public boolean tabListColorsEnabled = true;
    public boolean nameplateColorsEnabled = true;
    public boolean nameplateGlowEnabled = true;
    public boolean panicMarkerEnabled = true;

    /**
     * The marker renderer masks these to their low 24 bits and clamps the size percents to
     * 50..200.
     */
    public int mapMarkerColor = 0xFFFF55;
    public int mapMarkerSizePercent = 100;
    public int panicMarkerColor = 0xFF5555;
    public int panicMarkerSizePercent = 100;
}

/*
 * Starts one server in this JVM with a single clan keyed by "red-token", and one player, Alice,
 * whose config is still at chat schema 0. The tests then drive commands, keys and screens as typed
 * lines and check the printed output, the saved files and the PvPCoreClient state. Every test
 * shares that one client and the live PvPCoreClient.CONFIG, so each test that changes config
 * fields resets them at its end, and closeScreen escapes any screen left open. Mixin handlers are
 * called directly through reflection on anonymous instances with hand-built callback objects, so
 * their result can be compared with the vanilla value.
 */
package com.talrarel.pvpcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarel.pvpcore.config.PvPCoreConfig;
import com.talrarel.pvpcore.mixin.EntityRendererMixin;
import com.talrarel.pvpcore.mixin.MinecraftGlowMixin;
import com.talrarel.pvpcore.mixin.OutlineBufferSourceMixin;
import com.talrarel.pvpcore.mixin.PlayerEntityRendererMixin;
import com.talrarel.pvpcore.mixin.PlayerTabOverlayMixin;
import com.talrarel.pvpcore.network.PvPCoreNetworkState;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import standin.StandInServer;

/**
 * The jobs one player runs alone, on one start of the mod with an old config: relations, ignore,
 * channels, the chat hook's refusals, middle click, the settings screen and relation colours.
 */
class LocalJobsTest {
    /**
     * Because the field is static, JUnit creates one folder for the whole class. It serves as the
     * client's game directory and is removed after stop has closed everything.
     */
    @TempDir
    static Path gameDir;
    private static StandInServer server;
    private static GameClient alice;
    /** The chat settings as loaded, before any test changes them. */
    private static PvPCoreConfig loaded;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server pick a free port, which getPort reads back for the network URL
        // below.
        server = new StandInServer(0, "adm", Map.of("red-token", new StandInServer.Clan("red", "Red")));
        server.startAndWait();
        // The old values here (schema 0, a DISABLED channel, the "friends" scope) make the mod
        // normalize its config on load. The result is checked through loaded rather than CONFIG,
        // because later tests overwrite CONFIG.
        alice = GameClient.here(gameDir, Map.of(
                "chatSettingsSchema", 0,
                "chatChannel", "DISABLED",
                "chatDisabled", true,
                "publicChatScope", "friends",
                "networkServerUrl", "ws://127.0.0.1:" + server.getPort()));
        // Copied right after start, before any test runs, because test order is not fixed and
        // several tests overwrite these fields on the shared CONFIG.
        loaded = new PvPCoreConfig();
        loaded.chatChannel = config().chatChannel;
        loaded.chatDisabled = config().chatDisabled;
        loaded.publicChatScope = config().publicChatScope;
        // The join names Alice, Bob, Carl and Dan. The look, middle-click and colour tests later
        // find these players by name in the level.
        alice.type("join 127.0.0.1 Alice Bob Carl Dan");
    }

    @AfterEach
    void closeScreen() {
        if (Minecraft.getInstance().gui.screen() != null) {
            alice.type("esc");
        }
    }

    @AfterAll
    static void stop() {
        // The client closes before the server it is connected to stops.
        alice.close();
        server.stop();
    }

    private static PvPCoreConfig config() {
        return PvPCoreClient.CONFIG;
    }

    @Test
    void startWritesFilesNormalizesConfigAndConnects() throws Exception {
        // All three files must exist after start alone, before any command has saved them.
        for (String file : List.of("pvpcore.json", "pvpcore-relations.json", "ignored.json")) {
            assertTrue(Files.exists(gameDir.resolve("config").resolve(file)), file);
        }
        assertEquals("PUBLIC", loaded.chatChannel);
        assertFalse(loaded.chatDisabled);
        assertEquals("ALL", loaded.publicChatScope);
        // output types hud followed by a look at #end, and returns what printed in between. Both
        // overlay ids must therefore appear in that one HUD listing.
        String hud = String.join("\n", alice.output("hud"));
        assertTrue(hud.contains("pvpcore:team_health_overlay") && hud.contains("pvpcore:panic_waypoint"), hud);
        // Registration completes over the ws connection after start, so this polls isRegistered
        // for up to the wait limit instead of asserting once.
        GameClient.until(PvPCoreClient.getNetworkState()::isRegistered, "the connection");
    }

    @Test
    void relationCommandsKeepFriendsAndEnemiesApart() throws Exception {
        alice.type("/pvpcore friend add Bob");
        alice.await("Bob added to friends.");
        alice.type("/pvpcore ally add Carl");
        // Adding bob as an enemy takes Bob out of friends, so only Carl is left in the friend
        // list, and the enemy entry keeps the case it was typed in.
        alice.type("/pvpcore enemy add bob");
        alice.type("/pvpcore friends");
        alice.await("Friends: Carl");
        alice.type("/pvpcore enemies");
        alice.await("Enemies: bob");
        // Removing "carl" in lower case still matches Carl, leaving no friends. Purge then reports
        // one enemy removed, which empties the enemy list.
        alice.type("/pvpcore friend remove carl");
        alice.type("/pvpcore purge");
        alice.await("Purged 0 friends and 1 enemies from local relations.");
        alice.type("/pvpcore enemies");
        alice.await("No enemies saved.");
        // A friend add with no name must print an error line.
        alice.type("/pvpcore friend add");
        alice.await("[error]");
        // The file on disk already shows the empty enemy list, so the relation commands save as
        // they go.
        assertTrue(Files.readString(gameDir.resolve("config/pvpcore-relations.json")).contains("\"enemies\": []"));
    }

    @Test
    void ignoreCommandHidesThatSendersNetworkChat() {
        // Each spelling prints its own confirmation. The sender TROLL, in yet another case, is
        // still hidden while the ignore holds.
        alice.type("/pvpcore ignore Troll");
        alice.await("Troll ignored.");
        alice.type("/pvpcore ignore troll");
        alice.await("troll ignored.");
        PvPCoreClient.showNetworkChat("PUBLIC", "", "TROLL", "spam");
        PvPCoreClient.showNetworkChat("ALL", "", "__pvpcore_moderation__", "broadcast\u001Fstill shown");
        alice.type("/pvpcore unignore Troll");
        // assertNo scans only the unread lines and then marks all of them read, so "spam" must not
        // appear anywhere in the output so far.
        alice.assertNo("spam");
        PvPCoreClient.showNetworkChat("PUBLIC", "", "Troll", "back");
        alice.type("look #sync");
        alice.await("[PvPCore] Troll: back");
    }

    @Test
    void moderationLinesAreFormattedFromTheirFields() {
        // A moderation payload is a list of fields split by U+001F: kind, name, duration, reason.
        // The mute line is built from these fields, and the empty reason is left empty after
        // "Razón: ".
        PvPCoreClient.showNetworkChat("ALL", "", "__pvpcore_moderation__", "mute\u001FBob\u001F10 minutos\u001F");
        // unmute without a name field still formats, with an empty name. That is why the awaited
        // line has a double space.
        PvPCoreClient.showNetworkChat("ALL", "", "__pvpcore_moderation__", "unmute");
        // An unknown kind with no separators is shown as written.
        PvPCoreClient.showNetworkChat("ALL", "", "__pvpcore_moderation__", "odd notice");
        // An empty sender with the clan Red prints as "[Red] Server", and the text comes out
        // upper-cased.
        PvPCoreClient.showNetworkChat("PUBLIC", "Red", "", "(!) help (!)");
        alice.type("look #sync");
        alice.await("[PvPCore] Bob fue muteado por 10 minutos. Razón: ");
        alice.await("[PvPCore]  fue desmuteado.");
        alice.await("[PvPCore] odd notice");
        alice.await("[PvPCore] [Red] Server: (!) HELP (!)");
    }

    @Test
    void channelCommandAndCycleKey() {
        // The test sets CONFIG fields directly. TTS on, a clan token and no admin token decide
        // which channels the command and the O key accept.
        PvPCoreConfig config = config();
        config.ttsChatEnabled = true;
        config.clanToken = "red-token";
        config.adminToken = "";
        alice.type("/pvpcore channel clan");
        alice.await("Chat channel: CLAN");
        // The command refuses "shout", even though normalizing on load turns it into PUBLIC.
        alice.type("/pvpcore channel shout");
        alice.await("Channel must be GLOBAL, PUBLIC, CLAN, CLAN-TTS, or ALL.");
        alice.type("/pvpcore channel all");
        alice.await("ALL chat needs an admin token.");
        // Starting from CLAN, each O press steps to CLAN-TTS, then GLOBAL, then PUBLIC.
        alice.type("key O");
        alice.await("Chat channel: CLAN-TTS");
        alice.type("key O");
        alice.await("Chat channel: GLOBAL");
        alice.type("key O");
        alice.await("Chat channel: PUBLIC");
        // With TTS off, the command refuses CLAN-TTS, and the cycle goes from PUBLIC straight to
        // CLAN and then to GLOBAL.
        config.ttsChatEnabled = false;
        alice.type("/pvpcore channel CLAN-TTS");
        alice.await("Enable TTS Chat in the PvPCore menu before selecting CLAN-TTS.");
        alice.type("key O");
        alice.await("Chat channel: CLAN");
        alice.type("key O");
        alice.await("Chat channel: GLOBAL");
        // Without a clan token, two presses from GLOBAL still reach CLAN, which prints the channel
        // line and then the token warning.
        config.clanToken = "";
        alice.type("key O");
        alice.type("key O");
        alice.await("Chat channel: CLAN");
        alice.await("CLAN chat needs a clan token.");
    }

    @Test
    void chatHookAndChatCommandRefusals() {
        PvPCoreConfig config = config();
        PvPCoreNetworkState state = PvPCoreClient.getNetworkState();
        // With GLOBAL, typed chat goes to the game as normal, as the [sent] line shows, and the
        // pvpcore chat command is refused.
        config.chatChannel = "GLOBAL";
        alice.type("plain game chat");
        alice.await("[sent] plain game chat");
        alice.type("/pvpcore chat hi");
        alice.await("GLOBAL sends normal Minecraft chat.");

        config.chatChannel = "PUBLIC";
        // The hook refuses a blank message, so it never reaches the game.
        assertFalse(ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage("   "));
        // The mute expiry is in epoch seconds. An expiry 60 seconds ahead blocks both typed chat
        // and the chat command, and each prints the reason.
        state.setChatMuteState(true, "spam", System.currentTimeMillis() / 1000L + 60L);
        alice.type("muted words");
        alice.await("Estás muteado Razón: spam");
        alice.type("/pvpcore chat muted too");
        alice.await("Estás muteado Razón: spam");
        // An expiry one second in the past lets the message through and clears the mute, which
        // isChatMuted then confirms.
        state.setChatMuteState(true, "spam", System.currentTimeMillis() / 1000L - 1L);
        alice.type("free again");
        alice.await("Alice: free again");
        assertFalse(state.isChatMuted());

        config.chatChannel = "CLAN";
        config.clanToken = "";
        alice.type("clan words");
        alice.await("CLAN chat needs a clan token.");
        config.chatChannel = "ALL";
        config.adminToken = "";
        alice.type("/pvpcore chat to all");
        alice.await("ALL chat needs a valid admin token.");
        // With chatDisabled set, the chat command refuses, while typed chat goes to the game
        // unchanged.
        config.chatDisabled = true;
        alice.type("/pvpcore chat off");
        alice.await("PvPCore chat is disabled.");
        alice.type("game words");
        alice.await("[sent] game words");
        // The earlier CLAN refusal must not have sent the message anyway.
        alice.assertNo("Alice: clan words");
        config.chatDisabled = false;
        config.chatChannel = "PUBLIC";
    }

    @Test
    void middleClickTogglesFriendThenEnemy() {
        // Dan is looked at. A plain middle click adds him to friends and a second one removes him.
        // Shift makes him an enemy, and a plain middle click on an enemy makes him a friend again
        // without any line about enemies.
        alice.type("look Dan");
        alice.type("middle");
        alice.await("Middle click added Dan to friends.");
        alice.type("middle");
        alice.await("Middle click removed Dan from friends.");
        alice.type("middle shift");
        alice.await("Middle click added Dan to enemies.");
        alice.type("middle");
        alice.await("Middle click added Dan to friends.");
        alice.assertNo("enemies");
        // Becoming a friend also takes Dan out of the enemy set.
        assertFalse(PvPCoreClient.getRelations().enemies.contains("Dan"));
        alice.type("look none");
        // With nothing looked at, a middle click does nothing and prints nothing.
        alice.type("middle");
        alice.assertNo("Middle click");
        // Removes Dan so later tests see him with no relation.
        alice.type("/pvpcore friend remove Dan");
    }

    @Test
    void settingsScreenCopiesEditsAndSaves() throws Exception {
        PvPCoreConfig config = config();
        // Preset values to check how the screen shows them and what it saves. Size 300 shows as
        // 200%, and "@Foo.Bar" is saved as "foo.bar".
        config.chatChannel = "DISABLED";
        config.discordUsername = "@Foo.Bar";
        config.mapMarkerSizePercent = 300;
        config.ttsChatEnabled = true;
        alice.type("key I");
        String main = String.join("\n", alice.output("screen"));
        assertTrue(main.contains("13 slider \"Map mark size: 200%\""), main);
        alice.type("click 4");
        alice.type("click 5");
        alice.type("click 12");
        alice.type("type 15 0.5");
        main = String.join("\n", alice.output("screen"));
        assertTrue(main.contains("\"TTS chat: Disabled\"") && main.contains("\"Victor (es-PR)\"")
                && main.contains("\"Map mark color: PURPLE\"") && main.contains("\"Help marker size: 125%\""), main);

        // Button 2 leads to the page that lists the Discord field and the chat channel. The spaces
        // around " new-token " are trimmed in the saved clanToken.
        alice.type("click 2");
        alice.type("type 6  new-token ");
        alice.type("click 8");
        String chat = String.join("\n", alice.output("screen"));
        assertTrue(chat.contains("7 field \"Discord username\" = \"foo.bar\"") && chat.contains("\"Chat channel: CLAN\""), chat);
        alice.type("click 3");
        alice.type("click 6");
        alice.type("click 6");
        String chatSettings = String.join("\n", alice.output("screen"));
        assertTrue(chatSettings.contains("\"PvPCore chat: DISABLED\"") && chatSettings.contains("\"Public chat from: CLAN\""), chatSettings);
        alice.type("click 5");
        alice.type("click 4");
        alice.type("click 7");
        alice.type("type 6 adm2");
        alice.type("click 7");
        // The final click closes the screen and writes pvpcore.json, which Gson reads back below
        // so the saved values can be checked.
        alice.await("[screen] closed");

        String saved = Files.readString(gameDir.resolve("config/pvpcore.json"));
        PvPCoreConfig file = new com.google.gson.Gson().fromJson(saved, PvPCoreConfig.class);
        assertEquals("new-token", file.clanToken);
        assertEquals("adm2", file.adminToken);
        assertEquals("foo.bar", file.discordUsername);
        assertEquals("CLAN", file.chatChannel);
        assertFalse(file.chatDisabled);
        assertFalse(file.ttsChatEnabled);
        assertEquals("victor", file.ttsVoice);
        assertEquals("CLAN", file.publicChatScope);
        // The PURPLE colour shown on the screen is saved as 0xAA55FF.
        assertEquals(0xAA55FF, file.mapMarkerColor);
        assertEquals(200, file.mapMarkerSizePercent);
        assertEquals(125, file.panicMarkerSizePercent);
        assertFalse(file.networkHudEnabled);

        // The settings also open through modmenu. After that screen closes, nameplateColorsEnabled
        // is still on.
        alice.type("modmenu");
        alice.type("click 8");
        alice.type("click 17");
        alice.await("[screen] closed");
        assertTrue(config().nameplateColorsEnabled);
        // Restores the chat fields that this test and earlier ones changed.
        config.clanToken = "";
        config.adminToken = "";
        config.chatChannel = "PUBLIC";
        config.publicChatScope = "ALL";
    }

    @Test
    void relationColoursReachTabListNameplateAndGlow() throws Exception {
        PvPCoreConfig config = config();
        alice.type("/pvpcore enemy add Bob");
        alice.type("/pvpcore friend add Carl");
        Minecraft game = Minecraft.getInstance();
        Player bob = player(game, "Bob");
        Player carl = player(game, "Carl");
        Player dan = player(game, "Dan");

        // The tab name starts from vanilla getNameForDisplay and then goes through the mixin
        // handler. The handler must give Bob the enemy colour while keeping his name as the text.
        PlayerInfo bobInfo = new PlayerInfo(bob.getGameProfile());
        CallbackInfoReturnable<Component> tab = new CallbackInfoReturnable<>("getNameForDisplay", true,
                new PlayerTabOverlay().getNameForDisplay(bobInfo));
        handler(PlayerTabOverlayMixin.class, "pvpcore$colorTabName").invoke(new PlayerTabOverlayMixin() { }, bobInfo, tab);
        assertEquals(config.enemyNameColor, tab.getReturnValue().getStyle().getColor().getValue());
        assertEquals("Bob", tab.getReturnValue().getString());

        AvatarRenderState nameplate = new AvatarRenderState();
        nameplate.nameTag = Component.literal("Carl");
        // Carl, added as a friend, gets allyNameColor on his nameplate.
        handler(PlayerEntityRendererMixin.class, "pvpcore$colorRelationNameplate").invoke(new PlayerEntityRendererMixin() { }, carl, nameplate, 0.0F, new CallbackInfo("extractRenderState", false));
        assertEquals(config.allyNameColor, nameplate.nameTag.getStyle().getColor().getValue());

        // Only players with a relation glow: Carl as a friend does, and Dan with no relation does
        // not.
        assertTrue(glows(game, carl));
        assertFalse(glows(game, dan));
        assertEquals(config.allyGlowColor, outline(carl)[1]);

        // With glow and tab colours turned off, nothing changes. Carl no longer glows, his outline
        // equals vanilla, and the tab handler leaves the very same Component object in place.
        config.nameplateGlowEnabled = false;
        config.tabListColorsEnabled = false;
        assertFalse(glows(game, carl));
        int[] unchanged = outline(carl);
        assertEquals(unchanged[0], unchanged[1]);
        CallbackInfoReturnable<Component> plain = new CallbackInfoReturnable<>("getNameForDisplay", true,
                new PlayerTabOverlay().getNameForDisplay(bobInfo));
        Component vanilla = plain.getReturnValue();
        handler(PlayerTabOverlayMixin.class, "pvpcore$colorTabName").invoke(new PlayerTabOverlayMixin() { }, bobInfo, plain);
        assertTrue(vanilla == plain.getReturnValue());
        // Turns both switches back on for later tests.
        config.nameplateGlowEnabled = true;
        config.tabListColorsEnabled = true;
    }

    /** The outline colour vanilla would hand the outline buffer, and the one after the mixins. */
    private static int[] outline(Player entity) throws Exception {
        // Vanilla's colour gets an opaque alpha so it can be compared with the processed value.
        // The relation handler rewrites state.outlineColor first, and pvpcore$outlineAlpha then
        // processes that colour.
        EntityRenderState state = new EntityRenderState();
        new EntityRenderer<Player, EntityRenderState>().extractRenderState(entity, state, 0.0F);
        int vanilla = 0xFF000000 | state.outlineColor;
        handler(EntityRendererMixin.class, "pvpcore$relationOutlineColor").invoke(new EntityRendererMixin() { }, entity, state, 0.0F, new CallbackInfo("extractRenderState", false));
        int modified = (int) handler(OutlineBufferSourceMixin.class, "pvpcore$outlineAlpha").invoke(new OutlineBufferSourceMixin() { }, 0xFF000000 | state.outlineColor);
        return new int[] {vanilla, modified};
    }

    private static boolean glows(Minecraft game, Player entity) throws Exception {
        // Starts from vanilla's answer and then lets the glow handler override it in the callback.
        CallbackInfoReturnable<Boolean> glowing = new CallbackInfoReturnable<>("shouldEntityAppearGlowing", true, game.shouldEntityAppearGlowing(entity));
        handler(MinecraftGlowMixin.class, "pvpcore$relationGlow").invoke(new MinecraftGlowMixin() { }, entity, glowing);
        return glowing.getReturnValueZ();
    }

    private static Player player(Minecraft game, String name) {
        // Names match exactly, case included. orElseThrow fails the test if the join did not
        // create that player.
        return game.level.players().stream().filter(player -> player.getGameProfile().name().equals(name)).findFirst().orElseThrow();
    }

    private static Method handler(Class<?> mixin, String name) {
        // Handlers are found by name alone, the first match is used, and setAccessible allows
        // calling them even when they are private.
        for (Method method : mixin.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method;
            }
        }
        // The error carries the handler name, so a renamed mixin method is reported by that name.
        throw new AssertionError(name);
    }
}

/*
 * Client-only Forge mod entry point that loads config, saved relations and the ignore list on
 * init, shares one NetworkState with the socket, and registers four key bindings plus its event
 * handlers on both buses. At the end of each client tick it drives the socket, refreshes tab
 * colours, and polls the keys and the middle mouse button. Vanilla chat screens are swapped for
 * PvPCoreGuiChat, and interceptOutgoingChat decides whether typed text goes to the server or to
 * the PvPCore channel. Incoming chat, errors and roster syncs enter through static methods that do
 * nothing until init has set INSTANCE. Relation lookups combine local lists with network player
 * data to colour nameplates, tab entries and rendered outlines.
 */
package com.talrarel.pvpcore;

import com.talrarel.pvpcore.command.PvPCoreCommand;
import com.talrarel.pvpcore.config.PvPCoreConfig;
import com.talrarel.pvpcore.config.PvPCoreConfigIO;
import com.talrarel.pvpcore.data.LocalDataIO;
import com.talrarel.pvpcore.data.Relations;
import com.talrarel.pvpcore.gui.PvPCoreGuiChat;
import com.talrarel.pvpcore.gui.PvPCoreScreen;
import com.talrarel.pvpcore.network.NetworkState;
import com.talrarel.pvpcore.network.PvPCoreSocket;
import com.talrarel.pvpcore.network.RemotePlayer;
import com.talrarel.pvpcore.render.MarkerRenderer;
import com.talrarel.pvpcore.render.RelationRenderer;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.resources.I18n;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.MovingObjectPosition;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * MOD_ID and VERSION feed this annotation, so they must stay compile-time constants.
 */
@Mod(modid = PvPCore.MOD_ID, name = "PvPCore", version = PvPCore.VERSION, clientSideOnly = true, acceptedMinecraftVersions = "[1.8.9]")
public final class PvPCore {
    public static final String MOD_ID = "pvpcore";
    public static final String VERSION = "1.0.7";
    /**
     * Prepended by chat(); callers of chatRaw build their own prefix.
     */
    private static final String PREFIX = EnumChatFormatting.GRAY + "[" + EnumChatFormatting.YELLOW + "PvPCore" + EnumChatFormatting.GRAY + "] ";
    /**
     * Set in init; every static entry point checks it for null so calls arriving earlier are
     * dropped.
     */
    private static PvPCore INSTANCE;

    private PvPCoreConfig config;
    private Relations relations;
    private Set<String> ignored;
    private NetworkState state;
    private PvPCoreSocket socket;
    private KeyBinding menuKey;
    private KeyBinding channelKey;
    private KeyBinding panicKey;
    private KeyBinding markKey;
    /**
     * Previous middle-button state, used so a held button counts as a single click.
     */
    private boolean middleWasDown;

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        INSTANCE = this;
        config = PvPCoreConfigIO.loadOrCreate();
        relations = LocalDataIO.loadRelations();
        ignored = LocalDataIO.loadIgnored();
        state = new NetworkState();
        // The socket gets the same state object this class reads for mute, registration and clan
        // data.
        socket = new PvPCoreSocket(state);
        menuKey = key("key.pvpcore.menu", Keyboard.KEY_I);
        channelKey = key("key.pvpcore.channel", Keyboard.KEY_O);
        panicKey = key("key.pvpcore.panic", Keyboard.KEY_V);
        markKey = key("key.pvpcore.mark", Keyboard.KEY_X);
        // In 1.8.9 the Forge bus carries the GUI, name-format and render events, while the FML bus
        // carries tick and input events, so both registrations are needed.
        MinecraftForge.EVENT_BUS.register(this);
        FMLCommonHandler.instance().bus().register(this);
        registerClientCommand(new PvPCoreCommand());
    }

    // Looked up reflectively so the mod still loads where the method signature differs.
    private void registerClientCommand(PvPCoreCommand command) {
        try {
            // Scans public methods for a one-argument registerCommand that accepts the command
            // type and invokes the first match.
            for (Method method : ClientCommandHandler.instance.getClass().getMethods()) {
                if ("registerCommand".equals(method.getName()) && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0].isAssignableFrom(command.getClass())) {
                    method.invoke(ClientCommandHandler.instance, command);
                    return;
                }
            }
            // Reached only when no matching method exists.
            System.err.println("[PvPCore] Client command registration is unavailable on this Forge runtime.");
        } catch (Exception error) {
            System.err.println("[PvPCore] Could not register /pvpcore: "
                    + error.getClass().getSimpleName() + ": " + error.getMessage());
        }
    }

    private KeyBinding key(String translation, int code) {
        KeyBinding binding = new KeyBinding(translation, code, "key.category.pvpcore");
        ClientRegistry.registerKeyBinding(binding);
        return binding;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both START and END phases; work runs once per tick, on END.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        // The socket is ticked first, so tab colours below are computed from freshly updated
        // network state.
        socket.tick(config);
        RelationRenderer.updateTabColors(mc, this);
        if (menuKey.func_151468_f() && mc.field_71462_r == null) mc.func_147108_a(new PvPCoreScreen());
        if (channelKey.func_151468_f()) cycleChannel();
        // Panic sends a waypoint with no target; the mark key below ray-traces one.
        if (panicKey.func_151468_f()) sendWaypoint(false);
        if (markKey.func_151468_f()) sendWaypoint(true);
        handleMiddleClick(mc);
    }

    @SubscribeEvent
    public void onGuiOpen(GuiOpenEvent event) {
        // Skipping PvPCoreGuiChat keeps the replacement from being replaced again every time it
        // opens.
        if (event.gui instanceof GuiChat && !(event.gui instanceof PvPCoreGuiChat)) {
            String initial = "";
            try {
                // Reads the chat's pre-filled text under both its development and runtime field
                // names; failure leaves it empty.
                initial = ReflectionHelper.getPrivateValue(GuiChat.class, (GuiChat) event.gui, "defaultInputFieldText", "field_146409_v");
            } catch (Exception ignored) {
            }
            event.gui = new PvPCoreGuiChat(initial == null ? "" : initial);
        }
    }

    /**
     * Returns true when the message was consumed (sent, or rejected with an error shown) and false
     * when it should go to the server as normal chat. Commands, blank text, disabled chat and the
     * GLOBAL channel all pass through. Example: channel "clan" with a blank clanToken shows the
     * token error and returns true, so the text never reaches the server.
     */
    public boolean interceptOutgoingChat(String message) {
        if (message == null || message.trim().isEmpty() || message.startsWith("/")) return false;
        if (config.chatDisabled || "GLOBAL".equalsIgnoreCase(config.chatChannel)) return false;
        if (state.isMuted()) {
            mutedError();
            return true;
        }
        if ("CLAN".equalsIgnoreCase(config.chatChannel) && blank(config.clanToken)) {
            clanTokenError();
            return true;
        }
        if (!state.isRegistered()) {
            chat(EnumChatFormatting.RED + tr("message.pvpcore.not_connected"));
            return true;
        }
        // Auth is refreshed from the current config before every send.
        socket.refreshAuth(config);
        // Local echo happens only on a successful send, since receiveChat drops messages carrying
        // the player's own name.
        if (socket.sendChat(config.chatChannel, message, config)) showLocalChat(message);
        return true;
    }

    @SubscribeEvent
    public void onNameFormat(PlayerEvent.NameFormat event) {
        if (!config.enabled || !config.nameplateColorsEnabled) return;
        // The local player's own nameplate is left uncoloured.
        if (event.entityPlayer == null || event.entityPlayer == Minecraft.func_71410_x().field_71439_g) return;
        String relation = relation(event.username);
        // RESET stops the relation colour from bleeding into text after the name.
        event.displayname = colorCode(relation) + event.displayname + EnumChatFormatting.RESET;
    }

    @SubscribeEvent
    public void onHud(RenderGameOverlayEvent.Post event) {
        // Post fires once per overlay element; filtering to ALL draws markers once per frame.
        if (event.type == RenderGameOverlayEvent.ElementType.ALL) {
            MarkerRenderer.render(Minecraft.func_71410_x(), this);
        }
    }

    @SubscribeEvent
    public void onWorld(RenderWorldLastEvent event) {
        RelationRenderer.renderOutlines(Minecraft.func_71410_x(), this, event.partialTicks);
    }

    @SubscribeEvent
    public void onKey(InputEvent.KeyInputEvent event) {
    }

    /**
     * Saves before refreshing, so the socket authenticates with the values just persisted.
     */
    public void saveAndReauth() {
        PvPCoreConfigIO.save(config);
        socket.refreshAuth(config);
    }

    public void reconnect() {
        socket.forceReconnect(config);
    }

    /**
     * Cycles GLOBAL to PUBLIC to CLAN to GLOBAL. A null channel is treated as PUBLIC and becomes
     * CLAN; any unrecognised value, such as "foo", becomes GLOBAL.
     */
    public void cycleChannel() {
        String current = config.chatChannel == null ? "PUBLIC" : config.chatChannel.toUpperCase(Locale.ROOT);
        config.chatChannel = "GLOBAL".equals(current) ? "PUBLIC" : "PUBLIC".equals(current) ? "CLAN" : "GLOBAL";
        // Choosing a channel re-enables PvPCore chat.
        config.chatDisabled = false;
        saveAndReauth();
        EnumChatFormatting color = "CLAN".equals(config.chatChannel) ? EnumChatFormatting.RED
                : "PUBLIC".equals(config.chatChannel) ? EnumChatFormatting.YELLOW : EnumChatFormatting.WHITE;
        chat(EnumChatFormatting.GRAY + "Chat channel: " + color + EnumChatFormatting.BOLD + config.chatChannel);
        // The switch to CLAN still happens without a token; the player is only warned.
        if ("CLAN".equals(config.chatChannel) && blank(config.clanToken)) clanTokenError();
    }

    /**
     * mark is false for a panic call and true for a targeted mark. Token, mute and connection
     * checks run in that order and stop at the first failure.
     */
    public void sendWaypoint(boolean mark) {
        Minecraft mc = Minecraft.func_71410_x();
        if (blank(config.clanToken)) {
            chat(EnumChatFormatting.RED + tr("message.pvpcore.panic_token"));
            return;
        }
        if (state.isMuted()) {
            mutedError();
            return;
        }
        if (!state.isRegistered()) {
            chat(EnumChatFormatting.RED + tr("message.pvpcore.not_connected"));
            return;
        }
        // Only marks ray-trace, up to 512 blocks; panic sends a null hit.
        MovingObjectPosition hit = mark && mc.field_71439_g != null ? mc.field_71439_g.func_174822_a(512.0D, 1.0F) : null;
        socket.refreshAuth(config);
        if (!socket.sendWaypoint(mark, hit, config)) {
            chat(EnumChatFormatting.RED + tr("message.pvpcore.not_connected"));
        } else if (!mark) {
            // A client language starting with "es_", such as "es_es", echoes AYUDA, anything else
            // HELP; both strings match formatMessage's special case.
            String word = mc.field_71474_y.field_74363_ab != null && mc.field_71474_y.field_74363_ab.toLowerCase(Locale.ROOT).startsWith("es_")
                    ? "AYUDA" : "HELP";
            showLocalChat("(!) " + word + " (!)");
        }
    }

    /**
     * Edge-triggered: an action fires only on the tick the button goes from up to down.
     */
    private void handleMiddleClick(Minecraft mc) {
        boolean down = Mouse.isButtonDown(2);
        if (!down) {
            middleWasDown = false;
            return;
        }
        // No click fires while a screen is open or while the button is still held from an earlier
        // press.
        if (middleWasDown || mc.field_71462_r != null) return;
        // Set before the target checks, so one press toggles at most once even if the crosshair
        // moves onto a player while the button stays held.
        middleWasDown = true;
        if (mc.field_71476_x == null || mc.field_71476_x.field_72308_g == null || !(mc.field_71476_x.field_72308_g instanceof EntityPlayer)) return;
        EntityPlayer player = (EntityPlayer) mc.field_71476_x.field_72308_g;
        if (player == mc.field_71439_g) return;
        // Holding shift toggles the enemy list instead of the friend list.
        boolean enemy = Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);
        toggleRelation(player.func_146103_bH().getName(), enemy);
    }

    public void toggleRelation(String name, boolean enemy) {
        // Toggles membership in one list: remove if present, otherwise add.
        boolean removed = relations.remove(enemy ? relations.enemies : relations.friends, name);
        if (!removed) {
            if (enemy) relations.addEnemy(name);
            else relations.addFriend(name);
        }
        // Relations are written to disk after every toggle.
        LocalDataIO.saveRelations(relations);
        chat((enemy ? EnumChatFormatting.RED : EnumChatFormatting.GREEN) + name + (removed ? " removed." : " added."));
    }

    /**
     * Static because it is called from the network side. Messages from ignored senders, from the
     * local player (already echoed locally) and blank messages are dropped.
     */
    public static void receiveChat(String channel, String clan, String sender, String message) {
        if (INSTANCE == null || blank(message)) return;
        // Sender names are normalised before the ignore-list lookup.
        if (!blank(sender) && INSTANCE.ignored.contains(Relations.normalize(sender))) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null && sender != null && sender.equalsIgnoreCase(mc.field_71439_g.func_146103_bH().getName())) return;
        // This reserved sender name carries moderation payloads instead of chat.
        if ("__pvpcore_moderation__".equals(sender)) {
            INSTANCE.moderation(message);
            return;
        }
        String clanPart = blank(clan) ? "" : EnumChatFormatting.GRAY + "[" + EnumChatFormatting.YELLOW + clan + EnumChatFormatting.GRAY + "] ";
        // A blank sender is shown as "Server".
        INSTANCE.chatRaw(PREFIX + clanPart + EnumChatFormatting.YELLOW + (blank(sender) ? "Server" : sender)
                + EnumChatFormatting.WHITE + ": " + formatMessage(message));
    }

    public static void receiveError(String reason) {
        if (INSTANCE == null || blank(reason)) return;
        // The two token-related reasons show the localised token message; any other reason is
        // shown as-is in red.
        if ("clan_chat_requires_token".equals(reason) || "invalid_clan_token".equals(reason)) INSTANCE.clanTokenError();
        else INSTANCE.chat(EnumChatFormatting.RED + reason);
    }

    // Moderation payloads are fields separated by the ASCII unit separator.
    private void moderation(String message) {
        // The -1 limit keeps trailing empty fields, so a mute payload ending in a separator still
        // yields four parts with an empty reason. A non-null message always splits into at least
        // one part, so the length check only catches null.
        String[] parts = message == null ? new String[0] : message.split("\u001f", -1);
        if (parts.length == 0) return;
        // Unknown payload kinds are ignored; missing fields print as empty through part().
        if ("mute".equals(parts[0])) {
            chatRaw(PREFIX + EnumChatFormatting.RED + part(parts, 1) + " fue muteado por " + EnumChatFormatting.DARK_RED + part(parts, 2)
                    + ". " + EnumChatFormatting.RED + "Razon: " + EnumChatFormatting.DARK_RED + part(parts, 3));
        } else if ("unmute".equals(parts[0])) {
            chatRaw(PREFIX + EnumChatFormatting.DARK_GREEN + part(parts, 1) + EnumChatFormatting.GREEN + " fue desmuteado.");
        } else if ("muted".equals(parts[0])) {
            chatRaw(PREFIX + EnumChatFormatting.RED + "Estas muteado " + EnumChatFormatting.DARK_RED + "Razon: "
                    + EnumChatFormatting.GRAY + part(parts, 1));
        } else if ("broadcast".equals(parts[0])) {
            chatRaw(PREFIX + EnumChatFormatting.RED + EnumChatFormatting.BOLD + part(parts, 1));
        }
    }

    private void showLocalChat(String message) {
        // Shows the clan id when no clan name is known; with neither, the bracketed clan tag is
        // omitted.
        String clan = state.getClanName().isEmpty() ? state.getClanId() : state.getClanName();
        String clanPart = clan.isEmpty() ? "" : EnumChatFormatting.GRAY + "[" + EnumChatFormatting.YELLOW + clan + EnumChatFormatting.GRAY + "] ";
        String name = Minecraft.func_71410_x().field_71439_g.func_146103_bH().getName();
        chatRaw(PREFIX + clanPart + EnumChatFormatting.YELLOW + name + EnumChatFormatting.WHITE + ": " + formatMessage(message));
    }

    /**
     * Only the exact help strings, ignoring case, get special styling, and the word comes from the
     * text itself, so "(!) ayuda (!)" renders as AYUDA. Everything else is plain white.
     */
    private static String formatMessage(String message) {
        if (!"(!) HELP (!)".equalsIgnoreCase(message) && !"(!) AYUDA (!)".equalsIgnoreCase(message)) {
            return EnumChatFormatting.WHITE + message;
        }
        String word = message.toUpperCase(Locale.ROOT).contains("AYUDA") ? "AYUDA" : "HELP";
        return EnumChatFormatting.GRAY + "(" + EnumChatFormatting.YELLOW + EnumChatFormatting.BOLD + "!" + EnumChatFormatting.GRAY + ") "
                + EnumChatFormatting.DARK_RED + EnumChatFormatting.BOLD + word + EnumChatFormatting.GRAY + " ("
                + EnumChatFormatting.YELLOW + EnumChatFormatting.BOLD + "!" + EnumChatFormatting.GRAY + ")";
    }

    private void clanTokenError() {
        chat(EnumChatFormatting.RED + tr("message.pvpcore.clan_token"));
    }

    private void mutedError() {
        chat(EnumChatFormatting.RED + tr("message.pvpcore.muted") + " " + state.getMuteReason());
    }

    public void chat(String value) {
        chatRaw(PREFIX + value);
    }

    /**
     * Messages are silently dropped when no player exists, for example before a world is joined.
     */
    public void chatRaw(String value) {
        if (Minecraft.func_71410_x().field_71439_g != null) {
            Minecraft.func_71410_x().field_71439_g.func_145747_a(new ChatComponentText(value));
        }
    }

    /**
     * Players unknown to the network are passed with empty clan data and "unknown"; Relations
     * combines this with the local lists to pick the final relation.
     */
    public String relation(String username) {
        RemotePlayer remote = state.playerByName(username);
        return relations.relationFor(username, remote == null ? "" : remote.clanId, remote == null ? "" : remote.clanName,
                remote == null ? "unknown" : remote.relation);
    }

    /**
     * Anything other than "ally" or "enemy" uses the unknown colour from config.
     */
    public int relationColor(String username) {
        String relation = relation(username);
        return "ally".equals(relation) ? config.allyNameColor : "enemy".equals(relation) ? config.enemyNameColor : config.unknownNameColor;
    }

    public EnumChatFormatting colorCode(String relation) {
        return "ally".equals(relation) ? EnumChatFormatting.GREEN : "enemy".equals(relation) ? EnumChatFormatting.RED : EnumChatFormatting.WHITE;
    }

    /**
     * Returns null before init.
     */
    public static PvPCoreConfig config() {
        return INSTANCE == null ? null : INSTANCE.config;
    }

    public static PvPCore instance() {
        return INSTANCE;
    }

    public static void syncPortalAlliesFromNetwork() {
        if (INSTANCE != null) INSTANCE.syncPortalAllies();
    }

    public NetworkState state() {
        return state;
    }

    public Relations relations() {
        return relations;
    }

    public Set<String> ignored() {
        return ignored;
    }

    public PvPCoreSocket socket() {
        return socket;
    }

    public static String tr(String key) {
        return I18n.func_135052_a(key);
    }

    /**
     * Keys the lookup by clan id, falling back to the clan name. With a clan key but no roster
     * yet, the sync waits. With no clan, an empty roster is passed, and relations are saved only
     * when Relations reports a change.
     */
    private void syncPortalAllies() {
        if (relations == null || state == null) return;
        String clanId = state.getClanId();
        String clanName = state.getClanName();
        String lookup = clanId == null || clanId.trim().isEmpty() ? clanName : clanId;
        if (lookup != null && !lookup.trim().isEmpty() && !state.hasRoster(lookup)) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Falls back to an empty name when no session is available.
        String localUsername = mc == null || mc.func_110432_I() == null ? "" : mc.func_110432_I().func_111285_a();
        List<String> roster = lookup == null || lookup.trim().isEmpty() ? Collections.<String>emptyList() : state.roster(lookup);
        if (relations.syncPortalAllies(clanId, clanName, roster, localUsername)) LocalDataIO.saveRelations(relations);
    }

    /**
     * Indexes past the end yield "" instead of throwing.
     */
    private static String part(String[] parts, int index) {
        return index < parts.length ? parts[index] : "";
    }

    /**
     * Treats null and whitespace-only strings alike.
     */
    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }
}

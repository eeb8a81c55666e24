/*
 * Runs the client side of a PvP chat and relations mod. It loads the saved config, relations and
 * ignore list, then builds one shared network state that the network client writes and this class
 * reads. It registers HUD layers, key bindings, the /pvpcore command tree, an outgoing-chat hook,
 * world join and leave listeners and a per-tick handler. Static entry points reach the single
 * instance through INSTANCE and do nothing, or return null, until onInitializeClient has run.
 * Outgoing PvPCore chat passes mute, channel and token checks, goes to networkClient.sendChat, and
 * is then echoed locally. Incoming network chat is filtered before it reaches the chat window.
 */
package com.talrarel.pvpcore;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.talrarel.pvpcore.config.PvPCoreConfig;
import com.talrarel.pvpcore.config.PvPCoreConfigIO;
import com.talrarel.pvpcore.hud.PanicWaypointRenderer;
import com.talrarel.pvpcore.hud.TeamHealthOverlayRenderer;
import com.talrarel.pvpcore.ignore.PvPCoreIgnored;
import com.talrarel.pvpcore.ignore.PvPCoreIgnoredIO;
import com.talrarel.pvpcore.input.Keybinds;
import com.talrarel.pvpcore.network.PvPCoreConnectionState;
import com.talrarel.pvpcore.network.PvPCoreHealthPublisher;
import com.talrarel.pvpcore.network.PvPCoreNetworkClient;
import com.talrarel.pvpcore.network.PvPCoreNetworkState;
import com.talrarel.pvpcore.network.PvPCoreRemotePlayerState;
import com.talrarel.pvpcore.relations.PvPCoreRelations;
import com.talrarel.pvpcore.relations.PvPCoreRelationsIO;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.lwjgl.glfw.GLFW;

/**
 * Holds the per-client state behind the static entry points; most handlers lazily reload config or
 * relations when a field is still null instead of failing.
 */
public final class PvPCoreClient implements ClientModInitializer {

    /**
     * Namespace used to build the identifiers of both HUD elements registered in
     * onInitializeClient.
     */
    public static final String MOD_ID = "pvpcore";

    /**
     * Shared mutable config read by every handler; several paths reload it through loadOrCreate
     * and normalizeChatConfig when it is null before using it.
     */
    public static PvPCoreConfig CONFIG;

    /**
     * Set first in onInitializeClient so that static callers such as onConfigSaved or
     * cycleChatChannel can reach the live fields; until then they return early.
     */
    private static PvPCoreClient INSTANCE;
    private PvPCoreNetworkState networkState;
    private PvPCoreNetworkClient networkClient;
    private PvPCoreHealthPublisher healthPublisher;
    private PvPCoreRelations relations;
    private PvPCoreIgnored ignored;
    /**
     * Snapshot of the connection state, copied from networkState on join, on disconnect and on
     * every client tick by recordNetworkStatus.
     */
    private PvPCoreConnectionState lastNetworkState = PvPCoreConnectionState.DISCONNECTED;
    /**
     * Last error text copied from networkState at the same points as lastNetworkState.
     */
    private String lastNetworkError = "";
    /**
     * Channel as of the last save; handleConfigSaved uses it to warn only when the user switches
     * into a clan channel, not on every save.
     */
    private String lastSavedChatChannel = "";
    /**
     * Trimmed clan token at the last save; a difference from the current value makes
     * handleConfigSaved refresh the whole viewer session.
     */
    private String lastSavedClanToken = "";
    /**
     * Trimmed admin token at the last save, compared the same way as lastSavedClanToken.
     */
    private String lastSavedAdminToken = "";
    /**
     * Trimmed backend URL at the last save; a change also triggers a full session refresh.
     */
    private String lastSavedBackendUrl = "";
    /**
     * Remembers whether the middle button was already held on the previous tick, so one press
     * toggles a relation once rather than on every tick it stays down.
     */
    private boolean middleClickWasDown;

    @Override
    public void onInitializeClient() {
        // Assigned before anything else so that callbacks fired during setup can already find the
        // instance.
        INSTANCE = this;

        // Loads the config before it is normalized and before the baselines are taken, so the
        // stored baselines match the normalized values.
        CONFIG = PvPCoreConfigIO.loadOrCreate();
        normalizeChatConfig(CONFIG);
        // Unlike the token and URL baselines below, the channel is not trimmed; handleConfigSaved
        // reads it the same untrimmed way.
        lastSavedChatChannel = CONFIG.chatChannel == null ? "" : CONFIG.chatChannel;
        lastSavedClanToken = stableValue(CONFIG.clanToken);
        lastSavedAdminToken = stableValue(CONFIG.adminToken);
        lastSavedBackendUrl = stableValue(CONFIG.networkServerUrl);
        // Relations and ignore lists load from their own files, separate from the config.
        relations = PvPCoreRelationsIO.loadOrCreate();
        ignored = PvPCoreIgnoredIO.loadOrCreate();

        // The same networkState object is passed to the network client and returned by
        // getNetworkState, so HUD renderers and this class see what the client writes.
        networkState = new PvPCoreNetworkState();
        networkClient = new PvPCoreNetworkClient(networkState);
        healthPublisher = new PvPCoreHealthPublisher();

        // Both overlays are appended at the end of the HUD element order under this mod's
        // namespace.
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath(MOD_ID, "team_health_overlay"),
                TeamHealthOverlayRenderer::render
        );
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath(MOD_ID, "panic_waypoint"),
                PanicWaypointRenderer::render
        );

        // Commands and the chat hook are registered before the persistent connection starts.
        Keybinds.register();
        registerCommands();
        registerChatInterceptor();
        // Starts the backend connection at launch, independent of joining a world.
        networkClient.startPersistent(CONFIG);

        // On world join the config is reloaded if needed, publisher state is cleared so nothing
        // carries over from an earlier world, and the network client is told about the new world.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (CONFIG == null) {
                CONFIG = PvPCoreConfigIO.loadOrCreate();
                normalizeChatConfig(CONFIG);
            }
            // Reset before onWorldJoin so that the first tick in the new world starts from a clean
            // publisher.
            healthPublisher.reset();
            networkClient.onWorldJoin(client, CONFIG);
            // Captures status immediately so the snapshot reflects the join without waiting for
            // the next tick.
            lastNetworkState = networkState.getConnectionState();
            lastNetworkError = networkState.getLastError();
        });

        // Mirrors the join handler: it clears publisher state and lets the network client react to
        // leaving the world.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            healthPublisher.reset();
            networkClient.onWorldDisconnect();
            lastNetworkState = networkState.getConnectionState();
            lastNetworkError = networkState.getLastError();
        });

        // The tick handler drives networkClient.tick, health publishing and middle-click
        // relations.
        ClientTickEvents.END_CLIENT_TICK.register(this::onEndClientTick);
    }

    /**
     * Returns null before initialization, so callers must handle a null result.
     */
    public static PvPCoreNetworkState getNetworkState() {
        return INSTANCE == null ? null : INSTANCE.networkState;
    }

    /**
     * Same null-before-init contract as getNetworkState.
     */
    public static PvPCoreRelations getRelations() {
        return INSTANCE == null ? null : INSTANCE.relations;
    }

    /**
     * Entry point for code that learns a clan roster; syncPortalAllies itself moves the work onto
     * the client thread.
     */
    public static void syncPortalAlliesFromNetwork() {
        if (INSTANCE != null) {
            INSTANCE.syncPortalAllies();
        }
    }

    /**
     * Must be called after the config is saved so that token, URL and channel changes are detected
     * against the stored baselines.
     */
    public static void onConfigSaved() {
        if (INSTANCE != null) {
            INSTANCE.handleConfigSaved();
        }
    }

    /**
     * Forces a reconnect with the current config; it is a no-op before init or while CONFIG is
     * null.
     */
    public static void requestNetworkReconnect() {
        if (INSTANCE != null && CONFIG != null) {
            INSTANCE.networkClient.forceReconnect(CONFIG);
        }
    }

    /**
     * Rotates GLOBAL to PUBLIC to CLAN, then to CLAN-TTS only if TTS chat is enabled, otherwise
     * back to GLOBAL. ALL and any unknown value fall back to GLOBAL. It saves, reconnects and
     * refreshes clan auth right away.
     */
    public static void cycleChatChannel() {
        if (INSTANCE == null) {
            return;
        }
        if (CONFIG == null) {
            CONFIG = PvPCoreConfigIO.loadOrCreate();
            normalizeChatConfig(CONFIG);
        }

        // A null channel is treated as PUBLIC, so the next channel is CLAN. Example with TTS off:
        // CLAN gives GLOBAL; with TTS on, CLAN gives CLAN-TTS.
        String current = CONFIG.chatChannel == null ? "PUBLIC" : CONFIG.chatChannel.toUpperCase(Locale.ROOT);
        String next = switch (current) {
            case "GLOBAL" -> "PUBLIC";
            case "PUBLIC" -> "CLAN";
            case "CLAN" -> CONFIG.ttsChatEnabled ? "CLAN-TTS" : "GLOBAL";
            case "CLAN-TTS" -> "GLOBAL";
            default -> "GLOBAL";
        };

        CONFIG.chatChannel = next;
        // Choosing a channel also re-enables PvPCore chat if it had been disabled.
        CONFIG.chatDisabled = false;
        PvPCoreConfigIO.save(CONFIG);
        INSTANCE.networkClient.ensureConnected(CONFIG);
        INSTANCE.networkClient.refreshClanAuth(CONFIG);
        // Updating the baseline here stops a later handleConfigSaved from warning again about the
        // same switch.
        INSTANCE.lastSavedChatChannel = next;

        INSTANCE.chat(chatChannelChangedText(next));
        // The missing-token warning follows the channel notice, so the user sees both lines.
        if (isClanChannel(next) && isBlank(CONFIG.clanToken)) {
            INSTANCE.warnMissingClanToken();
        }
    }

    /**
     * Sends the localized panic text as a waypoint to the clan. A clan token is required and the
     * player must not be muted. On success the text is echoed locally as CLAN chat, and
     * formatChatMessage renders it styled.
     */
    public static void sendPanicMessage() {
        if (INSTANCE == null) {
            return;
        }
        if (CONFIG == null) {
            CONFIG = PvPCoreConfigIO.loadOrCreate();
            normalizeChatConfig(CONFIG);
        }
        if (isBlank(CONFIG.clanToken)) {
            INSTANCE.warnMissingPanicClanToken();
            return;
        }
        if (INSTANCE.isChatMuted()) {
            INSTANCE.warnMuted();
            return;
        }

        INSTANCE.networkClient.ensureConnected(CONFIG);
        INSTANCE.networkClient.refreshClanAuth(CONFIG);
        // panicText returns the Spanish text for es_ language codes and the English text
        // otherwise; formatChatMessage recognizes both forms.
        String message = panicText();
        // A false result is reported as a connection failure; no local echo is shown in that case.
        boolean sentWaypoint = INSTANCE.networkClient.sendPanicWaypoint(Minecraft.getInstance(), message, CONFIG);
        if (!sentWaypoint) {
            INSTANCE.chat(prefix().append(Component.literal(" Panic message could not be sent. Chat is not connected.")
                    .withStyle(ChatFormatting.RED)));
        } else {
            // The echo uses a fixed CLAN channel rather than the configured one, since panic
            // always goes to the clan.
            INSTANCE.showLocalSentChat("CLAN", message);
        }
    }

    /**
     * Uses the same token and mute gates as sendPanicMessage, then marks the point the player is
     * looking at. Unlike panic, success shows no local echo.
     */
    public static void sendMapMark() {
        if (INSTANCE == null) {
            return;
        }
        if (CONFIG == null) {
            CONFIG = PvPCoreConfigIO.loadOrCreate();
            normalizeChatConfig(CONFIG);
        }
        if (isBlank(CONFIG.clanToken)) {
            INSTANCE.warnMissingPanicClanToken();
            return;
        }
        if (INSTANCE.isChatMuted()) {
            INSTANCE.warnMuted();
            return;
        }

        Minecraft client = Minecraft.getInstance();
        // Needs a player and a loaded level because the mark comes from a ray pick from the
        // player.
        if (client == null || client.player == null || client.level == null) {
            return;
        }

        INSTANCE.networkClient.ensureConnected(CONFIG);
        INSTANCE.networkClient.refreshClanAuth(CONFIG);
        // Picks up to 512 blocks along the view with partial tick 0, ignoring fluids; the hit can
        // still be a miss, and sendMapMarkWaypoint receives it as it is.
        HitResult hitResult = client.player.pick(512.0D, 0.0F, false);
        boolean sentWaypoint = INSTANCE.networkClient.sendMapMarkWaypoint(client, hitResult, hereText(), CONFIG);
        if (!sentWaypoint) {
            INSTANCE.chat(prefix().append(Component.literal(" Map mark could not be sent. Chat is not connected.")
                    .withStyle(ChatFormatting.RED)));
        }
    }

    /**
     * Path for chat arriving from the network; localEcho false turns on the own-name and ignore
     * filters.
     */
    public static void showNetworkChat(String channel, String clan, String sender, String message) {
        showNetworkChat(channel, clan, sender, message, false);
    }

    /**
     * Filters run in order: blank messages are dropped; then the player's own name is dropped
     * unless localEcho is set, so server echoes of sent lines do not repeat. Next comes the
     * moderation sender, and last the ignore list. The channel argument does not affect the
     * output.
     */
    private static void showNetworkChat(String channel, String clan, String sender, String message, boolean localEcho) {
        if (INSTANCE == null || message == null || message.isBlank()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        // The name match is case-insensitive, so a server echo with different casing is still
        // suppressed.
        if (!localEcho && client != null && client.player != null
                && sender != null
                && sender.equalsIgnoreCase(client.player.getGameProfile().name())) {
            return;
        }
        // The moderation check comes before the ignore check, so moderation notices are shown even
        // if that sender name is on the ignore list.
        if ("__pvpcore_moderation__".equals(sender)) {
            INSTANCE.chat(formatModerationMessage(message));
            return;
        }
        if (!localEcho && sender != null && INSTANCE.ignored != null && INSTANCE.ignored.contains(sender)) {
            return;
        }

        // Builds the same [PvPCore] tag as prefix(), inline.
        MutableComponent line = Component.literal("[")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal("PvPCore").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("]").withStyle(ChatFormatting.GRAY));
        // The clan tag is added only when the clan is non-blank, so clanless senders show no empty
        // brackets.
        if (clan != null && !clan.isBlank()) {
            line.append(Component.literal(" [").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(clan).withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal("]").withStyle(ChatFormatting.GRAY));
        }

        // A null or blank sender is shown as Server.
        line.append(Component.literal(" "))
                .append(Component.literal(sender == null || sender.isBlank() ? "Server" : sender)
                        .withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(": ").withStyle(ChatFormatting.WHITE))
                .append(formatChatMessage(message));
        INSTANCE.chat(line);
    }

    /**
     * Splits the payload on the U+001F unit separator into a type followed by fields. For example,
     * mute␟Alex␟1h␟spam gives username Alex, duration 1h and reason spam, with each field shown
     * verbatim. Missing fields become empty strings. mute, unmute, muted and broadcast have their
     * own Spanish or English layouts.
     */
    private static MutableComponent formatModerationMessage(String message) {
        // The -1 limit keeps trailing empty fields, so a record with an empty final field still
        // has that many elements.
        String[] parts = (message == null ? "" : message).split("\u001F", -1);
        String type = parts.length > 0 ? parts[0] : "";
        MutableComponent line = prefix().append(Component.literal(" "));
        if ("mute".equals(type)) {
            String username = parts.length > 1 ? parts[1] : "";
            String duration = parts.length > 2 ? parts[2] : "";
            String reason = parts.length > 3 ? parts[3] : "";
            return line
                    .append(Component.literal(username).withStyle(ChatFormatting.RED))
                    .append(Component.literal(" fue muteado por ").withStyle(ChatFormatting.RED))
                    .append(Component.literal(duration + ". ").withStyle(ChatFormatting.DARK_RED))
                    .append(Component.literal("Razón: ").withStyle(ChatFormatting.RED))
                    .append(Component.literal(reason).withStyle(ChatFormatting.DARK_RED));
        }
        if ("unmute".equals(type)) {
            String username = parts.length > 1 ? parts[1] : "";
            return line
                    .append(Component.literal(username).withStyle(ChatFormatting.DARK_GREEN))
                    .append(Component.literal(" fue desmuteado.").withStyle(ChatFormatting.GREEN));
        }
        if ("muted".equals(type)) {
            String reason = parts.length > 1 ? parts[1] : "";
            return line
                    .append(Component.literal("Estás muteado ").withStyle(ChatFormatting.RED))
                    .append(Component.literal("Razón: ").withStyle(ChatFormatting.DARK_RED))
                    .append(Component.literal(reason).withStyle(ChatFormatting.GRAY));
        }
        if ("broadcast".equals(type)) {
            String broadcast = parts.length > 1 ? parts[1] : "";
            return line
                    .append(Component.literal("BROADCAST ").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD))
                    .append(Component.literal(broadcast).withStyle(ChatFormatting.WHITE));
        }
        // Any other type shows the whole raw payload, separators included, in red.
        return line.append(Component.literal(message == null ? "" : message).withStyle(ChatFormatting.RED));
    }

    /**
     * Trims only to compare with the panic phrases, ignoring case; other messages are shown
     * untrimmed in white.
     */
    private static MutableComponent formatChatMessage(String message) {
        String value = message == null ? "" : message.trim();
        if ("(!) AYUDA (!)".equalsIgnoreCase(value)) {
            return panicMessageText("AYUDA");
        }
        if ("(!) HELP (!)".equalsIgnoreCase(value)) {
            return panicMessageText("HELP");
        }
        return Component.literal(message == null ? "" : message).withStyle(ChatFormatting.WHITE);
    }

    /**
     * Renders "(!) WORD (!)" with yellow bold marks and the word in dark red bold.
     */
    private static MutableComponent panicMessageText(String word) {
        return Component.literal("(").withStyle(ChatFormatting.GRAY)
                .append(Component.literal("!").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD))
                .append(Component.literal(") ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(word).withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD))
                .append(Component.literal(" (").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("!").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD))
                .append(Component.literal(")").withStyle(ChatFormatting.GRAY));
    }

    /**
     * Maps backend reason codes to chat output. invalid_admin_token gets guidance text.
     * unknown_message_type is dropped silently. clan_chat_requires_token always gives the
     * clan-token warning, but invalid_clan_token does so only while a clan channel is active;
     * otherwise it is shown raw. Every other reason is printed raw in red.
     */
    public static void showNetworkError(String reason) {
        if (INSTANCE == null || reason == null || reason.isBlank()) {
            return;
        }
        if ("invalid_admin_token".equals(reason)) {
            INSTANCE.chat(prefix().append(Component.literal(" ALL chat needs a valid admin token. Add one in PvPCore Chat settings, then use /pvpcore channel all.")
                    .withStyle(ChatFormatting.RED)));
            return;
        }
        if ("unknown_message_type".equals(reason)) {
            return;
        }
        if ("clan_chat_requires_token".equals(reason) || ("invalid_clan_token".equals(reason) && CONFIG != null && isClanChannel(CONFIG.chatChannel))) {
            INSTANCE.warnMissingClanToken();
            return;
        }
        INSTANCE.chat(prefix().append(Component.literal(" " + reason)
                .withStyle(ChatFormatting.RED)));
    }

    /**
     * Registers the client-only /pvpcore tree. Executors return 1 on success and 0 on refusal.
     * ally and friend are aliases that both edit the friends list. tempmute requires at least 1
     * minute, while mute passes null minutes with the permanent flag set. Greedy arguments take
     * the rest of the line.
     */
    private void registerCommands() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommands.literal("pvpcore")
                        .then(ClientCommands.literal("reconnect")
                                .executes(context -> {
                                    // Goes through the static helper, which skips the reconnect
                                    // while CONFIG is null.
                                    requestNetworkReconnect();
                                    return 1;
                                }))
                        .then(ClientCommands.literal("channel")
                                .then(ClientCommands.argument("channel", StringArgumentType.word())
                                        .executes(context -> {
                                            // Uppercased, so clan-tts and CLAN-TTS are equivalent;
                                            // the accepted set is the same one normalizeChatConfig
                                            // keeps.
                                            String channel = StringArgumentType.getString(context, "channel").toUpperCase(Locale.ROOT);
                                            if (!channel.equals("GLOBAL")
                                                    && !channel.equals("PUBLIC")
                                                    && !channel.equals("CLAN")
                                                    && !channel.equals("CLAN-TTS")
                                                    && !channel.equals("ALL")) {
                                                chat(prefix().append(Component.literal(" Channel must be GLOBAL, PUBLIC, CLAN, CLAN-TTS, or ALL. ALL is admin-only.")
                                                        .withStyle(ChatFormatting.RED)));
                                                return 0;
                                            }
                                            // Mirrors normalizeChatConfig, which would turn
                                            // CLAN-TTS back into CLAN while TTS is off.
                                            if (channel.equals("CLAN-TTS") && !CONFIG.ttsChatEnabled) {
                                                chat(prefix().append(Component.literal(" Enable TTS Chat in the PvPCore menu before selecting CLAN-TTS.")
                                                        .withStyle(ChatFormatting.RED)));
                                                return 0;
                                            }
                                            // The admin token is only checked for presence here;
                                            // the backend decides whether it is valid.
                                            if (channel.equals("ALL") && isBlank(CONFIG.adminToken)) {
                                                chat(prefix().append(Component.literal(" ALL chat needs an admin token. Add one in PvPCore Chat settings first.")
                                                        .withStyle(ChatFormatting.RED)));
                                                return 0;
                                            }
                                            CONFIG.chatChannel = channel;
                                            CONFIG.chatDisabled = false;
                                            // The choice is saved before the reconnect so that
                                            // requestNetworkReconnect picks up the new channel.
                                            PvPCoreConfigIO.save(CONFIG);
                                            chat(chatChannelChangedText(channel));
                                            // A clan channel without a token is still accepted and
                                            // saved, but the user is warned.
                                            if (isClanChannel(channel) && isBlank(CONFIG.clanToken)) {
                                                warnMissingClanToken();
                                            }
                                            // Updating the baseline keeps handleConfigSaved from
                                            // repeating the warning.
                                            lastSavedChatChannel = channel;
                                            // Unlike cycleChatChannel, this forces a full
                                            // reconnect instead of ensureConnected plus
                                            // refreshClanAuth.
                                            requestNetworkReconnect();
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("chat")
                                .then(ClientCommands.argument("message", StringArgumentType.greedyString())
                                        .executes(context -> {
                                            // Applies the same gates as the outgoing-chat hook,
                                            // plus an explicit refusal for GLOBAL, because GLOBAL
                                            // means plain Minecraft chat.
                                            String message = StringArgumentType.getString(context, "message");
                                            if (CONFIG.chatDisabled) {
                                                chat(prefix().append(Component.literal(" PvPCore chat is disabled. Turn it on in Advanced settings or use normal Minecraft chat.")
                                                        .withStyle(ChatFormatting.YELLOW)));
                                                return 0;
                                            }
                                            if (isChatMuted()) {
                                                warnMuted();
                                                return 0;
                                            }
                                            // The hook lets GLOBAL messages through to the server,
                                            // but this command has nothing to send them through,
                                            // so it refuses.
                                            if (CONFIG.chatChannel.equalsIgnoreCase("GLOBAL")) {
                                                chat(prefix().append(Component.literal(" GLOBAL sends normal Minecraft chat. Use normal chat, or switch to PUBLIC/CLAN for PvPCore chat.")
                                                        .withStyle(ChatFormatting.YELLOW)));
                                                return 0;
                                            }
                                            if (isClanChannel(CONFIG.chatChannel) && isBlank(CONFIG.clanToken)) {
                                                warnMissingClanToken();
                                                return 0;
                                            }
                                            if (CONFIG.chatChannel.equalsIgnoreCase("ALL") && isBlank(CONFIG.adminToken)) {
                                                showNetworkError("invalid_admin_token");
                                                return 0;
                                            }
                                            // Connects if needed before sending; sendChat then
                                            // reports whether the message was accepted.
                                            networkClient.ensureConnected(CONFIG);
                                            if (networkClient.sendChat(CONFIG.chatChannel, message)) {
                                                // CLAN-TTS echoes as a whisper line instead of the
                                                // normal tagged chat line.
                                                if ("CLAN-TTS".equalsIgnoreCase(CONFIG.chatChannel)) {
                                                    showLocalTtsWhisper(message);
                                                } else {
                                                    showLocalSentChat(message);
                                                }
                                                return 1;
                                            }
                                            chat(prefix().append(Component.literal(" Chat is not connected.")
                                                    .withStyle(ChatFormatting.RED)));
                                            return 0;
                                        })))
                        .then(ClientCommands.literal("ignore")
                                .then(ClientCommands.argument("name", StringArgumentType.word())
                                        .executes(context -> updateIgnored(true, StringArgumentType.getString(context, "name")))))
                        .then(ClientCommands.literal("unignore")
                                .then(ClientCommands.argument("name", StringArgumentType.word())
                                        .executes(context -> updateIgnored(false, StringArgumentType.getString(context, "name")))))
                        .then(ClientCommands.literal("tempmute")
                                .then(ClientCommands.argument("name", StringArgumentType.word())
                                        .then(ClientCommands.argument("minutes", IntegerArgumentType.integer(1))
                                                .then(ClientCommands.argument("reason", StringArgumentType.greedyString())
                                                        .executes(context -> adminMute(
                                                                StringArgumentType.getString(context, "name"),
                                                                IntegerArgumentType.getInteger(context, "minutes"),
                                                                StringArgumentType.getString(context, "reason"),
                                                                false)))))
                        )
                        .then(ClientCommands.literal("mute")
                                .then(ClientCommands.argument("name", StringArgumentType.word())
                                        .then(ClientCommands.argument("reason", StringArgumentType.greedyString())
                                                .executes(context -> adminMute(
                                                        StringArgumentType.getString(context, "name"),
                                                        null,
                                                        StringArgumentType.getString(context, "reason"),
                                                        true)))))
                        .then(ClientCommands.literal("unmute")
                                .then(ClientCommands.argument("name", StringArgumentType.word())
                                        .executes(context -> adminUnmute(StringArgumentType.getString(context, "name")))))
                        .then(ClientCommands.literal("broadcast")
                                .then(ClientCommands.argument("message", StringArgumentType.greedyString())
                                        .executes(context -> adminBroadcast(StringArgumentType.getString(context, "message")))))
                        .then(ClientCommands.literal("friends")
                                .executes(context -> listRelations(true)))
                        .then(ClientCommands.literal("enemies")
                                .executes(context -> listRelations(false)))
                        .then(ClientCommands.literal("purge")
                                .executes(context -> purgeRelations()))
                        .then(ClientCommands.literal("ally")
                                .then(ClientCommands.literal("add")
                                        .then(ClientCommands.argument("name", StringArgumentType.word())
                                                .executes(context -> updateNameRelation(true, true, StringArgumentType.getString(context, "name")))))
                                .then(ClientCommands.literal("remove")
                                        .then(ClientCommands.argument("name", StringArgumentType.word())
                                                .executes(context -> updateNameRelation(true, false, StringArgumentType.getString(context, "name"))))))
                        .then(ClientCommands.literal("friend")
                                .then(ClientCommands.literal("add")
                                        .then(ClientCommands.argument("name", StringArgumentType.word())
                                                .executes(context -> updateNameRelation(true, true, StringArgumentType.getString(context, "name")))))
                                .then(ClientCommands.literal("remove")
                                        .then(ClientCommands.argument("name", StringArgumentType.word())
                                                .executes(context -> updateNameRelation(true, false, StringArgumentType.getString(context, "name"))))))
                        .then(ClientCommands.literal("enemy")
                                .then(ClientCommands.literal("add")
                                        .then(ClientCommands.argument("name", StringArgumentType.word())
                                                .executes(context -> updateNameRelation(false, true, StringArgumentType.getString(context, "name")))))
                                .then(ClientCommands.literal("remove")
                                        .then(ClientCommands.argument("name", StringArgumentType.word())
                                                .executes(context -> updateNameRelation(false, false, StringArgumentType.getString(context, "name"))))))
                        .then(ClientCommands.literal("clan")
                                .then(ClientCommands.literal("ally")
                                        .then(ClientCommands.literal("add")
                                                .then(ClientCommands.argument("clan", StringArgumentType.word())
                                                        .executes(context -> updateClanRelation(true, true, StringArgumentType.getString(context, "clan")))))
                                        .then(ClientCommands.literal("remove")
                                                .then(ClientCommands.argument("clan", StringArgumentType.word())
                                                        .executes(context -> updateClanRelation(true, false, StringArgumentType.getString(context, "clan"))))))
                                .then(ClientCommands.literal("enemy")
                                        .then(ClientCommands.literal("add")
                                                .then(ClientCommands.argument("clan", StringArgumentType.word())
                                                        .executes(context -> updateClanRelation(false, true, StringArgumentType.getString(context, "clan")))))
                                        .then(ClientCommands.literal("remove")
                                                .then(ClientCommands.argument("clan", StringArgumentType.word())
                                                        .executes(context -> updateClanRelation(false, false, StringArgumentType.getString(context, "clan")))))))
        ));
    }

    /**
     * Cancels vanilla chat sending whenever a PvPCore channel is active. Returning true lets the
     * message go to the server, and false stops it.
     */
    private void registerChatInterceptor() {
        ClientSendMessageEvents.ALLOW_CHAT.register(message -> {
            // A null config, disabled PvPCore chat or the GLOBAL channel all fall back to normal
            // Minecraft chat.
            if (CONFIG == null || CONFIG.chatDisabled || "GLOBAL".equalsIgnoreCase(CONFIG.chatChannel)) {
                return true;
            }
            // Blank input is swallowed without a warning.
            if (message == null || message.isBlank()) {
                return false;
            }
            if (isChatMuted()) {
                warnMuted();
                return false;
            }
            if (isClanChannel(CONFIG.chatChannel) && isBlank(CONFIG.clanToken)) {
                warnMissingClanToken();
                return false;
            }
            if (CONFIG.chatChannel.equalsIgnoreCase("ALL") && isBlank(CONFIG.adminToken)) {
                showNetworkError("invalid_admin_token");
                return false;
            }

            networkClient.ensureConnected(CONFIG);
            // If queueing fails the message is still cancelled, so text meant for a PvPCore
            // channel never reaches the server chat.
            if (!networkClient.sendChat(CONFIG.chatChannel, message)) {
                chat(prefix().append(Component.literal(" PvPCore chat could not queue this message. Message was not sent to Minecraft chat.")
                        .withStyle(ChatFormatting.RED)));
            } else if ("CLAN-TTS".equalsIgnoreCase(CONFIG.chatChannel)) {
                showLocalTtsWhisper(message);
            } else {
                showLocalSentChat(message);
            }
            // Every path past the first check cancels the vanilla send, whether or not the PvPCore
            // send succeeded.
            return false;
        });
    }

    /**
     * Echoes on the configured channel, or on PUBLIC when the config is null.
     */
    private void showLocalSentChat(String message) {
        showLocalSentChat(CONFIG == null ? "PUBLIC" : CONFIG.chatChannel, message);
    }

    /**
     * TTS sends are echoed as a gray italic "(TTS): text" line with no tag or sender; blank
     * messages show nothing.
     */
    private void showLocalTtsWhisper(String message) {
        if (message == null || message.isBlank()) {
            return;
        }
        chat(Component.literal("(TTS): ")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)
                .append(Component.literal(message)
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)));
    }

    /**
     * Builds the local echo with the clan name, falling back to the clan id. localEcho is true, so
     * the own-name filter does not hide it.
     */
    private void showLocalSentChat(String channel, String message) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            return;
        }
        String clan = "";
        if (networkState != null) {
            clan = networkState.getClanName();
            if (clan == null || clan.isBlank()) {
                clan = networkState.getClanId();
            }
        }
        showNetworkChat(channel, clan, client.player.getGameProfile().name(), message, true);
    }

    /**
     * Loads the ignore list if needed, applies the change and saves on every call. The changed
     * flag only picks yellow or gray, so a duplicate add still prints "ignored." in gray. A failed
     * save is reported but still returns 1.
     */
    private int updateIgnored(boolean add, String name) {
        if (ignored == null) {
            ignored = PvPCoreIgnoredIO.loadOrCreate();
        }
        boolean changed = add ? ignored.add(name) : ignored.remove(name);
        boolean saved = PvPCoreIgnoredIO.save(ignored);
        chat(prefix().append(Component.literal(" " + name + (add ? " ignored." : " unignored."))
                .withStyle(changed ? ChatFormatting.YELLOW : ChatFormatting.GRAY)));
        if (!saved) {
            chat(prefix().append(Component.literal(" The ignore list could not be saved; the change is lost on restart.")
                    .withStyle(ChatFormatting.RED)));
        }
        return 1;
    }

    /**
     * Rejects locally only when no admin token is set; the backend judges the token. minutes is
     * null for permanent mutes.
     */
    private int adminMute(String name, Integer minutes, String reason, boolean permanent) {
        if (CONFIG == null || isBlank(CONFIG.adminToken)) {
            showNetworkError("invalid_admin_token");
            return 0;
        }
        networkClient.ensureConnected(CONFIG);
        if (!networkClient.sendAdminMute(CONFIG.adminToken, name, minutes, reason, permanent)) {
            chat(prefix().append(Component.literal(" Admin mute could not be sent. Chat is not connected.")
                    .withStyle(ChatFormatting.RED)));
            return 0;
        }
        return 1;
    }

    /**
     * Same token gate and failure reporting as adminMute.
     */
    private int adminUnmute(String name) {
        if (CONFIG == null || isBlank(CONFIG.adminToken)) {
            showNetworkError("invalid_admin_token");
            return 0;
        }
        networkClient.ensureConnected(CONFIG);
        if (!networkClient.sendAdminUnmute(CONFIG.adminToken, name)) {
            chat(prefix().append(Component.literal(" Admin unmute could not be sent. Chat is not connected.")
                    .withStyle(ChatFormatting.RED)));
            return 0;
        }
        return 1;
    }

    /**
     * Same token gate and failure reporting as adminMute.
     */
    private int adminBroadcast(String message) {
        if (CONFIG == null || isBlank(CONFIG.adminToken)) {
            showNetworkError("invalid_admin_token");
            return 0;
        }
        networkClient.ensureConnected(CONFIG);
        if (!networkClient.sendAdminBroadcast(CONFIG.adminToken, message)) {
            chat(prefix().append(Component.literal(" Admin broadcast could not be sent. Chat is not connected.")
                    .withStyle(ChatFormatting.RED)));
            return 0;
        }
        return 1;
    }

    /**
     * Friends come from allFriends(), while enemies read the enemies field directly; a null or
     * empty list prints a "none saved" line.
     */
    private int listRelations(boolean friends) {
        if (relations == null) {
            relations = PvPCoreRelationsIO.loadOrCreate();
        }
        List<String> names = friends ? relations.allFriends() : relations.enemies;
        if (names == null || names.isEmpty()) {
            chat(prefix().append(Component.literal(friends ? " No friends saved." : " No enemies saved.")
                    .withStyle(ChatFormatting.YELLOW)));
            return 1;
        }
        chat(prefix().append(Component.literal(friends ? " Friends: " : " Enemies: ")
                        .withStyle(friends ? ChatFormatting.GREEN : ChatFormatting.RED))
                .append(Component.literal(String.join(", ", names)).withStyle(ChatFormatting.WHITE)));
        return 1;
    }

    /**
     * Counts are taken before clearing, so the message reports what was removed. Example: 3
     * friends and 2 enemies give "Purged 3 friends and 2 enemies". Only the friends and enemies
     * fields are cleared; the clan lists stay.
     */
    private int purgeRelations() {
        if (relations == null) {
            relations = PvPCoreRelationsIO.loadOrCreate();
        }
        int friendCount = relations.friends == null ? 0 : relations.friends.size();
        int enemyCount = relations.enemies == null ? 0 : relations.enemies.size();

        if (relations.friends != null) {
            relations.friends.clear();
        }
        if (relations.enemies != null) {
            relations.enemies.clear();
        }

        PvPCoreRelationsIO.save(relations);
        chat(prefix().append(Component.literal(" Purged " + friendCount + " friends and " + enemyCount + " enemies from local relations.")
                .withStyle(ChatFormatting.YELLOW)));
        return 1;
    }

    /**
     * Adding first removes the name from the opposite list, so a name is never both friend and
     * enemy. Removing touches only the named list. The result is saved and announced each time.
     */
    private int updateNameRelation(boolean friend, boolean add, String name) {
        if (relations == null) {
            relations = PvPCoreRelationsIO.loadOrCreate();
        }
        if (add) {
            relations.removeName(friend ? relations.enemies : relations.friends, name);
            relations.addName(friend ? relations.friends : relations.enemies, name);
        } else {
            relations.removeName(friend ? relations.friends : relations.enemies, name);
        }
        PvPCoreRelationsIO.save(relations);
        chat(prefix().append(Component.literal(" " + name + " " + (add ? "added to " : "removed from ") + (friend ? "friends." : "enemies."))
                .withStyle(friend ? ChatFormatting.GREEN : ChatFormatting.RED)));
        return 1;
    }

    /**
     * Adding moves the clan between the ally and enemy clan lists, then imports known members of
     * that clan from the network state and reports how many were imported. Removing drops the clan
     * and also removes online remote players of that clan from friends or enemies.
     */
    private int updateClanRelation(boolean ally, boolean add, String clan) {
        if (relations == null) {
            relations = PvPCoreRelationsIO.loadOrCreate();
        }
        if (add) {
            relations.removeName(ally ? relations.enemyClans : relations.allyClans, clan);
            relations.addName(ally ? relations.allyClans : relations.enemyClans, clan);
            // The import reads networkState, so only members the client currently knows about are
            // counted.
            int imported = relations.importClan(clan, ally ? "ally" : "enemy", networkState);
            PvPCoreRelationsIO.save(relations);
            chat(prefix().append(Component.literal(" Clan " + clan + " marked as " + (ally ? "ally" : "enemy") + ". Imported " + imported + " known members.")
                    .withStyle(ally ? ChatFormatting.GREEN : ChatFormatting.RED)));
        } else {
            relations.removeName(ally ? relations.allyClans : relations.enemyClans, clan);
            if (networkState != null) {
                for (PvPCoreRemotePlayerState player : networkState.getRemotePlayers()) {
                    // Both sides are normalized, and a player matches on either clan id or clan
                    // name.
                    boolean sameClan = PvPCoreRelations.normalize(player.getClanId()).equals(PvPCoreRelations.normalize(clan))
                            || PvPCoreRelations.normalize(player.getClanName()).equals(PvPCoreRelations.normalize(clan));
                    if (sameClan) {
                        relations.removeName(ally ? relations.friends : relations.enemies, player.getUsername());
                    }
                }
            }
            PvPCoreRelationsIO.save(relations);
            chat(prefix().append(Component.literal(" Clan " + clan + " removed from " + (ally ? "allies." : "enemies."))
                    .withStyle(ChatFormatting.YELLOW)));
        }
        return 1;
    }

    /**
     * Network ticking runs even with no world loaded, so the persistent connection keeps working
     * in menus; health publishing and middle-click handling need a player and a level.
     */
    private void onEndClientTick(Minecraft client) {
        if (client == null) {
            return;
        }

        // Recovers a missing config before networkClient.tick, which would otherwise receive null.
        if (CONFIG == null) {
            CONFIG = PvPCoreConfigIO.loadOrCreate();
            normalizeChatConfig(CONFIG);
        }
        networkClient.tick(client, CONFIG);

        if (client.player == null || client.level == null) {
            // Status is recorded on both exit paths, so the snapshot stays current outside a world
            // too.
            recordNetworkStatus();
            return;
        }

        healthPublisher.tick(client, CONFIG, networkClient);
        handleMiddleClickRelation(client);

        recordNetworkStatus();
    }

    /**
     * Acts on the transition from released to pressed. It ignores presses while a screen is open;
     * the flag stays false in that case, so a button still held when the screen closes counts as a
     * new press.
     */
    private void handleMiddleClickRelation(Minecraft client) {
        long windowHandle = client.getWindow().handle();
        boolean middleDown = GLFW.glfwGetMouseButton(windowHandle, GLFW.GLFW_MOUSE_BUTTON_MIDDLE) == GLFW.GLFW_PRESS;
        if (!middleDown) {
            middleClickWasDown = false;
            return;
        }
        // A held button after the first tick, or any open screen, does nothing.
        if (middleClickWasDown || client.gui.screen() != null) {
            return;
        }
        middleClickWasDown = true;

        // Only another player under the crosshair is a valid target; blocks, misses, other
        // entities and the local player are skipped.
        if (!(client.hitResult instanceof EntityHitResult entityHit)
                || entityHit.getType() != HitResult.Type.ENTITY
                || !(entityHit.getEntity() instanceof Player target)
                || target == client.player) {
            return;
        }

        // Holding shift marks the target as an enemy instead of a friend.
        boolean enemyClick = GLFW.glfwGetKey(windowHandle, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(windowHandle, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
        // The profile name is the key stored in the relations lists.
        toggleClickedPlayerRelation(target.getGameProfile().name(), enemyClick);
    }

    /**
     * Toggles the name: if it is already in the target list it is removed and nothing else
     * changes. Otherwise it is taken out of the opposite list and added to the target. For
     * example, shift-middle-clicking a name on the friends list moves it to enemies.
     */
    private void toggleClickedPlayerRelation(String name, boolean enemy) {
        if (relations == null) {
            relations = PvPCoreRelationsIO.loadOrCreate();
        }
        // The relations load happens before this check, so a blank name still leaves relations
        // loaded.
        if (name == null || name.isBlank()) {
            return;
        }

        List<String> targetList = enemy ? relations.enemies : relations.friends;
        List<String> oppositeList = enemy ? relations.friends : relations.enemies;
        boolean removed = relations.removeName(targetList, name);
        if (removed) {
            PvPCoreRelationsIO.save(relations);
            chat(prefix().append(Component.literal(" Middle click removed " + name + " from " + (enemy ? "enemies." : "friends."))
                    .withStyle(ChatFormatting.YELLOW)));
            return;
        }

        // Removing from the opposite list first keeps the friend and enemy lists disjoint.
        relations.removeName(oppositeList, name);
        relations.addName(targetList, name);
        PvPCoreRelationsIO.save(relations);
        chat(prefix().append(Component.literal(" Middle click added " + name + " to " + (enemy ? "enemies." : "friends."))
                .withStyle(enemy ? ChatFormatting.RED : ChatFormatting.GREEN)));
    }

    /**
     * Compares trimmed tokens and URL with the baselines. Any change triggers
     * refreshViewerSession, and otherwise the client only ensures a connection and refreshes clan
     * auth. A change that differs only in leading or trailing spaces, such as "abc " to "abc",
     * counts as unchanged.
     */
    private void handleConfigSaved() {
        if (CONFIG == null) {
            return;
        }
        boolean credentialsChanged = !stableValue(CONFIG.clanToken).equals(lastSavedClanToken)
                || !stableValue(CONFIG.adminToken).equals(lastSavedAdminToken)
                || !stableValue(CONFIG.networkServerUrl).equals(lastSavedBackendUrl);
        if (credentialsChanged) {
            networkClient.refreshViewerSession(CONFIG);
        } else {
            networkClient.ensureConnected(CONFIG);
            networkClient.refreshClanAuth(CONFIG);
        }

        String currentChannel = CONFIG.chatChannel == null ? "" : CONFIG.chatChannel;
        // Warns only on a switch from a non-clan channel into a clan channel without a token, so
        // repeated saves on CLAN stay quiet.
        if (isClanChannel(currentChannel) && !isClanChannel(lastSavedChatChannel) && isBlank(CONFIG.clanToken)) {
            warnMissingClanToken();
        }
        // Unlike the clan warning, this fires on every save while ALL has no admin token.
        if ("ALL".equalsIgnoreCase(currentChannel) && isBlank(CONFIG.adminToken)) {
            showNetworkError("invalid_admin_token");
        }
        // Baselines are updated last, after the comparisons above have used the old values.
        lastSavedChatChannel = currentChannel;
        lastSavedClanToken = stableValue(CONFIG.clanToken);
        lastSavedAdminToken = stableValue(CONFIG.adminToken);
        lastSavedBackendUrl = stableValue(CONFIG.networkServerUrl);
    }

    /**
     * Re-dispatches itself onto the client thread when called from elsewhere. The clan id is
     * preferred over the name as the roster key. If a key exists but no roster is known yet, it
     * skips so the allies are not synced against nothing. Relations are saved only when the sync
     * reports a change.
     */
    private void syncPortalAllies() {
        Minecraft client = Minecraft.getInstance();
        if (client != null && !client.isSameThread()) {
            client.execute(this::syncPortalAllies);
            return;
        }
        if (relations == null || networkState == null) {
            return;
        }
        String clanId = networkState.getClanId();
        String clanName = networkState.getClanName();
        String lookup = isBlank(clanId) ? clanName : clanId;
        if (!isBlank(lookup) && !networkState.hasClanRoster(lookup)) {
            return;
        }
        String localUsername = client == null || client.player == null ? "" : client.player.getGameProfile().name();
        // With no clan key the roster is empty; relations.syncPortalAllies still runs and decides
        // what that means.
        List<String> roster = isBlank(lookup) ? List.of() : networkState.getClanRoster(lookup);
        if (relations.syncPortalAllies(clanId, clanName, roster, localUsername)) {
            PvPCoreRelationsIO.save(relations);
        }
    }

    /**
     * The mute expiry is in seconds, so it is scaled to milliseconds before comparing with the
     * clock. Example: 120 becomes 120000 ms. A value of 0 or less means no expiry. An expired mute
     * is cleared in networkState here, so later checks pass without asking the backend.
     */
    private boolean isChatMuted() {
        if (networkState == null || !networkState.isChatMuted()) {
            return false;
        }
        long expiresAt = networkState.getChatMuteExpiresAt();
        if (expiresAt > 0 && expiresAt * 1000L <= System.currentTimeMillis()) {
            networkState.setChatMuteState(false, "", 0L);
            return false;
        }
        return true;
    }

    /**
     * Reuses the moderation formatter by building a "muted" record with the stored reason.
     */
    private void warnMuted() {
        String reason = networkState == null ? "" : networkState.getChatMuteReason();
        chat(formatModerationMessage("muted\u001F" + (reason == null ? "" : reason)));
    }

    /**
     * Matches the local profile name, ignoring case, and is false when there is no player or the
     * name is null.
     */
    private static boolean isLocalUsername(String username) {
        Minecraft client = Minecraft.getInstance();
        return client != null && client.player != null
                && username != null
                && username.equalsIgnoreCase(client.player.getGameProfile().name());
    }

    /**
     * Shared by the channel commands, the chat hook, config saves and network errors.
     */
    private void warnMissingClanToken() {
        chat(prefix().append(Component.literal(" CLAN chat needs a clan token. Add one in PvPCore Chat settings or switch chat channel to PUBLIC.")
                .withStyle(ChatFormatting.RED)));
    }

    /**
     * Separate wording for the panic and map-mark keys, which always need a clan token.
     */
    private void warnMissingPanicClanToken() {
        chat(prefix().append(Component.literal(" You need a clan token to use the panic key. Add one in PvPCore Chat settings.")
                .withStyle(ChatFormatting.RED)));
    }

    /**
     * Null and whitespace-only strings both count as blank.
     */
    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Maps null to "" and trims, so baseline comparisons treat a missing value and an empty one
     * alike.
     */
    private static String stableValue(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Repairs channel settings in place. Configs older than schema 1 are marked schema 1 and have
     * chat re-enabled. A blank or DISABLED channel becomes PUBLIC, other values are uppercased,
     * and unknown ones become PUBLIC. CLAN-TTS without TTS becomes CLAN, so "clan-tts" with TTS
     * off ends as CLAN. The public scope is limited to ALL or CLAN, with ALL as the default.
     */
    private static void normalizeChatConfig(PvPCoreConfig config) {
        if (config == null) {
            return;
        }
        if (config.chatSettingsSchema < 1) {
            config.chatSettingsSchema = 1;
            config.chatDisabled = false;
            if (config.chatChannel == null || config.chatChannel.isBlank() || "DISABLED".equalsIgnoreCase(config.chatChannel)) {
                config.chatChannel = "PUBLIC";
            }
        }
        if (config.chatChannel == null || config.chatChannel.isBlank()
                || "DISABLED".equalsIgnoreCase(config.chatChannel)) {
            // Only the DISABLED case also clears chatDisabled; a plain blank channel keeps the
            // flag.
            if (config.chatChannel == null || config.chatChannel.isBlank()) {
                config.chatChannel = "PUBLIC";
            } else {
                config.chatDisabled = false;
                config.chatChannel = "PUBLIC";
            }
        } else {
            config.chatChannel = config.chatChannel.toUpperCase(Locale.ROOT);
            if (!config.chatChannel.equals("GLOBAL")
                    && !config.chatChannel.equals("PUBLIC")
                    && !config.chatChannel.equals("CLAN")
                    && !config.chatChannel.equals("CLAN-TTS")
                    && !config.chatChannel.equals("ALL")) {
                config.chatChannel = "PUBLIC";
            }
            if ("CLAN-TTS".equals(config.chatChannel) && !config.ttsChatEnabled) {
                config.chatChannel = "CLAN";
            }
        }
        // A blank or unrecognized scope is reset to ALL.
        if (config.publicChatScope == null || config.publicChatScope.isBlank()) {
            config.publicChatScope = "ALL";
        } else {
            config.publicChatScope = config.publicChatScope.toUpperCase(Locale.ROOT);
            if (!config.publicChatScope.equals("ALL") && !config.publicChatScope.equals("CLAN")) {
                config.publicChatScope = "ALL";
            }
        }
    }

    /**
     * Chooses by language code prefix, ignoring case; a null code or null options fall through to
     * English.
     */
    private static String panicText() {
        Minecraft client = Minecraft.getInstance();
        String language = client == null || client.options == null ? "" : client.options.languageCode;
        return language != null && language.toLowerCase(Locale.ROOT).startsWith("es_")
                ? "(!) AYUDA (!)"
                : "(!) HELP (!)";
    }

    /**
     * Same language test as panicText, giving the label attached to map marks.
     */
    private static String hereText() {
        Minecraft client = Minecraft.getInstance();
        String language = client == null || client.options == null ? "" : client.options.languageCode;
        return language != null && language.toLowerCase(Locale.ROOT).startsWith("es_")
                ? "AQUI"
                : "HERE";
    }

    /**
     * A null channel is shown as GLOBAL; GLOBAL and ALL both fall to white.
     */
    private static MutableComponent chatChannelChangedText(String channel) {
        String normalized = channel == null ? "GLOBAL" : channel.toUpperCase(Locale.ROOT);
        ChatFormatting color = switch (normalized) {
            case "PUBLIC" -> ChatFormatting.YELLOW;
            case "CLAN" -> ChatFormatting.RED;
            case "CLAN-TTS" -> ChatFormatting.AQUA;
            default -> ChatFormatting.WHITE;
        };
        return prefix().append(Component.literal(" Chat channel: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(normalized).withStyle(color, ChatFormatting.BOLD));
    }

    /**
     * Both clan channels require a clan token; the match ignores case.
     */
    private static boolean isClanChannel(String channel) {
        return "CLAN".equalsIgnoreCase(channel) || "CLAN-TTS".equalsIgnoreCase(channel);
    }

    /**
     * Returns a new component on each call, because callers append to it in place.
     */
    private static MutableComponent prefix() {
        return Component.literal("[")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal("PvPCore").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("]").withStyle(ChatFormatting.GRAY));
    }

    /**
     * Skipped while networkState is null.
     */
    private void recordNetworkStatus() {
        if (networkState == null) {
            return;
        }

        lastNetworkState = networkState.getConnectionState();
        lastNetworkError = networkState.getLastError();
    }

    /**
     * Drops messages when no player exists. Calls from other threads, such as network callbacks,
     * are re-queued onto the client thread. The message is shown only in this client's chat.
     */
    private void chat(Component msg) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null || msg == null) {
            return;
        }
        if (!client.isSameThread()) {
            client.execute(() -> chat(msg));
            return;
        }
        client.player.sendSystemMessage(msg);
    }
}

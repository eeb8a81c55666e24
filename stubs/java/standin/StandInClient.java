// Stand-in for the Minecraft client with Fabric Loader: the host's part of a game session, no mod logic.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/**
 * Loads the mods named by fabric.mod.json on the class path, runs the client thread at 20 ticks a
 * second and plays typed lines into the game: world joins, chat, commands, keys, mouse, looking,
 * and the open screen. One client per JVM, since the game and the mods keep static state.
 */
public final class StandInClient {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50L);
    private static final DeltaTracker FRAME = new DeltaTracker() {
    };
    private static final AtomicBoolean STARTED = new AtomicBoolean();

    private final Path gameDir;
    private final PrintStream out;
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final FabricClientCommandSource source = new FabricClientCommandSource() {
    };
    private final CountDownLatch ready = new CountDownLatch(1);
    /**
     * Run on the client thread after the current tick's END_CLIENT_TICK: key releases, then the
     * completion of the typed line.
     */
    private final List<Runnable> afterTick = new ArrayList<>();
    private final Thread thread;
    private volatile boolean running = true;
    private volatile Throwable startFailure;
    private volatile Minecraft minecraft;
    private ConfigScreenFactory<?> modMenuFactory;
    /**
     * Set when the line holds a key or button that the end of the tick releases.
     */
    private boolean released;

    private StandInClient(Path gameDir, PrintStream out) {
        this.gameDir = gameDir;
        this.out = out;
        this.thread = new Thread(this::run, "Client thread");
    }

    /**
     * Loads the mods, fires command registration and starts ticking; returns once loading is done.
     */
    public static StandInClient start(Path gameDir, PrintStream out) {
        if (!STARTED.compareAndSet(false, true)) {
            throw new IllegalStateException("Only one stand-in client may run in a JVM");
        }
        StandInClient client = new StandInClient(gameDir, out);
        client.thread.start();
        try {
            client.ready.await();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while loading", exception);
        }
        if (client.startFailure != null) {
            throw new IllegalStateException("Loading failed", client.startFailure);
        }
        return client;
    }

    public static void main(String[] args) throws IOException {
        StandInClient client = start(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (client.running && (line = in.readLine()) != null) {
            client.input(line);
        }
        client.close();
        // The mods' own threads (network) would otherwise keep the process alive, as the game's
        // exit does not wait for them either.
        System.exit(0);
    }

    /**
     * Runs one typed line on the client thread and returns when it and the tick after it are done;
     * after a key or button press, also the tick that sees it released.
     */
    public void input(String line) {
        String trimmed = line.trim();
        if (trimmed.equals("quit")) {
            close();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        onClientThread(() -> {
            try {
                handle(trimmed);
            } catch (IllegalArgumentException | IllegalStateException exception) {
                print("[error] " + exception.getMessage());
            } catch (RuntimeException exception) {
                print("[error] " + exception);
                exception.printStackTrace();
            }
            if (released) {
                // The release tick must pass before the next line, or a second press would read
                // as the same hold.
                released = false;
                afterTick.add(() -> afterTick.add(() -> done.complete(null)));
            } else {
                afterTick.add(() -> done.complete(null));
            }
        }, done);
    }

    /**
     * Leaves the world if in one, then stops the client thread. Later calls do nothing.
     */
    public void close() {
        if (!running || !thread.isAlive()) {
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        onClientThread(() -> {
            if (minecraft.player != null) {
                leave();
            }
            running = false;
            done.complete(null);
        }, done);
        try {
            thread.join(5000L);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private void onClientThread(Runnable task, CompletableFuture<Void> done) {
        if (!running) {
            throw new IllegalStateException("The stand-in client is closed");
        }
        minecraft.execute(task);
        try {
            done.get(30L, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (Exception exception) {
            throw new IllegalStateException("The client thread did not finish the line", exception);
        }
    }

    private void run() {
        try {
            FabricLoader.getInstance().setGameDir(gameDir);
            minecraft = new Minecraft(out);
            loadMods();
            // Command registration fires once here, at load, with an empty build context and one
            // dispatcher for the whole run. Fabric API instead fires it each time the client joins
            // a world and receives the server's command tree.
            ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() {
            });
        } catch (Throwable failure) {
            startFailure = failure;
            running = false;
            ready.countDown();
            return;
        }
        ready.countDown();
        long next = System.nanoTime();
        while (running) {
            tick();
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                LockSupport.parkNanos(wait);
            } else {
                // When a tick runs late, the lost time is dropped and timing restarts from now.
                // Minecraft's timer instead runs several ticks in one frame to catch up.
                next = System.nanoTime();
            }
        }
    }

    /**
     * One game tick: queued tasks (typed lines among them), END_CLIENT_TICK, then what waits for
     * the tick's end. A failure is printed and the game goes on.
     */
    private void tick() {
        try {
            minecraft.runTasks();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        } catch (RuntimeException exception) {
            print("[error] tick: " + exception);
            exception.printStackTrace();
        }
        List<Runnable> waiting = new ArrayList<>(afterTick);
        afterTick.clear();
        waiting.forEach(Runnable::run);
    }

    /**
     * Creates the "client" entrypoints of every fabric.mod.json on the class path and runs them,
     * then keeps the factory of a "modmenu" entrypoint.
     */
    private void loadMods() throws Exception {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(StandInClient.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        for (JsonObject mod : mods) {
            print("[load] " + mod.get("name").getAsString() + " " + mod.get("version").getAsString());
            // Each entrypoint entry must be a plain class name whose class has a no-argument
            // constructor. Fabric Loader also accepts entries written as objects with an adapter
            // and a value, and field or method references, which this loop cannot read.
            for (String name : entrypoints(mod, "client")) {
                ((ClientModInitializer) create(name)).onInitializeClient();
            }
        }
        for (JsonObject mod : mods) {
            for (String name : entrypoints(mod, "modmenu")) {
                modMenuFactory = ((ModMenuApi) create(name)).getModConfigScreenFactory();
            }
        }
    }

    private static List<String> entrypoints(JsonObject mod, String kind) {
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        if (entrypoints == null || !entrypoints.has(kind)) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (JsonElement element : entrypoints.getAsJsonArray(kind)) {
            names.add(element.getAsString());
        }
        return names;
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private void handle(String line) {
        if (line.isEmpty()) {
            return;
        }
        if (line.startsWith("/")) {
            command(line.substring(1));
            return;
        }
        String[] words = line.split("\\s+");
        String rest = line.substring(words[0].length()).trim();
        switch (words[0]) {
            case "join" -> join(words);
            case "leave" -> leave();
            case "key" -> key(rest);
            case "look" -> look(rest);
            case "middle" -> middle(rest);
            case "pos" -> requirePlayer().setPos(number(words, 1), number(words, 2), number(words, 3));
            case "health" -> requirePlayer().setHealth((float) number(words, 1));
            case "lang" -> minecraft.options.languageCode = rest;
            case "hud" -> printHud();
            case "screen" -> printScreen();
            case "click" -> click(words);
            case "type" -> type(line);
            case "esc" -> requireScreen().keyPressed(new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0));
            case "modmenu" -> openModMenu();
            default -> chat(line);
        }
    }

    private void command(String input) {
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException exception) {
            print("[error] " + exception.getMessage());
        }
    }

    /**
     * Sent when every ALLOW_CHAT listener allows it; chat needs a world.
     */
    private void chat(String message) {
        requirePlayer();
        if (ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(message)) {
            // An allowed message is only printed. Nothing is sent to a server.
            print("[sent] " + message);
        }
    }

    /**
     * Enters the overworld of server ADDRESS as NAME at 0 64 0 facing +Z; each OTHER stands 5
     * blocks ahead, 3 blocks apart. All of them are on the tab list.
     */
    private void join(String[] words) {
        if (words.length < 3) {
            throw new IllegalArgumentException("usage: join ADDRESS NAME [OTHER...]");
        }
        if (minecraft.player != null) {
            leave();
        }
        ClientLevel level = new ClientLevel(ResourceKey.create(Identifier.fromNamespaceAndPath("minecraft", "overworld")));
        LocalPlayer player = new LocalPlayer(level, profile(words[2]));
        player.setPos(0.0D, 64.0D, 0.0D);
        level.addPlayer(player);
        List<PlayerInfo> tabList = new ArrayList<>(List.of(new PlayerInfo(player.getGameProfile())));
        for (int i = 3; i < words.length; i++) {
            RemotePlayer other = new RemotePlayer(level, profile(words[i]));
            other.setPos(3.0D * (i - 3), 64.0D, 5.0D);
            level.addPlayer(other);
            tabList.add(new PlayerInfo(other.getGameProfile()));
        }
        ClientPacketListener connection = new ClientPacketListener(tabList);
        minecraft.setConnection(new ServerData(words[1]), connection);
        minecraft.level = level;
        minecraft.player = player;
        // The hit result is computed once on joining and changes only through look or leave. A
        // later pos does not update it, whereas the game recomputes it from the camera every
        // frame.
        minecraft.hitResult = player.pick(5.0D, 0.0F, false);
        print("[world] joined " + words[1] + " as " + words[2]);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, new PacketSender() {
        }, minecraft);
    }

    private void leave() {
        requirePlayer();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(minecraft.getConnection(), minecraft);
        minecraft.player = null;
        minecraft.level = null;
        minecraft.hitResult = null;
        minecraft.setConnection(null, null);
        print("[world] left");
    }

    /**
     * Offline-mode identity: the UUID comes from the name.
     */
    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /**
     * Down for one tick. With a screen open the screen gets the key instead, as in the game.
     */
    private void key(String name) {
        int key = switch (name.toUpperCase(Locale.ROOT)) {
            case "I" -> InputConstants.KEY_I;
            case "O" -> InputConstants.KEY_O;
            case "V" -> InputConstants.KEY_V;
            case "X" -> InputConstants.KEY_X;
            default -> throw new IllegalArgumentException("usage: key I|O|V|X");
        };
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.keyPressed(new KeyEvent(key, 0, 0));
            return;
        }
        KeyMapping.press(key);
        // The key counts as pressed for exactly one tick and is then released. In the game it
        // stays down for as long as it is physically held.
        afterTick.add(() -> KeyMapping.release(key));
        released = true;
    }

    /**
     * Turns the player's eyes to the middle of the named player and targets them, or looks at
     * nothing.
     */
    private void look(String name) {
        LocalPlayer player = requirePlayer();
        if (name.equalsIgnoreCase("none")) {
            minecraft.hitResult = player.pick(5.0D, 0.0F, false);
            return;
        }
        AbstractClientPlayer target = minecraft.level.players().stream()
                .filter(other -> other != player && other.getGameProfile().name().equalsIgnoreCase(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no player " + name + " in the level"));
        Vec3 aim = target.getBoundingBox().getCenter();
        Vec3 delta = aim.subtract(player.getEyePosition());
        float yRot = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
        float xRot = (float) Math.toDegrees(-Math.atan2(delta.y, Math.hypot(delta.x, delta.z)));
        player.setRot(yRot, xRot);
        // The target becomes the hit result however far away or hidden it is, because no ray is
        // cast as in the game.
        minecraft.hitResult = new EntityHitResult(target, aim);
    }

    private void middle(String modifier) {
        boolean shift = modifier.equalsIgnoreCase("shift");
        if (!shift && !modifier.isEmpty()) {
            throw new IllegalArgumentException("usage: middle [shift]");
        }
        GLFW.setMouseButton(GLFW.GLFW_MOUSE_BUTTON_MIDDLE, true);
        GLFW.setKey(GLFW.GLFW_KEY_LEFT_SHIFT, shift);
        afterTick.add(() -> {
            GLFW.setMouseButton(GLFW.GLFW_MOUSE_BUTTON_MIDDLE, false);
            GLFW.setKey(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        });
        released = true;
    }

    private void click(String[] words) {
        Screen screen = requireScreen();
        AbstractWidget widget = widget(screen, words.length > 1 ? words[1] : "");
        if (widget instanceof Button button) {
            button.onPress();
        } else {
            screen.setFocused(widget);
        }
    }

    /**
     * A field is focused, cleared and typed into through the screen; a slider moves to the
     * position 0..1.
     */
    private void type(String line) {
        String[] parts = line.split(" ", 3);
        Screen screen = requireScreen();
        AbstractWidget widget = widget(screen, parts.length > 1 ? parts[1] : "");
        String text = parts.length > 2 ? parts[2] : "";
        if (widget instanceof EditBox field) {
            screen.setFocused(field);
            field.setValue("");
            text.codePoints().forEach(codepoint -> screen.charTyped(new CharacterEvent(codepoint, 0)));
        } else if (widget instanceof AbstractSliderButton slider) {
            slider.slideTo(Double.parseDouble(text));
        } else {
            throw new IllegalArgumentException("widget " + parts[1] + " takes no text");
        }
    }

    private void openModMenu() {
        if (modMenuFactory == null) {
            throw new IllegalStateException("no mod has a modmenu entrypoint");
        }
        minecraft.setScreenAndShow(modMenuFactory.create(minecraft.gui.screen()));
    }

    private void printHud() {
        Map<Identifier, HudElement> layers = HudElementRegistry.elements();
        if (layers.isEmpty()) {
            print("[hud] no layers");
        }
        layers.forEach((id, layer) -> {
            GuiGraphicsExtractor context = newExtractor();
            layer.render(context, FRAME);
            printDrawn("[hud] " + id, context.drawn());
        });
    }

    /**
     * Title, widgets numbered from 1 with their labels (and a field's value), then what the
     * screen draws around them.
     */
    private void printScreen() {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            print("[screen] none");
            return;
        }
        print("[screen] " + screen.getTitle().getString());
        List<AbstractWidget> widgets = screen.children();
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget widget = widgets.get(i);
            String label = "\"" + widget.getMessage().getString() + "\"";
            String line = switch (widget) {
                case EditBox field -> "field " + label + " = \"" + field.getValue() + "\""
                        + (field.getValue().isEmpty() ? " (hint: " + field.getHint().getString() + ")" : "");
                case AbstractSliderButton slider -> "slider " + label;
                case Button button -> "button " + label;
                default -> "widget " + label;
            };
            print("[screen]   " + (i + 1) + " " + line + (widget.isFocused() ? " [focused]" : ""));
        }
        GuiGraphicsExtractor context = newExtractor();
        screen.extractRenderState(context, 0, 0, 0.0F);
        printDrawn("[screen]  ", context.drawn());
    }

    /**
     * Texts and images one line each, fills as a count with the first three.
     */
    private void printDrawn(String prefix, List<GuiGraphicsExtractor.Drawn> drawn) {
        List<GuiGraphicsExtractor.Drawn> fills = drawn.stream().filter(item -> item.kind().equals("fill")).toList();
        if (drawn.isEmpty()) {
            print(prefix + " nothing drawn");
            return;
        }
        print(prefix + " " + (drawn.size() - fills.size()) + " texts/images, " + fills.size() + " fills");
        for (GuiGraphicsExtractor.Drawn item : drawn) {
            if (item.kind().equals("text")) {
                print(prefix + "   text \"" + item.label() + "\" at " + item.x() + "," + item.y() + " color " + hex(item.color()));
            } else if (item.kind().equals("image")) {
                print(prefix + "   image " + item.label() + " at " + item.x() + "," + item.y() + " size " + item.width() + "x" + item.height());
            }
        }
        if (!fills.isEmpty()) {
            print(prefix + "   fills: " + fills.size() + ", e.g. " + fills.stream().limit(3)
                    .map(fill -> fill.x() + "," + fill.y() + " " + fill.width() + "x" + fill.height() + " " + hex(fill.color()))
                    .collect(Collectors.joining("; ")));
        }
    }

    private GuiGraphicsExtractor newExtractor() {
        return new GuiGraphicsExtractor(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    private static String hex(int color) {
        return String.format("%08X", color);
    }

    private static AbstractWidget widget(Screen screen, String number) {
        List<AbstractWidget> widgets = screen.children();
        int index;
        try {
            index = Integer.parseInt(number);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("widget number expected, got '" + number + "'");
        }
        if (index < 1 || index > widgets.size()) {
            throw new IllegalArgumentException("no widget " + index + " (1.." + widgets.size() + ")");
        }
        return widgets.get(index - 1);
    }

    private static double number(String[] words, int index) {
        if (index >= words.length) {
            throw new IllegalArgumentException("missing number after " + words[0]);
        }
        return Double.parseDouble(words[index]);
    }

    private LocalPlayer requirePlayer() {
        if (minecraft.player == null) {
            throw new IllegalStateException("not in a world");
        }
        return minecraft.player;
    }

    private Screen requireScreen() {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            throw new IllegalStateException("no screen open");
        }
        return screen;
    }

    private void print(String line) {
        minecraft.log(line);
    }
}

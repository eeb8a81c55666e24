// Stand-in for Minecraft's Minecraft client: only what PvPCore and the stand-in game call.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.PrintStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/**
 * The client: its world, player, screens and task queue. The thread that creates it is the client
 * thread; the stand-in client runs the queue there once a tick. Lines meant for the player's eyes
 * (chat, screens, opened links) are printed to the given stream.
 */
public class Minecraft {
    private static volatile Minecraft instance;

    public volatile LocalPlayer player;
    public volatile ClientLevel level;
    public volatile HitResult hitResult;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final Font font = new Font();

    private final Window window = new Window(1L, 960, 540);
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread clientThread = Thread.currentThread();
    private final PrintStream out;
    private volatile ServerData currentServer;
    private volatile ClientPacketListener connection;

    public Minecraft(PrintStream out) {
        this.out = out;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == clientThread;
    }

    /**
     * Queues the task for the client thread, even when called on it.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * Stand-in only: runs the queued tasks, including any they queue.
     */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public Window getWindow() {
        return window;
    }

    public String getLaunchedVersion() {
        return "stand-in";
    }

    /**
     * Null outside a world.
     */
    public ServerData getCurrentServer() {
        return currentServer;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /**
     * Stand-in only: set on joining a server and cleared (nulls) on leaving.
     */
    public void setConnection(ServerData server, ClientPacketListener connection) {
        this.currentServer = server;
        this.connection = connection;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /**
     * Shows the screen sized to the GUI, or closes the open one for null.
     */
    public void setScreenAndShow(Screen screen) {
        Screen previous = gui.screen();
        gui.setScreen(screen);
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
            log("[screen] opened " + screen.getTitle().getString());
        } else if (previous != null) {
            log("[screen] closed");
        }
    }

    public boolean shouldEntityAppearGlowing(Entity entity) {
        return entity.isCurrentlyGlowing();
    }

    /**
     * Stand-in only: prints one line for the person at the keyboard.
     */
    public void log(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }
}

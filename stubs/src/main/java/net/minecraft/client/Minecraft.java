// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client: one per process, with its own "Render thread". The window has a fixed GUI size of
 * 854x480 at scale 2. Nothing is drawn; a rendered frame keeps its text (see GuiGraphics.texts).
 *
 * <p>Host side: {@link #join}/{@link #disconnect} enter and leave a world, {@link #runTick} runs one
 * client tick, {@link #renderFrame} draws one frame, {@link #click}, {@link #scroll}, {@link #type}, {@link #pressKey}
 * (and {@link #keyDown}/{@link #keyUp} to hold a key) are the player's input. Each of them runs on
 * the Render thread and waits for it.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public volatile LocalPlayer player;
    public volatile ClientLevel level;
    public volatile Screen screen;

    private final Window window = new Window(854, 480, 2);
    private final RenderTarget mainRenderTarget = new RenderTarget(window.getWidth(), window.getHeight());
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final ExecutorService renderExecutor;
    private volatile Thread renderThread;
    private volatile ClientPacketListener connection;
    private volatile ServerData currentServer;
    private volatile Entity cameraEntity;
    private volatile GuiGraphics lastFrame;

    private Minecraft() {
        renderExecutor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "Render thread");
            thread.setDaemon(true);
            renderThread = thread;
            return thread;
        });
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Runs the task on the Render thread. */
    public void execute(Runnable task) {
        renderExecutor.execute(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == renderThread;
    }

    /**
     * Announces a new screen (ScreenEvent.Opening may swap or cancel it), closes the old one
     * (removed) and opens the new one at the window's GUI size; null shows the world.
     */
    public void setScreen(Screen next) {
        // Null always shows the world here; the game shows the title screen without a level, the
        // death screen for a dying player, and releases all key mappings when a screen opens.
        if (next != null) {
            ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen, next));
            if (opening.isCanceled()) return;
            next = opening.getNewScreen();
        }
        Screen old = screen;
        if (old != null) old.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public Window getWindow() {
        return window;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        cameraEntity = entity;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    // ---- host side ----

    /** Enters a world as the given player (its level and connection come with it). */
    public void join(LocalPlayer player, ServerData server) {
        onRenderThread(() -> {
            this.player = player;
            this.level = player.clientLevel;
            this.connection = player.connection;
            this.currentServer = server;
            this.cameraEntity = player;
            return null;
        });
    }

    /** Leaves the world: LoggingOut is posted while the player is still set, then everything is cleared. */
    public void disconnect() {
        onRenderThread(() -> {
            if (player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
            setScreen(null);
            player = null;
            level = null;
            connection = null;
            currentServer = null;
            cameraEntity = null;
            return null;
        });
    }

    /**
     * One client tick: ClientTickEvent.Pre, the screen, the chat and command keys (each opens the
     * chat screen when no screen is open), the HUD, the player's own tick, ClientTickEvent.Post.
     */
    public void runTick() {
        onRenderThread(() -> {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            if (screen != null) screen.tick();
            handleKeybinds();
            gui.tick();
            if (player != null) player.tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            return null;
        });
    }

    /**
     * Only chat and command keys; the game's handleKeybinds reads many more.
     */
    private void handleKeybinds() {
        while (options.keyChat.consumeClick()) {
            if (screen == null && player != null) setScreen(new ChatScreen(""));
        }
        while (options.keyCommand.consumeClick()) {
            if (screen == null && player != null) setScreen(new ChatScreen("/"));
        }
    }

    /**
     * Draws one frame with the mouse at the given GUI position: the world stage event (when in a
     * world), the HUD layers, then the open screen and ScreenEvent.Render.Post. Returns the frame,
     * whose public texts list holds what the open screen wrote, or the HUD when there is none.
     */
    public GuiGraphics renderFrame(int mouseX, int mouseY) {
        return onRenderThread(() -> {
            // Always 0, so nothing is interpolated between ticks, unlike the game.
            float partialTick = 0f;
            DeltaTracker deltaTracker = runsNormally -> partialTick;
            if (level != null && cameraEntity != null) {
                // Only this stage is posted; the game posts one event per render stage.
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                        new PoseStack(), new Camera(cameraEntity), partialTick));
            }
            GuiGraphics hud = new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight());
            gui.render(hud, deltaTracker);
            // The frame keeps the text of the open screen, or of the HUD when no screen is open.
            Screen shown = screen;
            GuiGraphics graphics = shown == null ? hud : new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight());
            if (shown != null) {
                shown.render(graphics, mouseX, mouseY, partialTick);
                NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(shown, graphics, mouseX, mouseY, partialTick));
            }
            lastFrame = graphics;
            return graphics;
        });
    }

    /**
     * A left click (press and release) at a GUI position on the open screen; true when something
     * took it. Without a screen there is nothing to click.
     */
    public boolean click(double mouseX, double mouseY) {
        return onRenderThread(() -> {
            Screen target = screen;
            if (target == null) return false;
            ScreenEvent.MouseButtonPressed.Pre pre = new ScreenEvent.MouseButtonPressed.Pre(target, mouseX, mouseY, 0);
            // No Post or release events are posted here, unlike the game.
            boolean handled = NeoForge.EVENT_BUS.post(pre).isCanceled() || target.mouseClicked(mouseX, mouseY, 0);
            if (screen == target) target.mouseReleased(mouseX, mouseY, 0);
            return handled;
        });
    }

    /** The mouse wheel turned by the notches (up is positive) at a GUI position over the open screen. */
    public void scroll(double mouseX, double mouseY, double notches) {
        onRenderThread(() -> screen != null && screen.mouseScrolled(mouseX, mouseY, 0, notches));
    }

    /** Types the text into the open screen, one character at a time. */
    public void type(String text) {
        onRenderThread(() -> {
            for (char c : text.toCharArray()) {
                if (screen != null) screen.charTyped(c, modifiers());
            }
            return null;
        });
    }

    /**
     * A key goes down: with a screen open the screen gets it (keyPressed); otherwise every
     * registered key mapping bound to it whose context is active counts a click and is held.
     */
    public void keyDown(int keyCode) {
        onRenderThread(() -> {
            window.setKeyDown(keyCode, true);
            if (screen != null) {
                screen.keyPressed(keyCode, 0, modifiers());
            } else {
                for (KeyMapping mapping : options.keyMappings) {
                    if (mapping.matches(keyCode, 0) && mapping.getKeyConflictContext().isActive()) mapping.setDown(true);
                }
            }
            return null;
        });
    }

    /** A key goes up: key mappings bound to it are no longer held. */
    public void keyUp(int keyCode) {
        onRenderThread(() -> {
            window.setKeyDown(keyCode, false);
            for (KeyMapping mapping : options.keyMappings) {
                if (mapping.matches(keyCode, 0) && mapping.isDown()) mapping.setDown(false);
            }
            return null;
        });
    }

    /** GLFW modifier bits of the held keys: 1 shift, 2 control, 4 alt. */
    private int modifiers() {
        int mods = 0;
        if (window.isKeyDown(340) || window.isKeyDown(344)) mods |= 1;
        if (window.isKeyDown(341) || window.isKeyDown(345)) mods |= 2;
        if (window.isKeyDown(342) || window.isKeyDown(346)) mods |= 4;
        return mods;
    }

    private <T> T onRenderThread(Supplier<T> work) {
        if (isSameThread()) return work.get();
        try {
            return CompletableFuture.supplyAsync(work, renderExecutor).join();
        } catch (CompletionException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            if (e.getCause() instanceof Error error) throw error;
            throw e;
        }
    }
}

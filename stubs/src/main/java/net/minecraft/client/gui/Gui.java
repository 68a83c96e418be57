// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The in-game HUD: named layers drawn bottom to top. The vanilla layers here draw only text: the
 * action-bar message, the last chat lines, and the player list while its key is held. Each layer
 * is announced with RenderGuiLayerEvent.Pre first and skipped when that is cancelled.
 */
public class Gui {
    private static final int CHAT_LINES = 10;
    private static final int OVERLAY_TICKS = 60;

    private record NamedLayer(ResourceLocation name, LayeredDraw.Layer layer) {
    }

    private final List<NamedLayer> layers = new ArrayList<>();
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessage;
    private int overlayMessageTime;

    public Gui() {
        // The experience bar layer draws nothing in this stub, unlike Minecraft, which draws the
        // bar and the level number there.
        layers.add(new NamedLayer(VanillaGuiLayers.EXPERIENCE_BAR, (g, dt) -> {}));
        layers.add(new NamedLayer(VanillaGuiLayers.OVERLAY_MESSAGE, this::renderOverlayMessage));
        layers.add(new NamedLayer(VanillaGuiLayers.CHAT, this::renderChat));
        layers.add(new NamedLayer(VanillaGuiLayers.TAB_LIST, this::renderTabList));
    }

    public ChatComponent getChat() {
        return chat;
    }

    /** Shows the message above the hotbar for a few seconds. */
    public synchronized void setOverlayMessage(Component message, boolean animateColor) {
        // animateColor is ignored in this stub; in Minecraft it makes the action-bar message cycle
        // through colours while shown.
        overlayMessage = message;
        overlayMessageTime = OVERLAY_TICKS;
    }

    /** Puts a layer directly above another one; an unknown one puts it on top. */
    public synchronized void addLayerAbove(ResourceLocation other, ResourceLocation name, LayeredDraw.Layer layer) {
        for (NamedLayer existing : layers) {
            if (existing.name().equals(name)) throw new IllegalStateException("Layer already registered: " + name);
        }
        int at = layers.size();
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).name().equals(other)) at = i + 1;
        }
        layers.add(at, new NamedLayer(name, layer));
    }

    /** One game tick: the action-bar message runs out. */
    public synchronized void tick() {
        if (overlayMessageTime > 0) overlayMessageTime--;
    }

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        List<NamedLayer> order;
        synchronized (this) {
            order = new ArrayList<>(layers);
        }
        for (NamedLayer named : order) {
            if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(graphics, deltaTracker, named.name(), named.layer())).isCanceled()) continue;
            named.layer().render(graphics, deltaTracker);
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, deltaTracker));
    }

    private void renderOverlayMessage(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        Component message;
        synchronized (this) {
            message = overlayMessageTime > 0 ? overlayMessage : null;
        }
        if (message == null || minecraft.options.hideGui) return;
        graphics.drawString(minecraft.font, message, (graphics.guiWidth() - minecraft.font.width(message)) / 2,
                graphics.guiHeight() - 68, 0xFFFFFFFF, true);
    }

    private void renderChat(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.options.hideGui) return;
        List<Component> messages = chat.getMessages();
        int y = graphics.guiHeight() - 40;
        // The newest ten lines are drawn whatever their age, unlike Minecraft, whose HUD chat
        // fades old lines out unless the chat screen is open.
        for (int i = messages.size() - 1; i >= Math.max(0, messages.size() - CHAT_LINES); i--) {
            graphics.drawString(minecraft.font, messages.get(i), 4, y, 0xFFFFFFFF, true);
            y -= minecraft.font.lineHeight;
        }
    }

    private void renderTabList(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = minecraft.getConnection();
        if (minecraft.options.hideGui || !minecraft.options.keyPlayerList.isDown() || connection == null) return;
        int y = 10;
        for (PlayerInfo info : connection.getListedOnlinePlayers()) {
            String name = info.getProfile().getName();
            graphics.drawString(minecraft.font, name, (graphics.guiWidth() - minecraft.font.width(name)) / 2, y, 0xFFFFFFFF, true);
            y += minecraft.font.lineHeight;
        }
    }
}

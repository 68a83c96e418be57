package com.zalrono.admin.client.chat;

import com.zalrono.admin.client.ClientPlayerData;
import com.zalrono.admin.client.ClientPrefs;
import com.zalrono.admin.client.screen.HudLayer;
import com.zalrono.admin.client.screen.Theme;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;

// Chat on the HUD while the mod's chat replaces the vanilla one: the recent lines of the
// active channel, newest at the bottom, fading out a while after they arrive. The open
// ZalronoChatScreen draws its own scrollback, so the layer steps aside then.
public final class ChatHudOverlay implements HudLayer {
    /**
     * Single shared instance; the constructor is private.
     */
    public static final ChatHudOverlay INSTANCE = new ChatHudOverlay();

    /**
     * Counts wrapped rows, not messages.
     */
    private static final int MAX_ROWS = 10;
    private static final int LINE_H = 9;
    /**
     * A line shows fully for 9 s, then fades over its last second.
     */
    private static final long SHOW_MS = 10_000L;
    private static final long FADE_MS = 1_000L;

    private ChatHudOverlay() {}

    /** Colour (0xRRGGBB) of a channel's chips, tabs and line bars. */
    public static int channelColor(ChatModel.Channel ch) {
        // GLOBAL and any other channel take ACCENT2.
        return switch (ch) {
            case LOCAL -> Theme.SUCCESS;
            case GROUP -> Theme.ACCENT;
            default -> Theme.ACCENT2;
        };
    }

    @Override
    public void render(Gui gui, GuiGraphics g, float pt, int screenWidth, int screenHeight) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.options.hideGui) return;
        // Nothing is drawn while the vanilla chat is in use or the mod's chat screen is open.
        if (!ClientPlayerData.chatActive() || minecraft.screen instanceof ZalronoChatScreen) return;
        ChatModel.Channel ch = ChatModel.activeChannel();
        UUID gid = ChatModel.activeGroupId();
        List<ChatModel.Line> lines = ChatModel.linesFor(ch, gid);
        if (lines.isEmpty()) return;
        Theme.apply("zalrono_neon", 0x8A4DFF, 0x35C8FF);
        Font font = minecraft.font;

        int x = 4;
        int w = ClientPrefs.chatWidth();
        float opacity = (float) ClientPrefs.chatOpacity();
        long now = System.currentTimeMillis();
        // Bottom edge above the hotbar, as the vanilla chat sits.
        int y = screenHeight - 40;
        int rows = 0;
        for (int i = lines.size() - 1; i >= 0 && rows < MAX_ROWS; i--) {
            ChatModel.Line ln = lines.get(i);
            long age = now - ln.receivedAt;
            // Lines are stored in arrival order, so every older line has faded too.
            if (age >= SHOW_MS) break;
            float a = age <= SHOW_MS - FADE_MS ? 1f : (SHOW_MS - age) / (float) FADE_MS;
            // Text starts 6 px in, so wrapping at w - 10 leaves 4 px on the right.
            List<FormattedCharSequence> wl = font.split(ln.display(), w - 10);
            // A line that does not fit keeps its first wrapped rows and loses the rest.
            int n = Math.min(wl.size(), MAX_ROWS - rows);
            // Two extra pixels of padding per block; blocks stack upward from the bottom edge.
            int blockH = n * LINE_H + 2;
            y -= blockH;
            // Only the background follows the opacity setting; mention tint, channel bar and text
            // fade with age alone.
            g.fill(x, y, x + w, y + blockH, Theme.argb(a * opacity * 0.6f, Theme.PANEL_BOT));
            if (ln.mention) g.fill(x, y, x + w, y + blockH, Theme.argb(a * 0.18f, Theme.ACCENT));
            g.fill(x, y, x + 2, y + blockH, Theme.argb(a * 0.9f, channelColor(ln.ch)));
            for (int k = 0; k < n; k++) {
                g.drawString(font, wl.get(k), x + 6, y + 1 + k * LINE_H, Theme.argb(a, Theme.TEXT), false);
            }
            rows += n;
        }
    }
}

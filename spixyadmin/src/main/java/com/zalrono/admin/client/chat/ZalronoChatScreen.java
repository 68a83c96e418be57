/*
 * Draws a chat screen over the game with a scrollback log for the active channel, a row of
 * clickable channel chips, and an input card that wraps a vanilla EditBox driven by
 * CommandSuggestions. Each frame, render lays out the three areas from the bottom of the screen
 * upward, rebuilds the chip hit boxes that mouseClicked later reads, and recomputes the scroll
 * limit that the key and wheel handlers clamp against. Channel state, unread counts and history
 * all live in ChatModel, and switching channel re-runs layoutInput because the channel chip's
 * width changes. On Enter, send routes text to a command, vanilla chat or a C2SChatSend packet,
 * and the screen closes.
 */
package com.zalrono.admin.client.chat;

import com.zalrono.admin.client.ClientPlayerData;
import com.zalrono.admin.client.ClientPrefs;
import com.zalrono.admin.client.screen.Anim;
import com.zalrono.admin.client.screen.Theme;
import com.zalrono.admin.client.screen.Ui;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SChatSend;
import com.zalrono.admin.platform.net.packet.S2CPlayerState;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Glass chat panel: channel chips (with unread badges) · scrollback · styled input.
 * The transport and underlying {@link EditBox}/{@link CommandSuggestions} are vanilla so
 * autocomplete and history keep working; global sends go through the vanilla path.
 */
public final class ZalronoChatScreen extends Screen {
    private static final int MARGIN = 4;
    private static final int CARD_H = 16;
    private static final int LINE_H = 10;

    /**
     * Holds the input text outside the widget so it can be put back whenever init rebuilds the
     * EditBox.
     */
    private String draft;
    private EditBox input;
    private CommandSuggestions commandSuggestions;
    private long openedAt;
    /**
     * Pixel offset from the bottom of the log; 0 shows the newest lines, and larger values reveal
     * older ones.
     */
    private float scroll;
    /**
     * Recomputed in drawScrollback each frame, so the key and wheel handlers clamp against the
     * last rendered content height.
     */
    private float maxScroll;
    /**
     * Rebuilt on every drawTabs call; mouseClicked tests clicks against the chips as they were
     * last drawn.
     */
    private final List<TabHit> tabHits = new ArrayList<>();

    /**
     * Screen bounds of one drawn chip and the channel, plus group id for group chips, that
     * clicking it activates.
     */
    private record TabHit(int x, int y, int w, int h, ChatModel.Channel ch, UUID groupId) {}

    public ZalronoChatScreen(String draft) {
        super(Component.translatable("spixyadmin.chat.title"));
        this.draft = draft == null ? "" : draft;
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    protected void init() {
        this.openedAt = Anim.now();
        ChatModel.validateActive();
        this.input = new EditBox(font, 0, 0, 100, 12, Component.translatable("spixyadmin.chat.placeholder"));
        input.setMaxLength(256);
        input.setBordered(false);
        input.setTextColor(Theme.TEXT);
        input.setHint(Component.translatable("spixyadmin.chat.placeholder"));
        // The value is set before the responder is attached, so the restored draft does not fire
        // onEdited; updateCommandInfo is called directly below instead.
        input.setValue(draft);
        input.setCanLoseFocus(false);
        addRenderableWidget(input);
        // Must come after the EditBox exists, since layoutInput positions it.
        layoutInput();

        this.commandSuggestions = new CommandSuggestions(minecraft, this, input, font,
                false, false, 1, 10, true, 0xD0000000);
        commandSuggestions.updateCommandInfo();
        input.setResponder(this::onEdited);
        setFocused(input);
        input.setFocused(true);
    }

    private void onEdited(String text) {
        // Store every edit so the text survives the next init.
        this.draft = text;
        if (commandSuggestions != null) {
            commandSuggestions.setAllowSuggestions(true);
            commandSuggestions.updateCommandInfo();
        }
    }

    private void layoutInput() {
        // Places the edit box between the channel chip on the left and the hint chip on the right.
        // Example: width 400, tag chip 40, hint chip 60 gives editX = 4+3+40+6 = 53 and editW =
        // 4+392-3-60-6-53 = 274; the width never drops below 60.
        int barX = MARGIN, barW = width - MARGIN * 2;
        int cardY = height - MARGIN - CARD_H;
        int tagW = Ui.chipWidth(font, channelLabel());
        int hintW = Ui.chipWidth(font, hintLabel());
        int editX = barX + 3 + tagW + 6;
        int editW = barX + barW - 3 - hintW - 6 - editX;
        input.setX(editX);
        input.setY(cardY + 4);
        input.setWidth(Math.max(60, editW));
    }

    @Override public void tick() { /* no-op */ }

    @Override
    public void render(GuiGraphics g, int mx, int my, float a) {
        Theme.apply("zalrono_neon", 0x8A4DFF, 0x35C8FF);
        ChatModel.validateActive();
        // Fades in over 120 Anim progress units after init; with animations off it is fully opaque
        // at once.
        float alpha = Theme.FX_ANIMATIONS ? Anim.easeOutCubic(Anim.progress(openedAt, 120)) : 1f;
        float opacity = (float) ClientPrefs.chatOpacity();

        int barX = MARGIN, barW = width - MARGIN * 2;
        int cardY = height - MARGIN - CARD_H;
        // Layout runs bottom-up. Example with height 240: cardY = 220, tabsY = 204, logTop = 200,
        // logH = min(96, 192) = 96, logY = 104.
        int tabsY = cardY - 16;
        int logW = Math.min(barW, 330);
        int logTop = tabsY - 4;
        int logH = Math.min((int) (height * 0.40f), logTop - 8);
        int logY = logTop - logH;

        g.pose().pushPose();
        // Slides the panel up from 8 pixels lower as alpha reaches 1.
        g.pose().translate(0, (1f - alpha) * 8f, 0);

        drawScrollback(g, barX, logY, logW, logH, alpha, opacity);
        drawTabs(g, barX, tabsY, alpha, mx, my);
        drawInputCard(g, barX, cardY, barW, alpha);

        for (Renderable r : this.renderables) r.render(g, mx, my, a);
        g.pose().popPose();

        // Drawn after popPose so the suggestion popup is not shifted by the slide-in translate.
        commandSuggestions.render(g, mx, my);
    }

    // Input card: active channel chip plus key hint.
    private void drawInputCard(GuiGraphics g, int barX, int cardY, int barW, float alpha) {
        Ui.fillRounded(g, barX - 1, cardY - 1, barW + 2, CARD_H + 2, 7, Theme.argb(alpha * 0.9f, Theme.BORDER));
        Ui.fillRounded(g, barX, cardY, barW, CARD_H, 6, Theme.argb(alpha * 0.92f, Theme.PANEL_TOP));
        Component tag = channelLabel();
        Ui.chip(g, font, tag, barX + 3, cardY + 2, channelColor(), alpha);
        Component hint = hintLabel();
        Ui.chip(g, font, hint, barX + barW - 3 - Ui.chipWidth(font, hint), cardY + 2, Theme.TEXT_FAINT, alpha * 0.9f);
    }

    private void drawTabs(GuiGraphics g, int x, int y, float alpha, int mx, int my) {
        tabHits.clear();
        int cx = x;
        for (Object[] row : channelEntries()) {
            ChatModel.Channel ch = (ChatModel.Channel) row[0];
            UUID gid = (UUID) row[1];
            // A group chip only counts as active when its group id also matches the active group,
            // since several group chips share the GROUP channel.
            boolean active = ch == ChatModel.activeChannel()
                    && (ch != ChatModel.Channel.GROUP || Objects.equals(gid, ChatModel.activeGroupId()));
            int tc = colorOf(ch);
            Component label = labelOf(ch, gid);
            // The active chip never shows a badge, and counts above 99 are shown as "99+".
            int unread = active ? 0 : ChatModel.unread(ch, gid);
            Component text = unread > 0
                    ? label.copy().append(Component.literal(" " + (unread > 99 ? "99+" : unread)))
                    : label;
            int w = Ui.chipWidth(font, text);
            // Chips that would run past the right edge are dropped, along with every chip after
            // them, so no hit box exists for them.
            if (cx + w > x + width - MARGIN * 2) break;
            boolean hot = Ui.inside(mx, my, cx, y, w, 12);
            if (active) Ui.fillRounded(g, cx - 1, y - 1, w + 2, 14, 7, Theme.argb(alpha * 0.50f, tc));
            Ui.fillRounded(g, cx, y, w, 12, 6, Theme.argb(alpha * (active ? 0.45f : (hot ? 0.28f : 0.16f)), tc));
            g.drawString(font, text, cx + 5, y + 2, Theme.argb(alpha, active ? Theme.TEXT : tc), false);
            tabHits.add(new TabHit(cx, y, w, 12, ch, gid));
            cx += w + 4;
        }
    }

    private void drawScrollback(GuiGraphics g, int x, int y, int w, int h, float alpha, float opacity) {
        ChatModel.Channel ch = ChatModel.activeChannel();
        UUID gid = ChatModel.activeGroupId();
        // Called every frame, so the visible channel's unread count stays at zero while the screen
        // is open.
        ChatModel.markRead(ch, gid);
        // Panel opacity follows the chat opacity preference but never goes below 0.45 of the fade
        // alpha.
        Ui.fillRounded(g, x, y, w, h, 6, Theme.argb(alpha * Math.max(0.45f, opacity * 0.7f), Theme.PANEL_BOT));

        List<ChatModel.Line> lines = ChatModel.linesFor(ch, gid);
        if (lines.isEmpty()) {
            // Reset so a later channel with content starts at the newest line.
            maxScroll = 0; scroll = 0;
            Component empty = Component.translatable("spixyadmin.chat.empty");
            g.drawString(font, empty, x + (w - font.width(empty)) / 2, y + h / 2 - 4,
                    Theme.argb(alpha * 0.8f, Theme.TEXT_FAINT), false);
            return;
        }

        int textW = w - 18;
        List<List<FormattedCharSequence>> wrapped = new ArrayList<>(lines.size());
        int total = 0;
        for (ChatModel.Line ln : lines) {
            List<FormattedCharSequence> wl = font.split(ln.display(), textW);
            wrapped.add(wl);
            // Each message takes its wrapped lines at 10 pixels, 4 pixels of padding and a 2-pixel
            // gap. Example: messages wrapping to 1, 2 and 1 lines total 16+26+16 = 58, under the
            // 88 visible pixels of a 96-high log, so maxScroll is 0.
            total += wl.size() * LINE_H + 4 + 2;
        }
        maxScroll = Math.max(0, total - (h - 8));
        scroll = Mth.clamp(scroll, 0, maxScroll);

        g.enableScissor(x + 2, y + 2, x + w - 2, y + h - 2);
        // Drawing starts at the bottom edge, pushed down by scroll, and walks from the newest
        // message to the oldest.
        int cy = y + h - 4 + Math.round(scroll);
        for (int i = lines.size() - 1; i >= 0; i--) {
            ChatModel.Line ln = lines.get(i);
            List<FormattedCharSequence> wl = wrapped.get(i);
            int blockH = wl.size() * LINE_H + 4;
            cy -= blockH;
            // Blocks still below the visible area are skipped but their gap is still subtracted,
            // so later blocks land where they would with no clipping.
            if (cy >= y + h) { cy -= 2; continue; }
            // Once a block is entirely above the top, all older ones are too, so the loop stops.
            if (cy + blockH < y) break;
            if (ln.mention) Ui.fillRounded(g, x + 3, cy, w - 8, blockH, 3, Theme.argb(alpha * 0.18f, Theme.ACCENT));
            Ui.fillRounded(g, x + 4, cy + 1, 2, blockH - 2, 1, Theme.argb(alpha * 0.9f, colorOf(ln.ch)));
            int ly = cy + 2;
            for (FormattedCharSequence sf : wl) { g.drawString(font, sf, x + 10, ly, Theme.argb(alpha, Theme.TEXT), false); ly += LINE_H; }
            cy -= 2;
        }
        g.disableScissor();
        Ui.fadeMask(g, x + 2, y + 2, w - 4, 10, true, alpha);
        // Passes maxScroll - scroll so the thumb sits at the bottom when the newest lines are
        // shown.
        Ui.scrollbar(g, x + w - 5, y + 3, y + h - 3, maxScroll - scroll, maxScroll, alpha);
    }

    @Override
    public boolean keyPressed(int key, int code, int mods) {
        // The suggestion popup gets keys first, so its own navigation wins over channel cycling
        // and history.
        if (commandSuggestions.keyPressed(key, code, mods)) return true;
        // This key cycles channels, backwards with Shift, except while a command is typed, when it
        // is left to the suggestions.
        if (key == 258 && !input.getValue().startsWith("/")) {
            ChatModel.cycleChannel(hasShiftDown() ? -1 : 1);
            layoutInput();
            return true;
        }
        // Anything the base screen or the focused box consumes stops here, before the send and
        // history keys.
        if (super.keyPressed(key, code, mods)) return true;

        if (key == 257 || key == 335) { // Enter / numpad enter
            send(input.getValue());
            // The screen closes after Enter even when send drops empty text.
            minecraft.setScreen(null);
            return true;
        }
        // These two keys step through ChatModel's send history; a null result leaves the input
        // unchanged.
        if (key == 265) { String p = ChatModel.historyPrev(); if (p != null) input.setValue(p); return true; }
        if (key == 264) { String n = ChatModel.historyNext(); if (n != null) input.setValue(n); return true; }
        // Paging uses pageStep, and Math.max guards the clamp's upper bound.
        if (key == 266) { scroll = Mth.clamp(scroll + pageStep(), 0, Math.max(0, maxScroll)); return true; }
        if (key == 267) { scroll = Mth.clamp(scroll - pageStep(), 0, Math.max(0, maxScroll)); return true; }
        return false;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (commandSuggestions.mouseClicked((int) mx, (int) my, button)) return true;
        if (button == 0) {
            for (TabHit t : tabHits) {
                if (Ui.inside(mx, my, t.x, t.y, t.w, t.h)) {
                    // The active channel changes in ChatModel, and the next render repaints the
                    // chips.
                    ChatModel.setActive(t.ch, t.groupId);
                    layoutInput();
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Wheel deltas are clamped to one notch so fast scrolling moves at most one step per
        // event.
        double dir = Mth.clamp(dy, -1, 1);
        if (commandSuggestions.mouseScrolled(dir)) return true;
        // Moves 30 pixels a notch, or a finer 10 with Shift; wheel-up raises scroll and reveals
        // older lines.
        float step = hasShiftDown() ? 10 : 30;
        scroll = Mth.clamp(scroll + (float) dir * step, 0, Math.max(0, maxScroll));
        return true;
    }

    private float pageStep() {
        // Matches the log height limit from render without the log-top bound. Example: height 240
        // gives 96 - 12 = 84, and never less than 30.
        int h = (int) (height * 0.40f);
        return Math.max(30, h - 12);
    }

    private void send(String msg) {
        String text = msg == null ? "" : msg.trim();
        // Blank or whitespace-only input sends nothing and is not added to history.
        if (text.isEmpty()) return;
        // Also record in the vanilla recent-chat list.
        minecraft.gui.getChat().addRecentChat(text);
        // History is recorded before the player check, so text is kept even if there is no player
        // to send it.
        ChatModel.pushHistory(text);

        LocalPlayer me = minecraft.player;
        if (me == null) return;

        if (text.startsWith("/")) {
            // The leading slash is stripped because sendCommand takes the command without it.
            me.connection.sendCommand(text.substring(1));
            return;
        }
        ChatModel.Channel ch = ChatModel.activeChannel();
        if (ch == ChatModel.Channel.GLOBAL) {
            me.connection.sendChat(text);
            return;
        }
        C2SChatSend.Channel wc = ch == ChatModel.Channel.GROUP
                ? C2SChatSend.Channel.GROUP : C2SChatSend.Channel.LOCAL;
        Net.toServer(new C2SChatSend(wc, ch == ChatModel.Channel.GROUP ? ChatModel.activeGroupId() : null, text));
    }

    // ---- channel chrome helpers --------------------------------------------------------

    /** Visible channel entries as {channel, groupIdOrNull}. */
    private static List<Object[]> channelEntries() {
        var out = new ArrayList<Object[]>();
        // GLOBAL is listed unconditionally; LOCAL and one entry per group depend on flags in the
        // last received player state.
        out.add(new Object[]{ChatModel.Channel.GLOBAL, null});
        S2CPlayerState st = ClientPlayerData.state();
        if (st != null && st.has(S2CPlayerState.F_CHAT)) {
            out.add(new Object[]{ChatModel.Channel.LOCAL, null});
        }
        if (st != null && st.has(S2CPlayerState.F_GROUPS)) {
            for (S2CPlayerState.GroupDto g : st.groups()) {
                out.add(new Object[]{ChatModel.Channel.GROUP, g.id()});
            }
        }
        return out;
    }

    private Component channelLabel() {
        return labelOf(ChatModel.activeChannel(), ChatModel.activeGroupId());
    }

    private static Component labelOf(ChatModel.Channel ch, UUID gid) {
        return switch (ch) {
            case LOCAL -> Component.translatable("spixyadmin.chat.local");
            case GROUP -> {
                S2CPlayerState st = ClientPlayerData.state();
                if (st != null) {
                    for (S2CPlayerState.GroupDto g : st.groups()) {
                        // Shows the group's own name when the id is found in the current player
                        // state, or a generic group label otherwise.
                        if (g.id().equals(gid)) yield Component.literal(g.name());
                    }
                }
                yield Component.translatable("spixyadmin.chat.group");
            }
            // Covers GLOBAL and any other channel not matched above.
            default -> Component.translatable("spixyadmin.chat.global");
        };
    }

    private static Component hintLabel() {
        return Component.translatable("spixyadmin.chat.hint_tab");
    }

    private int channelColor() {
        return colorOf(ChatModel.activeChannel());
    }

    private static int colorOf(ChatModel.Channel ch) {
        // Shares the HUD overlay's colours so chips and scrollback bars match what the overlay
        // shows.
        return ChatHudOverlay.channelColor(ch);
    }
}

/*
 * Draws a floating objective panel for the quest, event or guide step that the client adventure
 * state marks as tracked. It draws only when the state's pro() is true and no screen or debug
 * overlay is showing. render turns the tracked key into a quest-shaped record and a progress
 * value, then lays out wrapped title and goal lines, an optional note, a progress label and a bar.
 * Static fields carry state between frames (the last key, the last progress, the eased bar fill
 * and timestamps) so the bar moves smoothly and a completion plays a sound and flashes once.
 */
package com.zalrono.admin.client.adventure;

import com.zalrono.admin.client.ClientPrefs;
import com.zalrono.admin.client.screen.HudLayer;
import com.zalrono.admin.client.screen.Theme;
import com.zalrono.admin.client.screen.Ui;
import com.zalrono.admin.core.adventure.Adventure;
import com.zalrono.admin.core.adventure.AdventureState;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/** Objective panel for the tracked quest, event or guide step, with progress feedback. */
public final class QuestHud {
    /**
     * Tracked key drawn on the last frame; a different key restarts the animation state.
     */
    private static String key = "";
    /**
     * Progress seen on the last frame, compared with the goal to find the frame on which it is
     * first reached.
     */
    private static int previous;
    /**
     * Bar fill currently drawn, eased toward the true fraction each frame.
     */
    private static float shown;
    /**
     * System.nanoTime of the previous render, or 0 before the first, used for the frame delta.
     */
    private static long lastFrame;
    /**
     * nanoTime when the goal was reached, or 0 when no completion flash is pending.
     */
    private static long completionAt;

    private QuestHud() {}
    public static void reset() { key = ""; previous = 0; shown = 0; completionAt = 0; lastFrame = 0; }

    public static final HudLayer INSTANCE = (gui, g, t, width, height) -> {
        var minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.options.hideGui
                || minecraft.getDebugOverlay().showDebugScreen() || minecraft.screen != null) return;
        render(g, width, height);
    };

    public static void render(GuiGraphics g, int width, int height) {
        var minecraft = Minecraft.getInstance();
        AdventureState s = ClientAdventure.state;
        if (s == null || !s.pro() || s.tracked().isEmpty()) return;
        Adventure.Quest quest = null; int progress = 0; String extra = "";
        // Keys carry a type prefix, so a quest id matches only with q:, an event id with e: and a
        // lesson step with t:; a match in a later check overwrites an earlier one.
        for (var row : s.quests()) if (s.tracked().equals("q:" + row.quest().id())) {
            quest = row.quest(); progress = row.progress();
        }
        for (var row : s.events()) if (s.tracked().equals("e:" + row.event().id())) {
            var e = row.event();
            // Wrapping the event in a Quest record lets the drawing code below handle a single
            // shape.
            quest = new Adventure.Quest(e.id(), e.title(), e.description(), e.icon(), e.goal(), e.prize(), true);
            // Community events fill the bar with the shared total, and the note shows the player's
            // own contribution against the minimum; an event that has not started replaces that
            // note with a countdown.
            progress = e.mode() == Adventure.EventMode.COMMUNITY ? row.total() : row.progress();
            if (e.mode() == Adventure.EventMode.COMMUNITY)
                extra = AdventureUi.tr("contribution", row.progress(), e.minimum()).getString();
            if (ClientAdventure.now() < e.starts()) extra = AdventureUi.tr("starts_in", AdventureUi.remaining(e.starts() - ClientAdventure.now())).getString();
        }
        if (s.lesson() != null && s.lesson().step() != null && s.tracked().equals("t:" + s.lesson().step().id())) {
            quest = s.lesson().step(); progress = s.lesson().progress();
        }
        if (quest == null) return;

        long frame = System.nanoTime();
        float target = (float) progress / quest.goal().amount();
        boolean reset = !key.equals(s.tracked());
        // On a new key the bar jumps straight to the target and previous takes the current
        // progress, so switching to an already complete objective neither animates nor plays the
        // sound.
        if (reset) { key = s.tracked(); shown = target; previous = progress; completionAt = 0; }
        // Fires only on the frame where progress crosses from below the goal to at or above it.
        if (previous < quest.goal().amount() && progress >= quest.goal().amount()) {
            completionAt = frame;
            if (ClientPrefs.sounds()) minecraft.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.15f, 0.35f));
        }
        previous = progress;

        // Delta is 0 on the first frame and capped at 0.1 s so a pause doesn't make the bar leap;
        // easing by 1 - e^(-16dt) does not depend on frame rate, e.g. dt 0.05 moves shown about
        // 55% of the remaining gap.
        float dt = lastFrame == 0 ? 0 : Math.min(0.1f, (frame - lastFrame) / 1_000_000_000f);
        lastFrame = frame;
        shown = ClientPrefs.animations()
                ? shown + (target - shown) * (1f - (float) Math.exp(-dt * 16f)) : target;

        // Theme and effect flags are global, so they are applied again every frame before drawing.
        Theme.apply("zalrono_neon", 0x8a4dff, 0x35c8ff);
        Theme.FX_GLOW = ClientPrefs.glow(); Theme.FX_ANIMATIONS = ClientPrefs.animations();
        int panelWidth = Math.min(248, width - 20); var font = minecraft.font;
        List<FormattedCharSequence> titleLines = font.split(AdventureUi.text(quest.title()), panelWidth - 24);
        List<FormattedCharSequence> goalLines = font.split(AdventureUi.goal(quest.goal()), panelWidth - 24);
        int footer = extra.isEmpty() ? 0 : 14;
        // The base 45 px covers padding, the progress text and the bar; title and goal each add at
        // most two 12 px lines, e.g. one title line, two goal lines and a note give 45+12+24+14 =
        // 95.
        int panelHeight = 45 + Math.min(2, titleLines.size()) * 12
                + Math.min(2, goalLines.size()) * 12 + footer;
        // The saved position is clamped to keep a 10 px right margin, e.g. width 300 and a 248
        // panel cap x at 42; y is capped at height minus 120 whatever the panel height.
        int x = Math.min(ClientPrefs.questHudX(), Math.max(10, width - panelWidth - 10));
        int y = Math.min(ClientPrefs.questHudY(), Math.max(10, height - 120));
        Ui.panel(g, x, y, panelWidth, panelHeight, 1f);
        int top = y + 10;
        for (int i = 0; i < Math.min(2, titleLines.size()); i++, top += 12)
            g.drawString(font, titleLines.get(i), x + 12, top, opaque(Theme.TEXT), false);
        for (int i = 0; i < Math.min(2, goalLines.size()); i++, top += 12)
            g.drawString(font, goalLines.get(i), x + 12, top, opaque(Theme.TEXT_DIM), false);
        if (!extra.isEmpty()) {
            g.drawString(font, font.plainSubstrByWidth(extra, panelWidth - 24), x + 12, top,
                    opaque(Theme.TEXT_DIM), false);
            top += 14;
        }
        boolean completed = progress >= quest.goal().amount();
        g.drawString(font, AdventureUi.progressText(quest.goal(), progress), x + 12, top + 2,
                opaque(completed ? Theme.SUCCESS : Theme.ACCENT2), false);
        Ui.progressBar(g, x + 12, top + 17, panelWidth - 24, 5, shown, 1f,
                completed ? Theme.SUCCESS : Theme.ACCENT2, System.currentTimeMillis());
        // The completion stripe along the top edge lasts two seconds and shows only with glow on;
        // with animations it fades linearly from full to zero, otherwise it stays at half alpha.
        if (completionAt > 0 && frame - completionAt < 2_000_000_000L && ClientPrefs.glow()) {
            float alpha = ClientPrefs.animations() ? (float) (1 - (frame - completionAt) / 2_000_000_000.0) : 0.5f;
            g.fill(x + 8, y, x + panelWidth - 8, y + 2, Theme.argb(alpha, Theme.SUCCESS));
        }
    }

    /**
     * Forces the alpha byte to full so theme colours given as plain RGB draw visibly.
     */
    private static int opaque(int color) { return 0xff000000 | color; }
}

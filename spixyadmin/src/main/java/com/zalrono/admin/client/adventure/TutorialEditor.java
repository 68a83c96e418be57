/*
 * Edits a guide's enabled flag, title, introduction and ordered list of steps, keeping them in
 * local fields until Publish. Steps open in QuestEditor, whose callback replaces or appends the
 * step, and rebuild redraws the rows after each change. Publishing builds a Tutorial from the
 * fields, validates it and sends it as a save operation; any construction or validation error
 * shows a footer instead.
 */
package com.zalrono.admin.client.adventure;

import com.zalrono.admin.client.screen.Theme;
import com.zalrono.admin.core.adventure.Adventure;
import com.zalrono.admin.platform.net.packet.C2SAdventure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;

/** Ordered guide editor with button-based step reordering. */
public final class TutorialEditor extends AdventureUi {
    private boolean enabled; private String name, introduction;
    /**
     * Mutable copy, so reordering and deleting never touch the passed tutorial.
     */
    private final List<Adventure.Quest> steps;

    public TutorialEditor(Screen parent, Adventure.Tutorial tutorial) {
        super(parent, tr("guide_edit"));
        enabled = tutorial.enabled(); name = text(tutorial.title()).getString();
        introduction = text(tutorial.introduction()).getString();
        steps = new ArrayList<>(tutorial.steps());
    }

    @Override protected void build() {
        rowButton(tr(enabled ? "enabled" : "disabled"), () -> { enabled = !enabled; rebuild(); }, enabled);
        field("title", name, 64, value -> name = value);
        field("introduction", introduction, 512, value -> introduction = value);
        paragraph(tr("guide_sequence_hint"), Theme.TEXT_DIM);
        for (int i = 0; i < steps.size(); i++) {
            int index = i; Adventure.Quest step = steps.get(i);
            // The callback writes back to the index captured for this row.
            rowButton(tr("step_title", i + 1, text(step.title())),
                    () -> minecraft.setScreen(new QuestEditor(this, step, true,
                            value -> steps.set(index, value))), false);
            // Three equal buttons share one row with 6 px gaps, e.g. w 300 gives width 86 at x+14,
            // x+106 and x+198.
            int buttonW = (w - 40) / 3;
            // Disabled at the ends so swaps never reach index -1 or size.
            button(x + 14, cursor, buttonW, tr("up"), () -> { Collections.swap(steps, index, index - 1); rebuild(); }, false, true)
                    .active = i > 0;
            button(x + 20 + buttonW, cursor, buttonW, tr("down"), () -> { Collections.swap(steps, index, index + 1); rebuild(); }, false, true)
                    .active = i + 1 < steps.size();
            button(x + 26 + buttonW * 2, cursor, buttonW, tr("delete"), () -> { steps.remove(index); rebuild(); }, false, true);
            // These buttons are placed directly, so the layout cursor is advanced by hand.
            cursor += 34;
        }
        // Capped at 16 steps; a new step is appended at the end.
        if (steps.size() < 16) rowButton(tr("step_new"), () -> minecraft.setScreen(
                new QuestEditor(this, QuestEditor.fresh(true), true, steps::add)), false);
        paragraph(tr("guide_publish_hint"), Theme.TEXT_DIM);
        rowButton(tr("publish_guide"), () -> {
            try {
                // List.copyOf gives the record an unmodifiable snapshot of the steps.
                var tutorial = new Adventure.Tutorial(enabled, name, introduction, List.copyOf(steps));
                tutorial.validate();
                submit(C2SAdventure.Op.TUTORIAL_SAVE, "", tutorial);
            } catch (RuntimeException exception) { footer(tr("invalid_fields")); }
        }, true);
    }
}

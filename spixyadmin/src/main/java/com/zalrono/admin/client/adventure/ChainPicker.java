/*
 * Lists quests that can serve as the prerequisite of the quest being edited, plus a "none" row. A
 * choice is passed to the save callback as a quest id, or "" for none, and the screen returns to
 * its parent. Options are dropped when they are the edited quest itself, disabled, already the
 * prerequisite of a different quest, or when following their prerequisites leads back to the
 * edited quest. Without state or catalog, only the "none" row appears.
 */
package com.zalrono.admin.client.adventure;

import com.zalrono.admin.client.screen.Theme;
import com.zalrono.admin.core.adventure.Adventure;
import com.zalrono.admin.core.adventure.AdventureState;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;

/** Picks the prerequisite quest of a chain level. */
final class ChainPicker extends AdventureUi {
    /**
     * id is the quest being edited. selected is its current prerequisite, with "" meaning none,
     * and it marks which row is highlighted.
     */
    private final String id;
    private final String selected;
    private final Consumer<String> save;

    ChainPicker(
            Screen parent,
            String id,
            String selected,
            Consumer<String> save) {
        super(parent, tr("chain_title"));
        this.id = id;
        this.selected = selected;
        this.save = save;
    }

    @Override
    protected void build() {
        paragraph(tr("chain_hint"), Theme.TEXT_DIM);
        rowButton(
                tr("chain_none"),
                () -> choose(""),
                selected.isEmpty());
        AdventureState state = ClientAdventure.state;
        if (state == null || state.catalog() == null) {
            return;
        }
        List<Adventure.Quest> quests =
                state.catalog().quests();
        for (Adventure.Quest option : quests) {
            // A quest can feed only one other quest. An option already used by a different quest
            // is hidden, but the one this quest already points to stays listed.
            if (option.id().equals(id)
                    || !option.enabled()
                    || quests.stream().anyMatch(other ->
                    other
                            .prerequisite()
                            .equals(
                                    option
                                            .id())
                            &&
                            !other.id().equals(
                                    id))) {
                continue;
            }
            // Skip options whose prerequisite chain already leads back to this quest.
            Adventure.Quest current = option;
            // The seen set stops the walk if the existing data already loops. The walk also stops
            // when a prerequisite id matches no quest. For example, when editing C, option A needs
            // B and B needs C, so reaching B sets cycle.
            boolean cycle = false;
            Set<String> seen = new HashSet<>();
            while (current != null
                    && seen.add(current.id())) {
                if (current
                        .prerequisite()
                        .equals(id)) {
                    cycle = true;
                    break;
                }
                String previous =
                        current.prerequisite();
                current = quests.stream()
                        .filter(quest ->
                                quest.id()
                                        .equals(previous))
                        .findFirst()
                        .orElse(null);
            }
            if (!cycle) {
                rowButton(
                        text(option.title()),
                        () -> choose(option.id()),
                        option.id().equals(selected));
            }
        }
    }

    /**
     * The value is saved before going back, so the parent screen sees the new prerequisite when it
     * rebuilds.
     */
    private void choose(String value) {
        save.accept(value);
        minecraft.setScreen(parent);
    }
}

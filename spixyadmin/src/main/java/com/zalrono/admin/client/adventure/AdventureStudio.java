/*
 * Owner tool for editing the adventure catalog in ClientAdventure.state. Its four tabs cover
 * quests, board rotation, events and the guide. build first gates on loading, then on ownership,
 * where it shows setup help and a copy-command button, then on pro and catalog, where it shows a
 * preview. After that it draws the chosen tab. Tabs open editor screens with this screen as
 * parent, or send template and preset actions straight to the server. The screen rebuilds whenever
 * changedAt moves, and preset actions go through confirm first.
 */
package com.zalrono.admin.client.adventure;

import com.zalrono.admin.client.screen.Theme;
import com.zalrono.admin.core.adventure.Adventure;
import com.zalrono.admin.core.adventure.AdventureState;
import com.zalrono.admin.core.adventure.AdventureTemplates;
import com.zalrono.admin.platform.net.packet.C2SAdventure;

import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;

/** Pro Studio for Quests, Events, Guide and board-wide rotation. */
public final class AdventureStudio extends AdventureUi {
    /**
     * An index into the tabs array in build: 0 is quests, 1 rotation, 2 events and 3 guide.
     */
    private int page;
    /**
     * The changedAt value last built from. -1 makes the first beforeRender rebuild unless
     * changedAt is also -1.
     */
    private long seen = -1L;

    public AdventureStudio(Screen parent) {
        super(parent, tr("studio_title"));
    }

    @Override
    protected boolean hasTabs() {
        return true;
    }

    @Override
    protected void init() {
        super.init();
        ClientAdventure.action(C2SAdventure.Op.STATE, "", null);
    }

    /**
     * Only server changes trigger a rebuild here. Unlike AdventureScreen, nothing on this screen
     * counts down.
     */
    @Override
    protected void beforeRender() {
        if (seen != ClientAdventure.changedAt) {
            seen = ClientAdventure.changedAt;
            rebuild();
        }
    }

    @Override
    protected void build() {
        AdventureState state = ClientAdventure.state;
        String[] tabs = {
            "tab_quests",
            "rotation",
            "tab_events",
            "tab_guide"
        };
        // Four tabs with 4 px gaps. For example, w=320 gives tabW 71 and tabs at x+12, x+87, x+162
        // and x+237, with the last ending at x+308.
        int tabW = (w - 36) / tabs.length;
        for (int i = 0; i < tabs.length; i++) {
            final int tabId = i;
            button(
                    x + 12 + i * (tabW + 4),
                    y + 38,
                    tabW,
                    tr(tabs[i]),
                    () -> {
                        page = tabId;
                        scroll = 0;
                        rebuild();
                    },
                    page == i,
                    false);
        }
        if (state == null) {
            paragraph(tr("loading"), Theme.TEXT_DIM);
            return;
        }
        // Ownership is checked before pro, so someone who is not the owner never sees the upsell
        // or the catalog.
        if (!state.owner()) {
            paragraph(tr("owner_only"), Theme.TEXT);
            paragraph(
                    tr(state.ownerConfigured()
                            ? "owner_only_hint"
                            : "owner_setup"),
                    Theme.TEXT_DIM);
            // When no owner is set yet, the player can copy a command line that names their own
            // UUID. The player check avoids a null reference when no player is present.
            if (!state.ownerConfigured() && minecraft.player != null) {
                rowButton(
                        tr("copy_owner_command"),
                        () -> minecraft.keyboardHandler
                                .setClipboard(
                                        "spixyadmin owner "
                                                + minecraft.player
                                                .getStringUUID()),
                        false);
            }
            return;
        }
        // A missing catalog is treated the same as no pro, because every tab below reads it.
        if (!state.pro() || state.catalog() == null) {
            paragraph(tr("pro_title"), Theme.ACCENT2);
            paragraph(tr("pro_body"), Theme.TEXT);
            for (String key : List.of(
                    "preview_quests",
                    "preview_events",
                    "preview_guide")) {
                // Adds 7 px of extra spacing before each of the three preview lines.
                cursor += 7;
                paragraph(tr(key), Theme.TEXT_DIM);
            }
            rowButton(
                    tr("get_pro"),
                    () -> Util.getPlatform().openUri(
                            "https://pro-store.example/dashboard/mods"),
                    true);
            return;
        }
        AdventureState.OwnerCatalog catalog =
                state.catalog();
        switch (page) {
            // The quest tab offers a blank quest, the template pack (labelled with its size), two
            // fixed chains sent as the CHAIN_ADD arguments "home" and "clans", and one editor row
            // per catalog quest.
            case 0 -> {
                paragraph(tr("catalog_hint"), Theme.TEXT_DIM);
                rowButton(
                        tr("quest_new"),
                        () -> minecraft.setScreen(
                                new QuestEditor(
                                        this,
                                        QuestEditor.fresh(
                                                false),
                                        false,
                                        null)),
                        true);
                rowButton(
                        tr(
                                "add_templates",
                                AdventureTemplates.quests()
                                        .size()),
                        () -> ClientAdventure.action(
                                C2SAdventure
                                        .Op
                                        .TEMPLATES_ADD,
                                "",
                                null),
                        false);
                rowButton(
                        tr("chain_home_template"),
                        () -> ClientAdventure.action(
                                C2SAdventure
                                        .Op
                                        .CHAIN_ADD,
                                "home",
                                null),
                        false);
                rowButton(
                        tr("chain_clan_template"),
                        () -> ClientAdventure.action(
                                C2SAdventure
                                        .Op
                                        .CHAIN_ADD,
                                "clans",
                                null),
                        false);
                for (Adventure.Quest quest
                        : catalog.quests()) {
                    rowButton(
                            tr(
                                    "catalog_row",
                                    text(quest.title()),
                                    tr(quest.enabled()
                                            ? "enabled"
                                            : "disabled")),
                            () -> minecraft.setScreen(
                                    new QuestEditor(
                                            this,
                                            quest,
                                            false,
                                            null)),
                            false);
                }
                // The template hint appears below the buttons only when the catalog has no quests.
                if (catalog.quests().isEmpty()) {
                    paragraph(
                            tr("templates_hint"),
                            Theme.TEXT_DIM);
                }
            }
            case 1 -> {
                paragraph(
                        tr("rotation_hint"),
                        Theme.TEXT_DIM);
                // The rotation editor starts from the current board, so any field left alone keeps
                // its value.
                rowButton(
                        tr("rotation_custom"),
                        () -> minecraft.setScreen(
                                new RotationEditor(
                                        this,
                                        catalog.board())),
                        true);
                paragraph(tr("templates"), Theme.TEXT);
                paragraph(
                        tr(
                                "template_pool",
                                AdventureTemplates
                                        .quests()
                                        .size()),
                        Theme.TEXT_DIM);
                // Presets 0 to 3 go through a confirm screen and are sent as their index in string
                // form, such as "2".
                for (int i = 0; i < 4; i++) {
                    final int preset = i;
                    rowButton(
                            tr("preset_" + i),
                            () -> confirm(
                                    "rotation_confirm",
                                    () -> ClientAdventure
                                            .action(
                                                    C2SAdventure
                                                            .Op
                                                            .PRESET,
                                                    String
                                                            .valueOf(
                                                                    preset),
                                                    null)),
                            false);
                }
            }
            case 2 -> {
                paragraph(
                        tr("events_hint"),
                        Theme.TEXT_DIM);
                // Templates 0 to 2 open an EventEditor with a fresh event from EventEditor.fresh.
                // Catalog events below open the stored event.
                for (int i = 0; i < 3; i++) {
                    final int template = i;
                    rowButton(
                            tr(
                                    "event_template_"
                                            + i),
                            () -> minecraft.setScreen(
                                    new EventEditor(
                                            this,
                                            EventEditor.fresh(
                                                    template))),
                            true);
                }
                for (Adventure.Event event
                        : catalog.events()) {
                    rowButton(
                            text(event.title()),
                            () -> minecraft.setScreen(
                                    new EventEditor(
                                            this,
                                            event)),
                            false);
                }
            }
            case 3 -> {
                paragraph(
                        tr("guide_editor_hint"),
                        Theme.TEXT_DIM);
                // One editor serves the current tutorial and both templates. Only the object it
                // starts from differs.
                rowButton(
                        tr("guide_edit"),
                        () -> minecraft.setScreen(
                                new TutorialEditor(
                                        this,
                                        catalog.tutorial())),
                        true);
                rowButton(
                        tr("guide_template"),
                        () -> minecraft.setScreen(
                                new TutorialEditor(
                                        this,
                                        AdventureTemplates
                                                .tutorial())),
                        false);
                rowButton(
                        tr("cinema_template"),
                        () -> minecraft.setScreen(
                                new TutorialEditor(
                                        this,
                                        AdventureTemplates
                                                .cinematicTutorial())),
                        false);
                // Opens the player screen on the guide tab with the studio as parent, so closing
                // it comes back here.
                rowButton(
                        tr("preview_player"),
                        () -> minecraft.setScreen(
                                new AdventureScreen(
                                        this,
                                        AdventureScreen
                                                .Page.GUIDE)),
                        false);
            }
            // Any page value outside 0 to 3 draws no tab body, only the footer.
            default -> {
            }
        }
        footer(tr("studio_footer"));
    }

    /**
     * Shows a yes/no screen with the given message key. Yes runs the action, and either answer
     * returns to this studio.
     */
    void confirm(String key, Runnable action) {
        minecraft.setScreen(new ConfirmScreen(
                ok -> {
                    // The action goes out first: reopening the studio asks for fresh state, and
                    // the server drops a second request that comes within 150 ms.
                    if (ok) {
                        action.run();
                    }
                    minecraft.setScreen(this);
                },
                tr("confirm"),
                tr(key)));
    }

    /**
     * Edits board rotation. enabled and selection toggle or cycle in place, while count and hours
     * stay as raw text until save, so half-typed input is allowed. The original board supplies
     * anchor and seed, which the editor copies unchanged.
     */
    static final class RotationEditor extends AdventureUi {
        private boolean enabled;
        private Adventure.Selection selection;
        private String count;
        private String hours;
        private final Adventure.Board original;

        RotationEditor(
                Screen parent,
                Adventure.Board board) {
            super(parent, tr("rotation"));
            this.original = board;
            this.enabled = board.enabled();
            this.selection = board.selection();
            this.count = "" + board.count();
            this.hours = "" + board.hours();
        }

        @Override
        protected void build() {
            paragraph(
                    tr("rotation_hint"),
                    Theme.TEXT_DIM);
            rowButton(
                    tr(enabled
                            ? "enabled"
                            : "disabled"),
                    () -> {
                        enabled = !enabled;
                        rebuild();
                    },
                    enabled);
            rowButton(
                    tr(
                            "selection_"
                                    +
                                    selection
                                            .name()
                                            .toLowerCase(
                                                    Locale
                                                            .ROOT)),
                    () -> {
                        // Steps to the next Selection constant and wraps from the last to the
                        // first. For example, with three constants, ordinal 2 goes to (2+1)%3 = 0.
                        selection =
                                Adventure
                                        .Selection
                                        .values()[
                                        (selection
                                                .ordinal()
                                                + 1)
                                                %
                                                Adventure
                                                        .Selection
                                                        .values()
                                                        .length];
                        rebuild();
                    },
                    false);
            field(
                    "active_count",
                    count,
                    2,
                    value -> count = value);
            field(
                    "rotation_hours",
                    hours,
                    3,
                    value -> hours = value);
            paragraph(
                    tr("rotation_confirm"),
                    Theme.WARN);
            rowButton(
                    tr("save"),
                    () -> {
                        // Empty or non-numeric text makes parseInt throw NumberFormatException.
                        // That, and any RuntimeException from building, validating or submitting
                        // the board, leads to the invalid_fields footer instead.
                        try {
                            Adventure.Board board =
                                    new Adventure.Board(
                                            enabled,
                                            selection,
                                            Integer.parseInt(count),
                                            Integer.parseInt(hours),
                                            original.anchor(),
                                            original.seed());
                            board.validate();
                            submit(
                                    C2SAdventure
                                            .Op.BOARD_SAVE,
                                    "",
                                    board);
                        } catch (RuntimeException ex) {
                            footer(tr("invalid_fields"));
                        }
                    },
                    true);
        }
    }
}

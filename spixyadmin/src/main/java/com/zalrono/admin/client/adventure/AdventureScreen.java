/*
 * Shows the player's quest board, event list and guide lesson as three tabs, all drawn from the
 * shared ClientAdventure.state snapshot. Opening the screen asks the server for STATE. After that,
 * beforeRender rebuilds the widgets when ClientAdventure.changedAt moves or the clock passes a
 * minute boundary, so countdown texts stay current. build draws the tab row, then a loading note,
 * a pro upsell or the chosen page. Buttons only send C2SAdventure actions, and their results show
 * once a new state raises changedAt. The guide page can also switch to CinematicScreen for a
 * step's scene.
 */
package com.zalrono.admin.client.adventure;

import com.zalrono.admin.client.screen.Theme;
import com.zalrono.admin.core.adventure.Adventure;
import com.zalrono.admin.core.adventure.AdventureState;
import com.zalrono.admin.platform.net.packet.C2SAdventure;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.screens.Screen;

/** Player panel with quests, events and the guide. */
public final class AdventureScreen extends AdventureUi {
    /**
     * Current tab. The tab buttons change it, reset scroll and rebuild.
     */
    private Page page;
    /**
     * The changedAt value the widgets were last built from. Starting at -1 makes the first
     * beforeRender rebuild unless changedAt is also -1.
     */
    private long seen = -1L;
    /**
     * Whole minutes of ClientAdventure.now() at the last rebuild. For example, now 185_000 gives
     * 3, so the next timed rebuild comes at 240_000. Starting at -1 differs from any non-negative
     * clock.
     */
    private long minute = -1L;

    /**
     * The ordinal picks the tab's horizontal slot, and the lower-cased name forms the label key,
     * such as QUESTS giving "tab_quests".
     */
    public enum Page {
        QUESTS,
        EVENTS,
        GUIDE
    }

    public AdventureScreen(Screen parent, Page page) {
        super(parent, tr("player_title"));
        this.page = page;
    }

    @Override
    protected boolean hasTabs() {
        return true;
    }

    /**
     * init runs again whenever the screen is shown or resized, so every return to this screen asks
     * for fresh state.
     */
    @Override
    protected void init() {
        super.init();
        ClientAdventure.action(C2SAdventure.Op.STATE, "", null);
    }

    @Override
    public void onClose() {
        AdventureState state = ClientAdventure.state;
        // Closing while the guide is still being offered sends GUIDE_PAUSE, so the unanswered
        // offer is recorded as paused.
        if (state != null
                && state.lesson() != null
                && state.lesson().offer()) {
            ClientAdventure.action(C2SAdventure.Op.GUIDE_PAUSE, "", null);
        }
        super.onClose();
    }

    /**
     * Called before drawing. It first checks for an unseen guide scene, then rebuilds only when
     * the data or the minute has changed, not on every frame.
     */
    @Override
    protected void beforeRender() {
        AdventureState state = ClientAdventure.state;
        AdventureState.Lesson lesson =
                state == null ? null : state.lesson();
        // The viewedScenes.add call comes last, so a key is recorded only when every other
        // condition holds. add returns false for a key already present, so each step scene plays
        // on its own once. Because the key includes the scene's hashCode, an edited scene gets a
        // new key and plays again.
        if (page == Page.GUIDE
                && lesson != null
                && lesson.step() != null
                && !lesson.paused()
                && !lesson.offer()
                && lesson.step().scene().enabled()
                && ClientAdventure.viewedScenes.add(lesson.step().id()
                        + ":"
                        + lesson.step().scene().hashCode())) {
            minecraft.setScreen(new CinematicScreen(
                    this,
                    lesson.step().scene(),
                    null));
            // The screen has been swapped for the cinematic, so rebuilding here would be wasted.
            return;
        }
        long now = ClientAdventure.now();
        // Either a new state from the server or a new minute starts a rebuild, so the "in X" texts
        // never lag by more than a minute.
        if (seen != ClientAdventure.changedAt
                || minute != now / 60_000L) {
            seen = ClientAdventure.changedAt;
            minute = now / 60_000L;
            rebuild();
        }
    }

    @Override
    protected void build() {
        // Three tabs with 4 px gaps and 12 px margins. For example, w=320 gives tabW 96 and tabs
        // at x+12, x+112 and x+212, with the last ending at x+308 = x+w-12.
        int tabW = (w - 32) / 3;
        for (Page value : Page.values()) {
            button(x + 12 + value.ordinal() * (tabW + 4),
                    y + 38,
                    tabW,
                    tr("tab_" + value.name().toLowerCase(Locale.ROOT)),
                    () -> {
                        page = value;
                        // The new page can be shorter than the old one, so scroll goes back to the
                        // top.
                        scroll = 0;
                        rebuild();
                    },
                    page == value,
                    false);
        }
        AdventureState state = ClientAdventure.state;
        // No state has arrived yet. The STATE request from init will fill it.
        if (state == null) {
            paragraph(tr("loading"), Theme.TEXT_DIM);
            return;
        }
        // Without pro, every page shows the upsell instead. Only the owner gets a button that
        // opens the store page in the system browser.
        if (!state.pro()) {
            paragraph(tr("pro_title"), Theme.ACCENT2);
            paragraph(tr("pro_body"), Theme.TEXT);
            if (state.owner()) {
                rowButton(tr("get_pro"),
                        () -> Util.getPlatform().openUri(
                                "https://pro-store.example/dashboard/mods"),
                        true);
            }
            footer(tr("pro_note"));
            return;
        }
        switch (page) {
            case QUESTS -> renderQuests(state);
            case EVENTS -> renderEvents(state);
            case GUIDE -> renderGuide(state);
        }
    }

    /**
     * Draws one card per quest row. Each card sets start to cursor, adds 10 px of top padding,
     * draws its contents, and then calls card from start to cursor+9 for the frame. A 21 px gap
     * follows.
     */
    private void renderQuests(AdventureState state) {
        // A nextRotation of 0 means the board does not rotate. Otherwise it shows the time left
        // until nextRotation, measured from ClientAdventure.now().
        paragraph(state.nextRotation() == 0
                ? tr("fixed_board")
                : tr("rotation_in",
                remaining(state.nextRotation() - ClientAdventure.now())),
                Theme.TEXT_DIM);
        if (state.quests().isEmpty()) {
            paragraph(tr("no_quests"), Theme.TEXT);
        }
        for (AdventureState.QuestRow row : state.quests()) {
            Adventure.Quest quest = row.quest();
            int start = cursor;
            // state.tracked() holds one tagged id, "q:<id>" or "e:<id>", so quests and events with
            // the same raw id are told apart.
            boolean tracked = state.tracked()
                    .equals("q:" + quest.id());
            cursor += 10;
            // Clicking the header toggles tracking. It sends "" to untrack when this quest is
            // already tracked, otherwise its tagged id. Claimed and locked quests get a null
            // action, so their headers cannot be clicked.
            cardHeader(
                    quest.icon(),
                    text(quest.title()),
                    tracked,
                    row.claimed()
                            || row.locked()
                            ? null
                            : () -> ClientAdventure.action(
                                    C2SAdventure.Op.TRACK,
                                    tracked
                                            ? ""
                                            : "q:"
                                            + quest.id(),
                                    null));
            paragraph(text(quest.description()),
                    Theme.TEXT_DIM);
            // A locked quest names its prerequisite by title when that quest is on the board.
            // Otherwise it falls back to the raw prerequisite id.
            if (row.locked()) {
                paragraph(tr(
                        "chain_locked",
                        state.quests()
                                .stream()
                                .filter(other ->
                                        other.quest()
                                                .id()
                                                .equals(
                                                        quest.prerequisite()))
                                .map(other ->
                                        text(other.quest()
                                                .title()))
                                .findFirst()
                                .orElse(text(
                                        quest.prerequisite()))),
                        Theme.WARN);
            }
            paragraph(goal(quest.goal()),
                    Theme.TEXT_DIM);
            paragraph(
                    row.claimed()
                            ? tr("claimed")
                            : progressText(
                                    quest.goal(),
                                    row.progress()),
                    row.claimed()
                            ? Theme.SUCCESS
                            : Theme.ACCENT2);
            progress(row.progress(),
                    quest.goal().amount());
            rewards(quest.prize());
            if (!row.locked()
                    && quest.scene().enabled()) {
                rowButton(tr("scene_watch"),
                        () -> minecraft.setScreen(
                                new CinematicScreen(
                                        this,
                                        quest.scene(),
                                        null)),
                        false);
            }
            // The claim button needs progress at or above the goal. For example, 7 out of 5 still
            // counts, and locked or claimed rows never show it.
            if (!row.claimed()
                    && !row.locked()
                    && row.progress()
                    >= quest.goal().amount()) {
                rowButton(tr("claim"),
                        () -> ClientAdventure.action(
                                C2SAdventure.Op.CLAIM,
                                "q:" + quest.id(),
                                null),
                        true);
            }
            card(start, cursor + 9, tracked);
            cursor += 21;
        }
        footer(tr("tracking_hint"));
    }

    /**
     * Draws one card per event row with the same padding and frame layout as quests. Tracking is
     * offered only to joined, unclaimed events.
     */
    private void renderEvents(AdventureState state) {
        if (state.events().isEmpty()) {
            paragraph(tr("no_events"), Theme.TEXT);
        }
        for (AdventureState.EventRow row
                : state.events()) {
            Adventure.Event event = row.event();
            int start = cursor;
            boolean tracked = state.tracked()
                    .equals("e:" + event.id());
            // Read once per row, so the countdown text and the claim check for a row use the same
            // instant.
            long now = ClientAdventure.now();
            cursor += 10;
            cardHeader(
                    event.icon(),
                    text(event.title()),
                    tracked,
                    row.joined()
                            && !row.claimed()
                            ? () -> ClientAdventure.action(
                                    C2SAdventure.Op.TRACK,
                                    tracked
                                            ? ""
                                            : "e:"
                                            + event.id(),
                                    null)
                            : null);
            paragraph(text(event.description()),
                    Theme.TEXT_DIM);
            paragraph(goal(event.goal()),
                    Theme.TEXT_DIM);
            // Before starts it counts down to the start, before ends it counts down to the end,
            // and after that it shows the event as ended.
            paragraph(now < event.starts()
                    ? tr(
                            "starts_in",
                            remaining(
                                    event.starts()
                                            -
                                            now))
                    : now < event.ends()
                    ? tr(
                            "ends_in",
                            remaining(
                                    event.ends()
                                            -
                                            now))
                    : tr("event_ended"),
                    Theme.ACCENT2);
            if (event.mode()
                    == Adventure.EventMode
                    .COMMUNITY) {
                paragraph(
                        tr(
                                "contribution",
                                row.progress(),
                                event.minimum()),
                        Theme.TEXT);
            }
            // Community events show the shared total on the bar, while other modes show the
            // player's own progress.
            int shown =
                    event.mode()
                            == Adventure.EventMode
                            .COMMUNITY
                            ? row.total()
                            : row.progress();
            paragraph(progressText(
                    event.goal(),
                    shown),
                    Theme.TEXT);
            progress(shown,
                    event.goal().amount());
            rewards(event.prize());
            // A community claim needs both the shared goal and a personal minimum. For example,
            // with goal 100 and minimum 5, a total of 120 with a personal 3 gives no claim. There
            // is no check against ends, so a finished event can still offer the claim.
            boolean claim =
                    now >= event.starts()
                            && (
                            event.mode()
                                    ==
                                    Adventure.EventMode
                                            .COMMUNITY
                                    ? row.total()
                                    >= event.goal()
                                    .amount()
                                    && row.progress()
                                    >= event.minimum()
                                    : row.progress()
                                    >= event.goal()
                                    .amount()
                    );
            // The checks run in a fixed order: claimed, then not joined, then claimable. A joined
            // row that cannot be claimed yet gets no button.
            if (row.claimed()) {
                paragraph(tr("claimed"),
                        Theme.SUCCESS);
            } else if (!row.joined()) {
                // This button is placed by hand rather than with rowButton so its active flag can
                // be set. That is why cursor is moved by 30 on the next lines.
                var join = button(
                        x + 14,
                        cursor,
                        w - 28,
                        tr("join"),
                        () -> ClientAdventure.action(
                                C2SAdventure.Op.JOIN,
                                event.id(),
                                null),
                        true,
                        true);
                // Joining stays possible before the start, and it is disabled once the event has
                // ended.
                join.active = now < event.ends();
                cursor += 30;
            } else if (claim) {
                rowButton(
                        tr("claim"),
                        () -> ClientAdventure.action(
                                C2SAdventure.Op.CLAIM,
                                "e:" + event.id(),
                                null),
                        true);
            }
            card(start, cursor + 9, tracked);
            cursor += 21;
        }
        footer(tr("event_reward_window"));
    }

    /**
     * Shows the current lesson's step as a single highlighted card. It has buttons to start or
     * resume the lesson, go to the next step, or pause.
     */
    private void renderGuide(AdventureState state) {
        AdventureState.Lesson lesson =
                state.lesson();
        if (lesson == null) {
            paragraph(tr("no_guide"), Theme.TEXT);
            return;
        }
        paragraph(text(lesson.title()),
                Theme.ACCENT2);
        paragraph(text(lesson.introduction()),
                Theme.TEXT_DIM);
        // A null step means the lesson is finished, so the bar is drawn full at count out of
        // count.
        if (lesson.step() == null) {
            paragraph(tr("guide_done"),
                    Theme.SUCCESS);
            progress(lesson.count(),
                    lesson.count());
            return;
        }
        // index is zero-based, so index 0 of 5 reads as step 1 of 5. The bar uses the raw index,
        // counting only finished steps.
        paragraph(
                tr("step",
                        lesson.index() + 1,
                        lesson.count()),
                Theme.ACCENT2);
        progress(
                lesson.index(),
                lesson.count());
        Adventure.Quest step =
                lesson.step();
        int start = cursor;
        cursor += 10;
        cardHeader(
                step.icon(),
                text(step.title()),
                false,
                null);
        paragraph(text(step.description()),
                Theme.TEXT);
        paragraph(goal(step.goal()),
                Theme.TEXT_DIM);
        // READ steps have no amount to reach, so they get no progress line or bar.
        if (step.goal().kind()
                != Adventure.Kind.READ) {
            paragraph(
                    progressText(
                            step.goal(),
                            lesson.progress()),
                    Theme.ACCENT2);
            progress(
                    lesson.progress(),
                    step.goal().amount());
        }
        rewards(step.prize());
        if (step.scene().enabled()) {
            rowButton(
                    tr("scene_watch"),
                    () -> minecraft.setScreen(
                            new CinematicScreen(
                                    this,
                                    step.scene(),
                                    null)),
                    false);
        }
        // A paused or still-offered lesson shows only a start button. An active lesson shows the
        // next and pause buttons instead.
        if (lesson.paused()
                || lesson.offer()) {
            rowButton(
                    tr("guide_start"),
                    () -> ClientAdventure.action(
                            C2SAdventure
                                    .Op.GUIDE_START,
                            "",
                            null),
                    true);
        } else {
            // The next button sends the step id with GUIDE_NEXT. It is enabled for READ steps at
            // once, and for other steps when lesson progress reaches the goal amount.
            button(
                    x + 14,
                    cursor,
                    w - 28,
                    tr(
                            step.goal().kind()
                                    == Adventure.Kind
                                    .READ
                                    ? "understood"
                                    : "next_step"),
                    () -> ClientAdventure.action(
                            C2SAdventure
                                    .Op
                                    .GUIDE_NEXT,
                            step.id(),
                            null),
                    true,
                    true).active =
                    step.goal().kind()
                            == Adventure.Kind.READ
                            || lesson.progress()
                            >= step.goal()
                            .amount();
            cursor += 30;
            rowButton(
                    tr("guide_pause"),
                    () -> ClientAdventure.action(
                            C2SAdventure
                                    .Op.GUIDE_PAUSE,
                            "",
                            null),
                    false);
        }
        // The frame is always highlighted, and it uses smaller padding than the quest and event
        // cards.
        card(start, cursor + 4, true);
        cursor += 12;
        footer(tr("guide_hint"));
    }
}

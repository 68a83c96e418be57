/*
 * Edits one event through a working copy. The constructor splits the event into a Quest holding
 * its title, description, icon, goal and prize, plus the mode, the minimum and start/end strings
 * in local time. build passes the content to QuestEditor with a local callback and toggles the
 * mode and published flag locally. Only the save button parses the strings, rebuilds and validates
 * the event and sends it to the server. If the loaded event was already published, build offers
 * nothing but a confirmed cancel, which deletes it.
 */
package com.zalrono.admin.client.adventure;

import com.zalrono.admin.client.screen.Theme;
import com.zalrono.admin.core.adventure.Adventure;
import com.zalrono.admin.core.adventure.AdventureTemplates;
import com.zalrono.admin.platform.net.packet.C2SAdventure;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

/** Editor for a personal or community event. Once published, the event content
 *  and dates stay locked; it can then only be cancelled. */
public final class EventEditor extends AdventureUi {
    /**
     * The published flag of this loaded event, not the local toggle, decides whether the editor is
     * locked.
     */
    private final Adventure.Event original;
    private Adventure.Quest content;
    private Adventure.EventMode mode;
    /**
     * These text fields stay as strings and are parsed only on save.
     */
    private String minimum;
    private String starts;
    private String ends;
    private boolean published;
    /**
     * Times use minute precision in the system zone, so any seconds in a stored time are dropped
     * when the event is saved again.
     */
    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    public EventEditor(Screen parent, Adventure.Event event) {
        super(parent, tr("event_edit"));
        original = event;
        // The event is packed into a Quest so QuestEditor can edit it. Its enabled value is fixed
        // at true and is not read back on save.
        content = new Adventure.Quest(event.id(), event.title(), event.description(), event.icon(),
                event.goal(), event.prize(), true);
        mode = event.mode();
        minimum = event.minimum() + "";
        published = event.published();
        starts = FORMAT.format(Instant.ofEpochMilli(event.starts()).atZone(ZoneId.systemDefault()));
        ends = FORMAT.format(Instant.ofEpochMilli(event.ends()).atZone(ZoneId.systemDefault()));
    }

    /**
     * Templates by index: 0 visits the player's current block with radius 12, or uses the template
     * visit goal when there is no player; 1 kills 8 zombies; 2 breaks 100 stone as a community
     * event needing 10. All start in 5 minutes (300 000 ms), end 65 minutes from now so they last
     * an hour, and begin unpublished.
     */
    public static Adventure.Event fresh(int index) {
        long now = ClientAdventure.now();
        Adventure.Goal goal = AdventureTemplates.goal(
                index == 0 ? Adventure.Kind.VISIT : index == 1 ? Adventure.Kind.KILL : Adventure.Kind.BREAK,
                index == 1 ? "minecraft:zombie" : "minecraft:stone",
                index == 0 ? 1 : index == 1 ? 8 : 100);
        LocalPlayer player = Minecraft.getInstance().player;
        if (index == 0 && player != null) {
            goal = new Adventure.Goal(Adventure.Kind.VISIT, "",
                    1, player.level().dimension().location().toString(),
                    player.blockPosition().getX(), player.blockPosition().getY(),
                    player.blockPosition().getZ(), 12);
        }
        return new Adventure.Event("event_" + UUID.randomUUID().toString().replace("-", ""),
                tr("event_template_" + index).getString(),
                tr("event_description_" + index).getString(),
                index == 0 ? "minecraft:compass" : "minecraft:emerald", goal,
                new Adventure.Prize("minecraft:emerald", 2, 30),
                index == 2 ? Adventure.EventMode.COMMUNITY : Adventure.EventMode.PERSONAL,
                index == 2 ? 10 : 1, now + 300_000, now + 3_900_000, false);
    }

    @Override protected void build() {
        paragraph(text(content.title()), Theme.ACCENT2);
        paragraph(text(content.description()), Theme.TEXT_DIM);
        paragraph(goal(content.goal()), Theme.TEXT);
        paragraph(reward(content.prize()), Theme.TEXT_DIM);
        if (original.published()) {
            paragraph(tr("event_locked"), Theme.WARN);
            // Returning to this screen before submitting keeps the editor open whichever answer is
            // given.
            rowButton(tr("event_cancel"), () -> minecraft.setScreen(new ConfirmScreen(ok -> {
                minecraft.setScreen(this);
                if (ok) submit(C2SAdventure.Op.EVENT_DELETE, original.id(), null);
            }, tr("confirm"), tr("event_cancel_confirm"))), false);
            return;
        }
        rowButton(tr("event_content"), () -> minecraft.setScreen(new QuestEditor(this,
                        content, false, saved -> {
                            content = saved;
                            try {
                                // A new goal can make the minimum impossible. With minimum 10 and
                                // a goal amount of 8, or with a minimum that is not a number, it
                                // resets to 1.
                                if (Integer.parseInt(minimum) > saved.goal().amount()) minimum = "1";
                            } catch (NumberFormatException ignored) { minimum = "1"; }
                        })), true);
        rowButton(tr("event_mode_" + mode.name().toLowerCase(Locale.ROOT)), () -> {
            mode = mode == Adventure.EventMode.PERSONAL
                    ? Adventure.EventMode.COMMUNITY : Adventure.EventMode.PERSONAL;
            rebuild();
        }, false);
        // Personal events always save a minimum of 1, so the field is offered only in community
        // mode.
        if (mode == Adventure.EventMode.COMMUNITY) {
            field("minimum", minimum, 7, value -> minimum = value);
        }
        paragraph(tr("dates_hint", ZoneId.systemDefault().getId()), Theme.TEXT_DIM);
        field("starts", starts, 16, value -> starts = value);
        field("ends", ends, 16, value -> ends = value);
        // Only the local flag changes here; nothing is sent until save.
        rowButton(tr(published ? "publish_on" : "publish_off"), () -> {
            published = !published; rebuild();
        }, published);
        paragraph(tr("event_publish_hint"), Theme.TEXT_DIM);
        rowButton(tr("save"), () -> {
            try {
                // Any RuntimeException from parsing the dates, parsing the minimum or validate
                // ends in the invalid_fields footer, and nothing is sent.
                long saveStarts = LocalDateTime.parse(starts, FORMAT)
                        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                long saveEnds = LocalDateTime.parse(ends, FORMAT)
                        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                Adventure.Event saved = new Adventure.Event(original.id(), content.title(),
                        content.description(), content.icon(), content.goal(), content.prize(),
                        mode, mode == Adventure.EventMode.PERSONAL ? 1 : Integer.parseInt(minimum),
                        saveStarts, saveEnds, published);
                saved.validate();
                submit(C2SAdventure.Op.EVENT_SAVE, saved.id(), saved);
            } catch (RuntimeException invalid) { footer(tr("invalid_fields")); }
        }, true);
        // Delete appears only once the catalogue holds this id, so a fresh, unsaved event has
        // none. Unlike cancel, it sends without asking for confirmation.
        if (ClientAdventure.state != null && ClientAdventure.state.catalog() != null
                && ClientAdventure.state.catalog().events().stream()
                        .anyMatch(event -> event.id().equals(original.id()))) {
            rowButton(tr("delete"), () -> submit(C2SAdventure.Op.EVENT_DELETE, original.id(), null), false);
        }
    }
}

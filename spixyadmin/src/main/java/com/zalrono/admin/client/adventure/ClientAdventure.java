/*
 * Keeps the client's copy of the adventure state in static fields shared by all callers, and
 * tracks when it arrived and when it last changed. A full snapshot replaces the copy, and a delta
 * with the same revision is merged onto it. Adventure actions go to the server along with the
 * current revision.
 */
package com.zalrono.admin.client.adventure;

import com.google.gson.Gson;
import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.core.adventure.AdventureState;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SAdventure;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ClientAdventure {
    private ClientAdventure() {
    }

    public static final Gson JSON = new Gson();
    public static AdventureState state;
    public static long changedAt;
    /**
     * Wall-clock receive time read by now(); changedAt uses nanoTime, so the two can't be
     * compared.
     */
    public static long receivedAt;
    public static boolean offered;
    public static final Set<String> viewedScenes = new HashSet<>();

    public static void reset() {
        state = null;
        changedAt = receivedAt = 0;
        offered = false;
        viewedScenes.clear();
    }

    public static void accept(AdventureState fresh) {
        state = fresh;
        receivedAt = System.currentTimeMillis();
        changedAt = System.nanoTime();
    }

    public static void accept(AdventureState.Delta delta) {
        // A delta is dropped if there is no snapshot yet or if its revision differs from the
        // current one.
        if (state == null || state.revision() != delta.revision()) return;
        Map<String, AdventureState.Progress> changes = new HashMap<>();
        // Changes are keyed by "q:", "e:" or "t:" plus an id; if a key repeats, the later change
        // wins.
        delta.changes().forEach(change -> changes.put(change.key(), change));
        List<AdventureState.QuestRow> quests = state.quests().stream().map(quest -> {
            AdventureState.Progress change = changes.get("q:" + quest.quest().id());
            return change == null ? quest : new AdventureState.QuestRow(quest.quest(), change.value(), change.claimed(), quest.locked());
        }).toList();
        List<AdventureState.EventRow> events = state.events().stream().map(event -> {
            AdventureState.Progress change = changes.get("e:" + event.event().id());
            return change == null ? event : new AdventureState.EventRow(event.event(), change.joined(),
                    change.value(), change.total(), event.participants(), change.claimed());
        }).toList();
        AdventureState.Lesson lesson = state.lesson();
        if (lesson != null && lesson.step() != null) {
            AdventureState.Progress change = changes.get("t:" + lesson.step().id());
            if (change != null) lesson = new AdventureState.Lesson(lesson.title(), lesson.introduction(),
                    lesson.index(), lesson.count(), lesson.step(), change.value(), lesson.paused(), lesson.offer());
        }
        // Passing through accept(AdventureState) refreshes both timestamps; the revision is kept,
        // while now and tracked come from the delta.
        accept(new AdventureState(state.pro(), state.owner(), state.ownerConfigured(), state.revision(),
                delta.now(), state.nextRotation(), delta.tracked(), quests, events, lesson, state.catalog()));
    }

    public static long now() {
        // Server time plus the time since receipt: now 1000 received 200 ms ago gives 1200; max(0,
        // …) stops a clock going backward from moving it back.
        return state == null ? System.currentTimeMillis() : state.now() + Math.max(0, System.currentTimeMillis() - receivedAt);
    }

    public static void action(C2SAdventure.Op operation, String id, Object value) {
        // Nothing is sent to servers below protocol 13; a missing state sends revision 0, and a
        // null value sends an empty string.
        if (ClientAdminData.serverProtocol < 13) return;
        Net.toServer(new C2SAdventure(operation, state == null ? 0 : state.revision(), id,
                value == null ? "" : JSON.toJson(value)));
    }
}

/*
 * Immutable records carry the adventure view sent to a player. AdventureState bundles quest and
 * event rows with their progress, an optional current lesson and an optional owner catalog,
 * stamped with a revision and a time. Delta carries only changed Progress entries for a later
 * revision. locked builds the empty state used when pro is false.
 */
package com.zalrono.admin.core.adventure;

import com.zalrono.admin.core.adventure.Adventure.Board;
import com.zalrono.admin.core.adventure.Adventure.Event;
import com.zalrono.admin.core.adventure.Adventure.Quest;
import com.zalrono.admin.core.adventure.Adventure.Tutorial;
import java.util.List;

public record AdventureState(boolean pro, boolean owner, boolean ownerConfigured,
        long revision, long now, long nextRotation, String tracked,
        List<AdventureState.QuestRow> quests, List<AdventureState.EventRow> events,
        AdventureState.Lesson lesson, AdventureState.OwnerCatalog catalog) {

    /**
     * The three-argument constructor sets locked to false.
     */
    public record QuestRow(Quest quest, int progress, boolean claimed, boolean locked) {
        public QuestRow(Quest quest, int progress, boolean claimed) {
            this(quest, progress, claimed, false);
        }
    }

    public record EventRow(Event event, boolean joined, int progress, int total,
            int participants, boolean claimed) {
    }

    public record Lesson(String title, String introduction, int index, int count, Quest step,
            int progress, boolean paused, boolean offer) {
    }

    public record OwnerCatalog(Board board, List<Quest> quests, List<Event> events, Tutorial tutorial) {
    }

    public record Progress(String key, int value, boolean claimed, int total, boolean joined) {
    }

    public record Delta(long revision, long now, List<Progress> changes, String tracked) {
    }

    /**
     * lesson and catalog are null here, so readers of a state must handle both being absent.
     * revision and nextRotation are 0 and tracked is empty.
     */
    public static AdventureState locked(boolean owner, boolean ownerConfigured, long now) {
        return new AdventureState(false, owner, ownerConfigured, 0, now, 0, "",
                List.of(), List.of(), null, null);
    }

}

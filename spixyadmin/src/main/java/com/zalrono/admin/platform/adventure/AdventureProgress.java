/*
 * Keeps each player's adventure progress in their persistent NBT under
 * PlayerPersisted/zalrono_adventure, with sub-compounds for the bound board and cycle, quests,
 * lessons and events. Every accessor creates missing compounds, so reading also writes. `cycle`
 * clears quest progress when the board changes or a new cycle begins. `quest` resets one quest's
 * progress when its fingerprint changes.
 */
package com.zalrono.admin.platform.adventure;

import com.zalrono.admin.core.adventure.Adventure;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** Player-scoped progress stored under PlayerPersisted. */
public final class AdventureProgress {
    private AdventureProgress() {}

    /**
     * This creates the PlayerPersisted and zalrono_adventure compounds on first use, so callers
     * always get a writable tag.
     */
    public static CompoundTag root(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains("PlayerPersisted")) data.put("PlayerPersisted", new CompoundTag());
        CompoundTag persisted = data.getCompound("PlayerPersisted");
        if (!persisted.contains("zalrono_adventure")) persisted.put("zalrono_adventure", new CompoundTag());
        return persisted.getCompound("zalrono_adventure");
    }

    public static CompoundTag child(CompoundTag parent, String id) {
        if (!parent.contains(id)) parent.put(id, new CompoundTag());
        return parent.getCompound(id);
    }

    public static long cycle(ServerPlayer player, Adventure.Board board, long now) {
        CompoundTag root = root(player);
        // The scope joins seed, anchor and hours, for example "42:0:24"; a change in any of them
        // counts as a new board.
        String scope = board.seed() + ":" + board.anchor() + ":" + board.hours();
        // On first use or a board change, the cycle is rebound and quest progress cleared. Lessons
        // and events are kept.
        if (!root.getString("board").equals(scope)) {
            root.putString("board", scope);
            root.putLong("cycle", board.cycle(now));
            root.put("quests", new CompoundTag());
        }
        long detected = board.cycle(now);
        // Taking the larger value means the stored cycle never moves backwards. If 5 is stored and
        // 4 is detected, it stays 5. If 6 is detected, 6 is stored and quests are cleared.
        long cycle = Math.max(root.getLong("cycle"), detected);
        if (cycle != root.getLong("cycle")) {
            root.putLong("cycle", cycle);
            root.put("quests", new CompoundTag());
        }
        return cycle;
    }

    /** Progress is valid only for the exact quest version. */
    public static CompoundTag quest(ServerPlayer player, Adventure.Quest quest, boolean lesson) {
        CompoundTag store = child(root(player), lesson ? "lessons" : "quests");
        CompoundTag tag = child(store, quest.id());
        String fingerprint = quest.fingerprint();
        // A changed fingerprint resets only "progress" to 0. Any other keys in the quest's tag are
        // kept.
        if (!tag.getString("fingerprint").equals(fingerprint)) {
            tag.putString("fingerprint", fingerprint);
            tag.putInt("progress", 0);
        }
        return tag;
    }

    public static CompoundTag event(ServerPlayer player, String eventId) {
        return child(child(root(player), "events"), eventId);
    }

    public static int lessonIndex(ServerPlayer player, Adventure.Tutorial tutorial) {
        CompoundTag lessons = child(root(player), "lessons");
        // This finds the first step not marked "claimed". A step with no stored compound counts as
        // unclaimed. With steps a, b, c and only a claimed, the result is 1; with all claimed, it
        // is 3.
        for (int index = 0; index < tutorial.steps().size(); ++index)
            if (!lessons.getCompound(tutorial.steps().get(index).id()).getBoolean("claimed")) return index;
        return tutorial.steps().size();
    }
}

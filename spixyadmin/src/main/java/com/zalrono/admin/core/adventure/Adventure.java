/*
 * Immutable records describe quests, their goals and prizes, camera scenes, rotating boards, timed
 * events and tutorials, together with static checks they all share. Each validate method reports
 * bad data by throwing IllegalArgumentException through require, using a short reason code as the
 * message. Quests form chains by naming a parent id in prerequisite. validateChains checks a whole
 * collection for duplicate ids, branching chains, cycles and missing parents. select picks the
 * root quests a board shows and expands each root into its chain of enabled children.
 */
package com.zalrono.admin.core.adventure;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public final class Adventure {

    private Adventure() {
    }

    public enum Kind {
        BREAK, KILL, CRAFT, CONSUME, VISIT, PLAY_TIME, HOME, READ, CLAIM_CREATE, CLAN_MEMBER
    }

    public enum Selection {
        ALL, SHARED_RANDOM, PERSONAL_RANDOM
    }

    public enum EventMode {
        PERSONAL, COMMUNITY
    }

    /**
     * Dimension, coordinates and radius are range-checked only for VISIT goals; the other kinds
     * carry them unchecked.
     */
    public record Goal(Kind kind, String target, int amount, String dimension, int x, int y, int z, int radius) {

        /**
         * lesson is true for tutorial steps, and READ goals are accepted only in that case.
         */
        public void validate(boolean lesson) {
            require(kind != null, "goal");
            require(amount >= 1 && amount <= 1_000_000, "amount");
            text(target, 128, true);
            text(dimension, 128, true);
            require(lesson || kind != Kind.READ, "read_lesson_only");
            // For READ, HOME, VISIT, CLAIM_CREATE and CLAN_MEMBER, any amount other than 1 fails
            // with "amount".
            if (kind == Kind.READ || kind == Kind.HOME
                    || kind == Kind.VISIT || kind == Kind.CLAIM_CREATE || kind == Kind.CLAN_MEMBER) {
                require(amount == 1, "amount");
            }
            if (kind == Kind.VISIT) {
                // Widening to long before Math.abs matters because Math.abs(Integer.MIN_VALUE)
                // stays negative as an int and would pass the bound.
                require(radius >= 1 && radius <= 128 && Math.abs((long) x) <= 29_999_000
                        && Math.abs((long) z) <= 29_999_000 && y >= -2048 && y <= 2048, "location");
            }
        }
    }

    public record Prize(String item, int count, int xp, String data) {
        public Prize {
            // Null data becomes empty, so toString and validate can call methods on data without a
            // null check.
            data = data == null ? "" : data;
        }

        public Prize(String item, int count, int xp) {
            this(item, count, xp, "");
        }

        public void validate() {
            text(item, 128, true);
            require(count >= 0 && count <= 64 && xp >= 0 && xp <= 10_000, "reward");
            // A positive count needs a non-blank item, while count 0 allows a blank item, giving
            // an xp-only or empty reward.
            require(count == 0 || !item.isBlank(), "reward_item");
            text(data, 4096, true);
        }

        /**
         * The format leaves data out when it is empty. Quest.fingerprint hashes this string, so
         * changing the format changes every fingerprint.
         */
        @Override
        public String toString() {
            return "Prize[item=" + item + ", count=" + count + ", xp=" + xp + "]"
                    + (data.isEmpty() ? "" : " data=" + data);
        }
    }

    public record Shot(double x, double y, double z, float yaw, float pitch, int seconds,
            String speaker, String dialogue) {
        public void validate() {
            // The camera offset must lie inside a sphere of radius 32, since 32² = 1024. For
            // example (20, 20, 10) gives 900 and passes, and (30, 10, 10) gives 1100 and fails.
            require(Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                    && x * x + y * y + z * z <= 1024, "camera_range");
            require(Float.isFinite(yaw) && Math.abs(yaw) <= 360 && Float.isFinite(pitch)
                    && Math.abs(pitch) <= 85, "camera_angle");
            require(seconds >= 2 && seconds <= 20, "camera_duration");
            text(speaker, 48, true);
            text(dialogue, 320, false);
        }
    }

    public record Scene(List<Shot> shots) {
        public Scene {
            // Null becomes an empty list, and any other list is copied into an immutable one.
            shots = shots == null ? List.of() : List.copyOf(shots);
        }

        public void validate() {
            require(shots.size() <= 8, "camera_shots");
            for (var shot : shots) {
                require(shot != null, "camera_shot");
                shot.validate();
            }
        }

        public boolean enabled() {
            return !shots.isEmpty();
        }

        public static Scene empty() {
            return new Scene(List.of());
        }
    }

    /**
     * A quest with a non-empty prerequisite is a chain link that select adds only after its
     * parent, never as a root.
     */
    public record Quest(String id, String title, String description, String icon,
            Goal goal, Prize prize, boolean enabled, String prerequisite, Scene scene) {
        public Quest {
            prerequisite = prerequisite == null ? "" : prerequisite;
            scene = scene == null ? Scene.empty() : scene;
        }

        public Quest(String id, String title, String description, String icon,
                Goal goal, Prize prize, boolean enabled) {
            this(id, title, description, icon, goal, prize, enabled, "", Scene.empty());
        }

        public void validate(boolean lesson) {
            Adventure.id(id);
            text(title, 64, false);
            text(description, 512, true);
            text(icon, 128, false);
            require(goal != null && prize != null, "content");
            goal.validate(lesson);
            prize.validate();
            if (!prerequisite.isEmpty()) {
                Adventure.id(prerequisite);
                // A quest cannot be its own parent, and tutorial steps (lesson true) may not have
                // a prerequisite at all.
                require(!prerequisite.equals(id) && !lesson, "chain_parent");
            }
            scene.validate();
        }

        /**
         * The result is a name-based UUID over the goal, the prize and the parent id. It changes
         * when any of those change, but not when title, description, icon, enabled or scene
         * change.
         */
        public String fingerprint() {
            return UUID.nameUUIDFromBytes((goal.toString() + prize
                    + (prerequisite.isEmpty() ? "" : "|after:" + prerequisite))
                    .getBytes(StandardCharsets.UTF_8)).toString();
        }
    }

    public record Board(boolean enabled, Selection selection, int count, int hours,
            long anchor, long seed) {
        public void validate() {
            require(selection != null && count >= 1 && count <= 8
                    && (hours == 0 || hours >= 1 && hours <= 720) && anchor >= 0, "rotation");
        }

        /**
         * hours 0 means no rotation and always gives cycle 0. Otherwise the result counts whole
         * periods in milliseconds since anchor. For example, hours 24, anchor 0 and now 90_000_000
         * give 90_000_000 / 86_400_000 = 1, and times before anchor clamp to 0.
         */
        public long cycle(long now) {
            return hours == 0 ? 0 : Math.max(0, (now - anchor) / (hours * 3_600_000L));
        }

        public long next(long now) {
            // Returns the start of the next cycle. With the numbers above that is 0 + 2 *
            // 86_400_000 = 172_800_000.
            return hours == 0 ? 0 : anchor + (cycle(now) + 1) * (hours * 3_600_000L);
        }
    }

    public record Event(String id, String title, String description, String icon,
            Goal goal, Prize prize, EventMode mode, int minimum, long starts, long ends,
            boolean published) {
        public void validate() {
            // Shared fields go through Quest validation with lesson false and no prerequisite, so
            // READ goals are rejected for events.
            new Quest(id, title, description, icon, goal, prize, true).validate(false);
            require(mode != null && minimum >= 1 && minimum <= goal.amount(), "contribution");
            // The event window must be non-empty and at most 30 days (30 × 86_400_000 ms).
            require(starts >= 0 && ends > starts && ends - starts <= 30L * 86_400_000, "event_dates");
        }
    }

    public record Tutorial(boolean enabled, String title, String introduction, List<Quest> steps) {
        public void validate() {
            text(title, 64, false);
            text(introduction, 512, true);
            require(steps != null && steps.size() <= 16, "steps");
            var ids = new HashSet<String>();
            for (var step : steps) {
                require(step != null, "step");
                step.validate(true);
                // HashSet.add returns false for an id already seen, so a repeated step id fails.
                require(ids.add(step.id()), "duplicate_id");
            }
        }
    }

    public static List<Quest> select(Collection<Quest> quests, Board board,
            UUID player, long now) {
        // Sorting by id before shuffling makes the result depend only on the seed and not on the
        // iteration order of the incoming collection.
        var source = new ArrayList<>(quests.stream()
                .filter(Quest::enabled)
                .filter(quest -> quest.prerequisite().isEmpty())
                .sorted(Comparator.comparing(Quest::id))
                .toList());
        if (board.selection() != Selection.ALL) {
            // The seed mixes in now, so calls with the same now, board and player give the same
            // order, and a different now generally gives another.
            var seed = board.seed() ^ Long.rotateLeft(now * 0x9e3779b97f4a7c15L, 17);
            if (board.selection() == Selection.PERSONAL_RANDOM) {
                // player is read only here. PERSONAL_RANDOM folds both halves of the UUID into the
                // seed, giving each player their own order, while SHARED_RANDOM gives everyone the
                // same order.
                seed ^= player.getMostSignificantBits() ^ player.getLeastSignificantBits();
            }
            Collections.shuffle(source, new Random(seed));
        }
        // ALL takes up to 8 roots whatever count says, and the random modes take up to count
        // roots.
        int limit = Math.min(source.size(),
                board.selection() == Selection.ALL ? 8 : board.count());
        var chosen = new ArrayList<Quest>();
        for (var quest : source.subList(0, limit)) {
            var cursor = quest;
            // Each step searches the whole collection for an enabled quest whose parent is the
            // current id. findFirst takes one child if there are several, a missing or disabled
            // child ends the chain, and one root adds at most 16 quests.
            for (int depth = 0; cursor != null && depth < 16; depth++) {
                chosen.add(cursor);
                var parent = cursor.id();
                cursor = quests.stream()
                        .filter(Quest::enabled).filter(next -> next.prerequisite().equals(parent))
                        .findFirst().orElse(null);
            }
        }
        return List.copyOf(chosen);
    }

    public static void validateChains(Collection<Quest> quests) {
        var byId = new HashMap<String, Quest>();
        var children = new HashMap<String, Integer>();
        for (var quest : quests) {
            require(byId.put(quest.id(), quest) == null, "duplicate_id");
            if (!quest.prerequisite().isEmpty()) {
                // merge returns the new count, so a second child of the same parent yields 2 and
                // fails with "chain_branch".
                require(children.merge(quest.prerequisite(), 1, Integer::sum) == 1, "chain_branch");
            }
        }
        for (var quest : quests) {
            var seen = new HashSet<String>();
            var cursor = quest;
            while (cursor != null) {
                // The walk goes up from each quest, and a repeated id or more than 16 links fails
                // as "chain_cycle".
                require(seen.add(cursor.id()) && seen.size() <= 16, "chain_cycle");
                if (cursor.prerequisite().isEmpty()) {
                    break;
                }
                var parent = byId.get(cursor.prerequisite());
                // The parent must exist, and an enabled quest may not hang under a disabled
                // parent. A disabled child is allowed under either.
                require(parent != null && (!cursor.enabled() || parent.enabled()), "chain_parent");
                cursor = parent;
            }
        }
    }

    /**
     * Negative inputs count as 0, and the sum is done in long before capping at limit. For
     * example, add(-5, 3, 10) is 3, and add(2_000_000_000, 500_000_000, 2_100_000_000) is
     * 2_100_000_000.
     */
    public static int add(int current, int delta, int limit) {
        return (int) Math.min(limit, (long) Math.max(0, current) + Math.max(0, delta));
    }

    public static void text(String value, int max, boolean empty) {
        // empty false also rejects blank strings, and NUL characters are refused in every case.
        require(value != null && value.length() <= max && (empty || !value.isBlank())
                && value.indexOf(0) < 0, "text");
    }

    public static void id(String value) {
        require(value != null && value.matches("[a-zA-Z0-9_-]{1,64}"), "id");
    }

    /**
     * The reason becomes the exception message and serves as the code callers see.
     */
    public static void require(boolean valid, String reason) {
        if (!valid) {
            throw new IllegalArgumentException(reason);
        }
    }

}

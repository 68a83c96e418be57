/*
 * Builds the default adventure content as Adventure records, using localization keys that start
 * with @ for all text. quest derives an id, text keys, an icon and a default goal from a short
 * name, and quests lists the starter set built that way. install merges that set into a caller's
 * mutable map under a 64-quest limit and an optional cap on active roots. The other factories
 * return two tutorials, a chained home journey and board presets. Nothing here calls validate on
 * what it builds.
 */
package com.zalrono.admin.core.adventure;

import static com.zalrono.admin.core.adventure.Adventure.require;

import com.zalrono.admin.core.adventure.Adventure.Board;
import com.zalrono.admin.core.adventure.Adventure.Goal;
import com.zalrono.admin.core.adventure.Adventure.Kind;
import com.zalrono.admin.core.adventure.Adventure.Prize;
import com.zalrono.admin.core.adventure.Adventure.Quest;
import com.zalrono.admin.core.adventure.Adventure.Scene;
import com.zalrono.admin.core.adventure.Adventure.Selection;
import com.zalrono.admin.core.adventure.Adventure.Shot;
import com.zalrono.admin.core.adventure.Adventure.Tutorial;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AdventureTemplates {

    private AdventureTemplates() {
    }

    public static Goal goal(Kind kind, String target, int amount) {
        // Every default goal gets the overworld at (0, 64, 0) with radius 8, which falls within
        // the ranges Goal.validate checks for VISIT.
        return new Goal(kind, target, amount, "minecraft:overworld", 0, 64, 0, 8);
    }

    public static Quest quest(String name, Kind kind, String target, int amount,
            String item, int count, int xp) {
        // For example, name "stone" gives id base_stone, title key
        // @spixyadmin.adventure.template.stone and body key ...stone_body.
        var id = "base_" + name;
        return new Quest(id, "@spixyadmin.adventure.template." + name,
                "@spixyadmin.adventure.template." + name + "_body",
                icon(kind, target), goal(kind, target, amount), new Prize(item, count, xp), true);
    }

    /**
     * PLAY_TIME, READ and HOME get fixed items, and KILL adds _spawn_egg to the target. Other
     * kinds show the target itself, turning tags into one item: #minecraft:logs becomes
     * minecraft:oak_log, and #minecraft:iron_ores drops the # and becomes minecraft:iron_ore.
     */
    private static String icon(Kind kind, String target) {
        return switch (kind) {
            case PLAY_TIME -> "minecraft:clock";
            case READ -> "minecraft:book";
            case HOME -> "minecraft:compass";
            case KILL -> target + "_spawn_egg";
            default -> target.equals("#minecraft:logs") ? "minecraft:oak_log"
                    : target.startsWith("#minecraft:") ? target.substring(1).replace("_ores", "_ore")
                    : target;
        };
    }

    /**
     * Order matters. With cap set, install can enable only the first six entries: stone, wood,
     * zombies, bread, meal and play.
     */
    public static List<Quest> quests() {
        return List.of(
                quest("stone", Kind.BREAK, "minecraft:stone", 32, "minecraft:bread", 4, 15),
                quest("wood", Kind.BREAK, "#minecraft:logs", 16, "minecraft:torch", 16, 10),
                quest("zombies", Kind.KILL, "minecraft:zombie", 8, "minecraft:iron_ingot", 3, 25),
                quest("bread", Kind.CRAFT, "minecraft:bread", 8, "minecraft:emerald", 1, 15),
                quest("meal", Kind.CONSUME, "minecraft:apple", 3, "minecraft:bread", 3, 10),
                quest("play", Kind.PLAY_TIME, "", 600, "minecraft:torch", 8, 20),
                quest("andesite", Kind.BREAK, "minecraft:andesite", 32, "minecraft:cobblestone", 16, 12),
                quest("diorite", Kind.BREAK, "minecraft:diorite", 32, "minecraft:torch", 8, 12),
                quest("granite", Kind.BREAK, "minecraft:granite", 32, "minecraft:bread", 3, 12),
                quest("deepslate", Kind.BREAK, "minecraft:deepslate", 32, "minecraft:coal", 4, 20),
                quest("sand", Kind.BREAK, "minecraft:sand", 24, "minecraft:glass", 8, 12),
                quest("gravel", Kind.BREAK, "minecraft:gravel", 24, "minecraft:flint", 4, 12),
                quest("dirt", Kind.BREAK, "minecraft:dirt", 32, "minecraft:carrot", 4, 10),
                quest("coal", Kind.BREAK, "#minecraft:coal_ores", 8, "minecraft:torch", 16, 20),
                quest("copper", Kind.BREAK, "#minecraft:copper_ores", 8, "minecraft:bread", 4, 20),
                quest("iron", Kind.BREAK, "#minecraft:iron_ores", 6, "minecraft:coal", 6, 25),
                quest("torches", Kind.CRAFT, "minecraft:torch", 32, "minecraft:coal", 4, 15),
                quest("chests", Kind.CRAFT, "minecraft:chest", 4, "minecraft:iron_nugget", 9, 15),
                quest("furnaces", Kind.CRAFT, "minecraft:furnace", 2, "minecraft:coal", 4, 12),
                quest("workbench", Kind.CRAFT, "minecraft:crafting_table", 1, "minecraft:bread", 2, 8),
                quest("ladders", Kind.CRAFT, "minecraft:ladder", 18, "minecraft:torch", 8, 15),
                quest("fences", Kind.CRAFT, "minecraft:oak_fence", 12, "minecraft:oak_sapling", 2, 15),
                quest("doors", Kind.CRAFT, "minecraft:oak_door", 3, "minecraft:glass", 4, 10),
                quest("bricks", Kind.CRAFT, "minecraft:stone_bricks", 32, "minecraft:coal", 4, 20),
                quest("bottles", Kind.CRAFT, "minecraft:glass_bottle", 6, "minecraft:redstone", 4, 15),
                quest("bowls", Kind.CRAFT, "minecraft:bowl", 8, "minecraft:brown_mushroom", 4, 10),
                quest("paper", Kind.CRAFT, "minecraft:paper", 12, "minecraft:leather", 2, 15),
                quest("books", Kind.CRAFT, "minecraft:book", 3, "minecraft:emerald", 1, 20),
                quest("compass", Kind.CRAFT, "minecraft:compass", 1, "minecraft:bread", 6, 25),
                quest("rod", Kind.CRAFT, "minecraft:fishing_rod", 1, "minecraft:cooked_cod", 3, 15),
                quest("shield", Kind.CRAFT, "minecraft:shield", 1, "minecraft:bread", 4, 15),
                quest("skeletons", Kind.KILL, "minecraft:skeleton", 6, "minecraft:arrow", 16, 25),
                quest("spiders", Kind.KILL, "minecraft:spider", 6, "minecraft:bread", 4, 20),
                quest("creepers", Kind.KILL, "minecraft:creeper", 4, "minecraft:iron_ingot", 2, 30),
                quest("drowned", Kind.KILL, "minecraft:drowned", 5, "minecraft:cooked_cod", 4, 25),
                quest("carrots", Kind.CONSUME, "minecraft:carrot", 5, "minecraft:baked_potato", 4, 12),
                quest("potatoes", Kind.CONSUME, "minecraft:baked_potato", 4, "minecraft:bread", 4, 12),
                quest("steak", Kind.CONSUME, "minecraft:cooked_beef", 3, "minecraft:coal", 4, 15),
                quest("melon", Kind.CONSUME, "minecraft:melon_slice", 8, "minecraft:apple", 4, 12),
                quest("play_long", Kind.PLAY_TIME, "", 1800, "minecraft:bread", 8, 35));
    }

    public static void install(Map<String, Quest> current, boolean cap, boolean overwrite) {
        var templates = quests();
        // Only templates not already in the map count toward the 64-quest limit, so a repeat
        // install that adds nothing passes when the map is at 64.
        long missing = templates.stream().filter(quest -> !current.containsKey(quest.id())).count();
        require(current.size() + missing <= 64, "quest_limit");
        // active counts enabled root quests already in the map, and free is what remains of 8 root
        // slots. For example, 5 active roots leave free at 3.
        var active = current.values().stream()
                .filter(quest -> quest.enabled() && quest.prerequisite().isEmpty()).count();
        var free = Math.max(0, 8 - (int) active);
        for (var index = 0; index < templates.size(); index++) {
            var template = templates.get(index);
            var existing = current.get(template.id());
            // Without overwrite, an existing entry is left unchanged, including its enabled flag.
            if (existing != null && !overwrite) {
                continue;
            }
            // With overwrite, an existing quest keeps its own content, and only its enabled flag
            // is recomputed.
            var quest = existing == null ? template : existing;
            // Without cap, every written quest is enabled. With cap, only indices 0 to 5 can be
            // enabled: overwrite enables them outright, and otherwise each takes a free slot. The
            // && short-circuit means free-- runs only for those indices. With free 3, stone, wood
            // and zombies are enabled, and bread, meal and play are not.
            var enabled = !cap || index < 6 && (overwrite || free-- > 0);
            // Quest is immutable, so the record is rebuilt, carrying over prerequisite and scene
            // unchanged.
            current.put(quest.id(), new Quest(quest.id(), quest.title(), quest.description(),
                    quest.icon(), quest.goal(), quest.prize(), enabled,
                    quest.prerequisite(), quest.scene()));
        }
    }

    /**
     * The tutorial starts disabled. The rules READ step has a blank item with count 0, which
     * Prize.validate accepts, and all steps have no prerequisite, as lesson validation requires.
     */
    public static Tutorial tutorial() {
        return new Tutorial(false, "@spixyadmin.adventure.template.welcome",
                "@spixyadmin.adventure.template.welcome_body", List.of(
                        quest("rules", Kind.READ, "", 1, "", 0, 0),
                        quest("first_home", Kind.HOME, "", 1, "minecraft:bread", 4, 10),
                        quest("first_wood", Kind.BREAK, "#minecraft:logs", 8, "minecraft:torch", 8, 10)));
    }

    /**
     * Quests link axe, then claim, then home, then clan when clans is true, through prerequisite
     * ids. select therefore shows only journey_axe as a root and appends the rest while they stay
     * enabled. The ids lack the base_ prefix, so they never share keys with the starter set.
     */
    public static List<Quest> homeChain(boolean clans) {
        var chain = new ArrayList<Quest>();
        chain.add(new Quest("journey_axe", "@spixyadmin.adventure.journey_axe",
                "@spixyadmin.adventure.journey_axe_body", "minecraft:wooden_axe",
                goal(Kind.CRAFT, "minecraft:wooden_axe", 1),
                new Prize("minecraft:bread", 4, 10), true));
        chain.add(new Quest("journey_claim", "@spixyadmin.adventure.journey_claim",
                "@spixyadmin.adventure.journey_claim_body", "minecraft:oak_fence",
                goal(Kind.CLAIM_CREATE, "", 1),
                new Prize("minecraft:torch", 16, 20), true, "journey_axe", Scene.empty()));
        chain.add(new Quest("journey_home", "@spixyadmin.adventure.journey_home",
                "@spixyadmin.adventure.journey_home_body", "minecraft:red_bed",
                goal(Kind.HOME, "", 1),
                new Prize("minecraft:chest", 2, 15), true, "journey_claim", Scene.empty()));
        if (clans) {
            chain.add(new Quest("journey_clan", "@spixyadmin.adventure.journey_clan",
                    "@spixyadmin.adventure.journey_clan_body", "minecraft:blue_banner",
                    goal(Kind.CLAN_MEMBER, "", 1),
                    new Prize("minecraft:emerald", 2, 25), true, "journey_home", Scene.empty()));
        }
        return List.copyOf(chain);
    }

    /**
     * The first step carries a two-shot scene. Each shot lasts 6 seconds with a pitch under 85,
     * and the offset (-3, 2, -4) has a squared length of 29, well under the 1024 limit. The claim
     * step reuses the journey texts, and first_home repeats the id used by the other tutorial.
     */
    public static Tutorial cinematicTutorial() {
        var welcome = new Quest("cinema_welcome", "@spixyadmin.adventure.template.welcome",
                "@spixyadmin.adventure.cinema_welcome_body", "minecraft:book",
                goal(Kind.READ, "", 1), new Prize("", 0, 0), true, "",
                new Scene(List.of(
                        new Shot(-3, 2, -4, 0, 12, 6, "@spixyadmin.adventure.scene_default_speaker",
                                "@spixyadmin.adventure.cinema_line_1"),
                        new Shot(3, 3, -5, 0, 15, 6, "@spixyadmin.adventure.scene_default_speaker",
                                "@spixyadmin.adventure.cinema_line_2"))));
        var claim = new Quest("cinema_claim", "@spixyadmin.adventure.journey_claim",
                "@spixyadmin.adventure.journey_claim_body", "minecraft:wooden_axe",
                goal(Kind.CLAIM_CREATE, "", 1), new Prize("minecraft:bread", 4, 15), true);
        return new Tutorial(false, "@spixyadmin.adventure.cinema_title",
                "@spixyadmin.adventure.cinema_intro", List.of(
                        welcome, claim, quest("first_home", Kind.HOME, "", 1, "minecraft:torch", 8, 10)));
    }

    /**
     * Preset 0 gives ALL with hours 0, so there is no rotation. Preset 2 gives PERSONAL_RANDOM
     * every 24 hours, and 3 gives SHARED_RANDOM every 168 hours. Any other value gives
     * SHARED_RANDOM every 24 hours. count is 3 for every preset, though select ignores it for ALL.
     */
    public static Board board(int preset, long anchor, long seed) {
        return new Board(true, preset == 0 ? Selection.ALL
                : preset == 2 ? Selection.PERSONAL_RANDOM : Selection.SHARED_RANDOM,
                3, preset == 0 ? 0 : preset == 3 ? 168 : 24, anchor, seed);
    }

}

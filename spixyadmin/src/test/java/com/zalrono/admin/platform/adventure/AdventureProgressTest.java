/*
 * Checks which player actions move quest and event progress. Each test puts quests on a board
 * through the AdventureStore, performs actions through host commands and panel clicks, ticks so
 * progress reaches the client, then reads the client's progress with progress(). The cases cover
 * counting only matching targets, play time, visits, setting a home, creating a claim, joining a
 * clan, tag targets capped at the goal, and events that count only for their members.
 */
package com.zalrono.admin.platform.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.adventure.ClientAdventure;
import com.zalrono.admin.core.adventure.Adventure;
import com.zalrono.admin.core.adventure.AdventureState;
import com.zalrono.admin.platform.AdminServerState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AdventureProgressTest extends HostTestBase {

    @BeforeAll
    static void players() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Alice");
        host.run("join Bob");
    }

    @BeforeEach
    void pro() {
        LicenseGate.set(true, "");
        AdminServerState.setPro(true);
    }

    private static Adventure.Quest quest(String id, Adventure.Kind kind, String target, int amount) {
        // The id doubles as the title. The goal is tied to minecraft:overworld with its last
        // number set to 4, and the prize is one bread.
        return new Adventure.Quest(id, id, "", "minecraft:stone",
                new Adventure.Goal(kind, target, amount, "minecraft:overworld", 0, 0, 0, 4),
                new Adventure.Prize("minecraft:bread", 1, 0), true);
    }

    /** Puts the quests on a fixed board; the store is set up directly, as the studio would. */
    private static void board(Adventure.Quest... quests) throws Exception {
        host.server.runAndWait(() -> {
            AdventureStore store = AdventureStore.get(host.server);
            store.quests.clear();
            for (Adventure.Quest quest : quests) store.quests.put(quest.id(), quest);
            store.board = new Adventure.Board(true, Adventure.Selection.ALL, 3, 0, 0, 1);
            store.revision++;
        });
        host.run("tick 20");
    }

    private static int progress(String id) {
        // Finds the client row for the quest id, and throws if that quest is not on the client's
        // board.
        return ClientAdventure.state.quests().stream().filter(row -> row.quest().id().equals(id))
                .mapToInt(AdventureState.QuestRow::progress).findFirst().orElseThrow();
    }

    @Test
    void breakingKillingCraftingAndConsumingCount() throws Exception {
        board(quest("stone", Adventure.Kind.BREAK, "minecraft:stone", 5),
                quest("duel", Adventure.Kind.KILL, "minecraft:player", 1),
                quest("bread", Adventure.Kind.CRAFT, "minecraft:bread", 3),
                quest("apple", Adventure.Kind.CONSUME, "minecraft:apple", 2));
        host.run("hold Alice minecraft:stone 2");
        // Two stone are held but only one is broken, so the stone quest reads 1 of 5.
        host.run("right Alice 0 0 0");
        host.run("left Alice 0 1 0");
        // A dirt block broken the same way must not count toward the stone quest.
        host.run("hold Alice minecraft:dirt 2");
        host.run("right Alice 0 0 0");
        host.run("left Alice 0 1 0");
        // Hurting Bob for 30 with Alice as the attacker is expected to count as one player kill.
        host.run("hurt Bob 30 Alice");
        host.run("hold Alice minecraft:apple 2");
        // One right click eats one of the two apples held, so the apple quest reads 1 of 2.
        host.run("right Alice");
        host.run("craft Alice minecraft:bread 2");
        // Crafting stone must not count toward the bread quest, which stays at the 2 bread crafted
        // just before.
        host.run("craft Alice minecraft:stone");
        host.run("tick 20");

        assertEquals(1, progress("stone"));
        assertEquals(1, progress("duel"));
        assertEquals(2, progress("bread"));
        assertEquals(1, progress("apple"));
    }

    @Test
    void playTimeVisitHomeClaimAndClanCount() throws Exception {
        board(quest("time", Adventure.Kind.PLAY_TIME, "", 5),
                quest("spawn", Adventure.Kind.VISIT, "", 1),
                quest("home", Adventure.Kind.HOME, "", 1),
                quest("land", Adventure.Kind.CLAIM_CREATE, "", 1),
                quest("clan", Adventure.Kind.CLAN_MEMBER, "", 1));
        host.run("tick 40");
        // After 40 ticks the time quest reads 3 and the visit quest is complete. The home quest
        // stays at 0 until a home is set.
        assertEquals(3, progress("time"));
        assertEquals(1, progress("spawn"));
        assertEquals(0, progress("home"));

        host.run("key O");
        host.run("tick 1");
        clickText("Homes");
        // A home named base is set from the Homes tab of the panel.
        clickText("Home name");
        host.run("type base");
        clickText("Set home here");
        host.run("key ESCAPE");
        Thread.sleep(150); // the panel fades out
        host.client.renderFrame(0, 0);

        // These steps create a claim region named Base from the corners 3 0 3 and 5 0 5, which the
        // land quest counts.
        host.run("hold Alice minecraft:wooden_axe");
        host.run("key V");
        host.run("left Alice 3 0 3");
        host.run("right Alice 5 0 5");
        host.run("key 261");
        clickText("Name your region");
        host.run("type Base");
        clickText("Create region");
        host.run("key ESCAPE");

        // Making Alice a member of clan Reds counts for the clan quest.
        host.run("clan Reds Alice");
        host.run("tick 20");
        assertEquals(1, progress("home"));
        assertEquals(1, progress("land"));
        assertEquals(1, progress("clan"));
    }

    @Test
    void tagTargetsCountUpToTheGoalAndEventsOnlyForMembers() throws Exception {
        // The target starts with #, so it is a tag, and oak logs match it.
        board(quest("logs", Adventure.Kind.BREAK, "#minecraft:logs", 2));
        host.server.runAndWait(() -> {
            AdventureStore store = AdventureStore.get(host.server);
            long now = System.currentTimeMillis();
            store.events.put("dig", new Adventure.Event("dig", "Dig", "", "minecraft:stone",
                    new Adventure.Goal(Adventure.Kind.BREAK, "#minecraft:logs", 10, "", 0, 0, 0, 0),
                    new Adventure.Prize("minecraft:emerald", 1, 0), Adventure.EventMode.PERSONAL, 1,
                    now - 1000, now + 3_600_000, true));
            // Only Bob is a member of this personal event, starting at 0.
            store.members("dig").put(host.player("Bob").getUUID(), 0);
            store.revision++;
        });
        host.run("hold Alice minecraft:oak_log 3");
        host.run("hold Bob minecraft:oak_log 3");
        // Each player breaks three oak logs. Alice's quest stops at its goal of 2, and the event
        // counts only Bob's three.
        for (int i = 0; i < 3; i++) {
            host.run("right Alice 0 0 0");
            host.run("left Alice 0 1 0");
            host.run("right Bob 8 0 8");
            host.run("left Bob 8 1 8");
        }
        host.run("tick 20");

        assertEquals(2, progress("logs"));
        host.server.runAndWait(() -> {
            AdventureStore store = AdventureStore.get(host.server);
            assertEquals(3, store.members("dig").get(host.player("Bob").getUUID()));
            // Alice has no member entry at all, because she never joined the event.
            assertEquals(null, store.members("dig").get(host.player("Alice").getUUID()));
        });
    }
}

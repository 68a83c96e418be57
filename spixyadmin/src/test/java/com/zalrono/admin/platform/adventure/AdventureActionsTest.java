/*
 * Drives quest and event actions from the Adventures tab of the player panel and checks what the
 * server pays out. Each test rewrites the AdventureStore on the server thread, increments its
 * revision and ticks so the client holds the new content, then clicks buttons by their text. The
 * act helper waits out the server's per-request limit before each click. The tests cover tracking
 * and claiming a quest, joining and claiming a community event, and claims that are refused when
 * the inventory is full or the player file cannot be written, in which case nothing is granted.
 */
package com.zalrono.admin.platform.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.client.adventure.ClientAdventure;
import com.zalrono.admin.core.adventure.Adventure;
import com.zalrono.admin.core.adventure.AdventureTemplates;
import com.zalrono.admin.platform.AdminServerState;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AdventureActionsTest extends HostTestBase {

    @BeforeAll
    static void player() throws Exception {
        // Alice joins once with the license gate open, and every test reuses her.
        LicenseGate.set(true, "");
        host.run("join Alice");
    }

    @BeforeEach
    void pro() {
        LicenseGate.set(true, "");
        // Adventure state reaches the client with pro only after setPro(true), so each test sets
        // it again.
        AdminServerState.setPro(true);
    }

    @AfterEach
    void closeScreens() throws Exception {
        closeToHud();
    }

    private static void closeToHud() throws Exception {
        // Up to three Escape presses close nested screens until none is open. Each press is
        // followed by the fade wait and a rendered frame.
        for (int i = 0; i < 3 && host.client.screen != null; i++) {
            host.run("key ESCAPE");
            Thread.sleep(150); // the player panel fades out
            host.client.renderFrame(0, 0);
        }
    }

    /**
     * Replaces every quest with one quest for the given goal that pays 3 bread and 5 experience,
     * and turns on a board showing all quests. After the edit the revision is incremented and 20
     * ticks run, so the client holds the new board before the test clicks.
     */
    private static void board(String id, Adventure.Kind kind, String target, int amount) throws Exception {
        host.server.runAndWait(() -> {
            AdventureStore store = AdventureStore.get(host.server);
            store.quests.clear();
            store.quests.put(id, new Adventure.Quest(id, "Quarry", "", "minecraft:stone",
                    new Adventure.Goal(kind, target, amount, "", 0, 0, 0, 0),
                    new Adventure.Prize("minecraft:bread", 3, 5), true));
            store.board = new Adventure.Board(true, Adventure.Selection.ALL, 3, 0, 0, 1);
            store.revision++;
        });
        host.run("tick 20");
    }

    private static void breakStone(int times) throws Exception {
        // Alice is given `times` stone, and each round right-clicks at 0 0 0 and left-clicks at 0
        // 1 0. Each round is expected to count as one stone broken.
        host.run("hold Alice minecraft:stone " + times);
        for (int i = 0; i < times; i++) {
            host.run("right Alice 0 0 0");
            host.run("left Alice 0 1 0");
        }
        host.run("tick 20");
    }

    /** The player panel's Adventures tab. */
    private static void openAdventures() throws Exception {
        host.run("key O");
        host.run("tick 1");
        clickText("Adventures");
    }

    /** The server takes one adventure request per 150 ms, so a click waits that long first. */
    private static void act(String text) throws Exception {
        Thread.sleep(160);
        clickText(text);
    }

    private static int count(ServerPlayer player, Item item) {
        // Sums the stack counts of the item over the main inventory slots only.
        return player.getInventory().items.stream().filter(stack -> stack.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    @Test
    void trackedQuestShowsOnTheHudAndItsRewardIsClaimed() throws Exception {
        board("quarry", Adventure.Kind.BREAK, "minecraft:stone", 2);
        openAdventures();
        act("Track");
        // Tracked ids carry a prefix: q: for a quest and e: for an event.
        assertEquals("q:quarry", ClientAdventure.state.tracked());

        closeToHud();
        // The HUD shows the tracked quest's progress as current / goal, here 0 of the 2 stone.
        assertNotNull(host.client.renderFrame(0, 0).find("0 / 2"));
        breakStone(2);
        assertNotNull(host.client.renderFrame(0, 0).find("2 / 2"));

        openAdventures();
        act("Claim reward");
        ServerPlayer alice = host.player("Alice");
        assertEquals(3, count(alice, Items.BREAD));
        assertEquals(5, alice.totalExperience);
        assertTrue(ClientAdventure.state.quests().get(0).claimed());
        // Claiming clears the tracked id, so the HUD no longer shows the quest.
        assertEquals("", ClientAdventure.state.tracked());
        closeToHud();
        assertNull(host.client.renderFrame(0, 0).find("Quarry"));

        // a template's prize: "Light the way" pays coal for 32 crafted torches
        host.server.runAndWait(() -> {
            AdventureStore store = AdventureStore.get(host.server);
            // The board set by the earlier board() call is kept, and only the quest list is
            // swapped for the template.
            store.quests.clear();
            AdventureTemplates.quests().stream().filter(quest -> quest.id().equals("base_torches"))
                    .forEach(quest -> store.quests.put(quest.id(), quest));
            store.revision++;
        });
        host.run("tick 20");
        host.run("craft Alice minecraft:torch 32");
        openAdventures();
        act("Claim reward");
        assertEquals(4, count(alice, Items.COAL));
    }

    @Test
    void joinedEventCountsAndPaysOut() throws Exception {
        // The board holds an unrelated dirt quest, so only the stone-breaking event counts in this
        // test.
        board("idle", Adventure.Kind.BREAK, "minecraft:dirt", 1);
        host.server.runAndWait(() -> {
            AdventureStore store = AdventureStore.get(host.server);
            long now = System.currentTimeMillis();
            // The event window opened a second ago and closes in an hour, so it is running. It
            // needs 3 stone and pays 2 emeralds to the community.
            store.events.put("dig", new Adventure.Event("dig", "Dig", "", "minecraft:stone",
                    new Adventure.Goal(Adventure.Kind.BREAK, "minecraft:stone", 3, "", 0, 0, 0, 0),
                    new Adventure.Prize("minecraft:emerald", 2, 0), Adventure.EventMode.COMMUNITY, 1,
                    now - 1000, now + 3_600_000, true));
            store.revision++;
        });
        host.run("tick 20");
        openAdventures();
        clickText("Events");
        act("Join");
        assertEquals("e:dig", ClientAdventure.state.tracked());
        assertTrue(ClientAdventure.state.events().get(0).joined());

        breakStone(3);
        // total is the event's counted amount, which is 3 after three stone are broken.
        assertEquals(3, ClientAdventure.state.events().get(0).total());
        act("Claim reward");
        assertEquals(2, count(host.player("Alice"), Items.EMERALD));
        assertTrue(ClientAdventure.state.events().get(0).claimed());
    }

    @Test
    void rewardIsAllOrNothingAndRolledBackWhenThePlayerFileFails() throws Exception {
        board("cellar", Adventure.Kind.BREAK, "minecraft:stone", 1);
        breakStone(1);
        ServerPlayer alice = host.player("Alice");
        host.server.runAndWait(() -> {
            // Every main slot holds an unstackable sword except slot 0, which holds 62 bread. Only
            // 2 more bread fit, so the 3-bread prize cannot be given whole.
            for (int slot = 0; slot < alice.getInventory().items.size(); slot++)
                alice.getInventory().items.set(slot, new ItemStack(Items.DIAMOND_SWORD));
            alice.getInventory().items.set(0, new ItemStack(Items.BREAD, 62));
        });
        openAdventures();
        act("Claim reward");
        assertEquals("adventure_inventory", ClientAdminData.lastResultCode);
        // The adventure_inventory refusal leaves the 62 bread untouched, so no part of the prize
        // is paid.
        assertEquals(62, count(alice, Items.BREAD));

        // Freeing slot 1 makes room for the prize.
        host.server.runAndWait(() -> alice.getInventory().items.set(1, ItemStack.EMPTY));
        Path file = host.server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(alice.getStringUUID() + ".dat");
        Files.deleteIfExists(file);
        // A directory now stands where the player's .dat file goes, so saving the player fails.
        Files.createDirectories(file.resolve("blocked"));
        // Experience is recorded here to show that the failed claim leaves it unchanged.
        int xp = alice.totalExperience;
        act("Claim reward");
        assertEquals("adventure_storage", ClientAdminData.lastResultCode);
        assertEquals(62, count(alice, Items.BREAD));
        assertEquals(xp, alice.totalExperience);
        // With the save failing, the items and experience are rolled back and the quest stays
        // unclaimed.
        assertFalse(ClientAdventure.state.quests().get(0).claimed());

        // Once the directory is removed the save succeeds. Two bread fill slot 0 to 64, the third
        // goes into slot 1, and 5 experience is added.
        Files.delete(file.resolve("blocked"));
        Files.delete(file);
        act("Claim reward");
        assertEquals("adventure_reward", ClientAdminData.lastResultCode);
        assertEquals(64, alice.getInventory().items.get(0).getCount());
        assertEquals(1, alice.getInventory().items.get(1).getCount());
        assertEquals(xp + 5, alice.totalExperience);
    }
}

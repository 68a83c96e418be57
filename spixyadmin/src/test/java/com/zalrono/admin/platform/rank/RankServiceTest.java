/*
 * Checks ranks. Bob, joined as op, saves ranks through RankService.configureRank, and they are
 * granted from the panel or by systemGrant with an expiry in epoch milliseconds, where 0 means
 * none. Assertions follow each rank into the chat prefix and colours, the tab list order, the
 * player panel's home limit, and the perks of keeping the inventory and multiplied experience and
 * drops. They also cover join and leave lines, and the end of timed ranks both in chat and, after
 * a tick sweep, in the store. The last test checks which system grants are accepted. Each
 * configure call adds a rank, and granted ranks stay in the shared store across tests.
 */
package com.zalrono.admin.platform.rank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.ClientPlayerData;
import com.zalrono.admin.client.ClientRankData;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.net.packet.C2SRankAction;
import com.zalrono.admin.platform.net.packet.C2SRankConfig;
import com.zalrono.admin.platform.store.PlayerStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.StreamSupport;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RankServiceTest extends HostTestBase {

    @BeforeAll
    static void players() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Alice");
        host.run("join Bob op");
        host.run("join Carol");
    }

    @Test
    void rankGrantedFromThePanelShowsInChatTheTabListAndThePlayerPanel() throws Exception {
        LicenseGate.set(true, "");
        ServerPlayer alice = host.player("Alice");
        // The arguments are name, colour, prefix, weight, bonus homes, chat colour, keep
        // inventory, multiplier percent, join line and leave line. VIP weighs 10, gives two extra
        // homes and tints messages. Mod weighs 50 with a chat colour of -1.
        configure("VIP", 0xFFAA00, "VIP", 10, 2, 0xFFFF55, false, 0, "", "");
        configure("Mod", 0x5555FF, "MOD", 50, 0, -1, false, 0, "", "");
        ServerPlayer bob = host.player("Bob");
        host.server.runAndWait(() -> {
            // The grants refer to the saved ranks by their lower-cased names.
            RankService.rankAction(bob, new C2SRankAction(C2SRankAction.Op.GRANT, "vip", alice.getUUID(), null, 0, null, 0, 0, 0));
            RankService.rankAction(bob, new C2SRankAction(C2SRankAction.Op.GRANT, "mod", host.player("Carol").getUUID(), null, 0, null, 0, 0, 0));
        });
        host.settle();
        assertTrue(alice.connection.received().contains("You received the rank VIP."));
        // The panel's home limit is the config's maxHomes plus VIP's bonus of 2.
        assertEquals(AdminServerState.config().maxHomes() + 2, ClientPlayerData.state().maxHomes());

        List<Component> said = new ArrayList<>();
        // The listener is registered at the lowest priority, so it sees the message after the rank
        // handling has rewritten it.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ServerChatEvent.class, e -> said.add(e.getMessage()));
        host.run("chat Alice hello");
        assertEquals("<Alice> [VIP] hello", last(bob));
        // The first sibling is the prefix in the rank colour, and the second is the text in the
        // chat colour.
        assertEquals(0xFFAA00, said.get(0).getSiblings().get(0).getStyle().getColor().getValue());
        assertEquals(0xFFFF55, said.get(0).getSiblings().get(1).getStyle().getColor().getValue());
        // A rank with a prefix and no chat colour leaves the message untinted by the prefix.
        host.run("chat Carol hi");
        assertEquals("<Carol> [MOD] hi", last(bob));
        // With Mod's chat colour of -1, Carol's message carries no colour.
        assertNull(said.get(1).getStyle().getColor());

        host.client.keyDown(258);
        // The key is held only while this one frame renders, so that frame contains the list the
        // next comment describes.
        GuiGraphics tab = host.client.renderFrame(0, 0);
        host.client.keyUp(258);
        // The chat lines drawn on the HUD name them too: the TAB rows are the texts that read exactly so.
        assertTrue(row(tab, "MOD") < row(tab, "VIP"));
        assertEquals(row(tab, "VIP"), row(tab, "Alice"));
        // Ranked rows come first by weight: Carol with Mod at 50, then Alice with VIP at 10, then
        // Bob with no rank.
        assertTrue(row(tab, "Carol") < row(tab, "Alice") && row(tab, "Alice") < row(tab, "Bob"));
    }

    @Test
    void rankPerksKeepTheInventoryRaiseXpAndDropsAndAnnounceJoinAndLeave() throws Exception {
        LicenseGate.set(true, "");
        // Hero keeps the inventory and passes 200 percent to both multiplier slots. The test
        // expects experience and drops to double.
        configure("Hero", 0xFF5555, "", 20, 0, -1, true, 200, "A hero arrives", "A hero leaves");
        host.run("join Dave");
        // An expiry of 0 grants Hero with no end.
        host.server.runAndWait(() -> RankService.systemGrant(host.server, "Dave", "hero", "store", 0));
        host.run("hold Dave minecraft:diamond 5");
        host.run("hurt Dave 30");
        ServerPlayer dave = host.player("Dave");
        // Dave died holding five diamonds and still has all five.
        assertEquals(5, dave.getInventory().items.stream().mapToInt(ItemStack::getCount).sum());

        killZombie("Dave");
        // A zombie kill gives Dave 10 experience, double the 5 that Bob gets below.
        assertEquals(10, dave.totalExperience);
        assertEquals(2, rottenFlesh());
        killZombie("Bob");
        assertEquals(5, host.player("Bob").totalExperience);
        // The count is cumulative. Dave's kill leaves two flesh stacks and Bob's adds one, for
        // three.
        assertEquals(3, rottenFlesh());

        host.run("quit Dave");
        host.run("join Dave");
        List<String> aliceSaw = host.player("Alice").connection.received();
        // Leaving and rejoining sends Hero's leave line, then its join line, as the last two lines
        // Alice received.
        assertEquals(List.of("A hero leaves", "A hero arrives"), aliceSaw.subList(aliceSaw.size() - 2, aliceSaw.size()));
    }

    @Test
    void aTimedRankEndsAtItsExpiryAndTheTickSweepsItAway() throws Exception {
        LicenseGate.set(true, "");
        configure("Trial", 0x55FFFF, "T", 90, 0, -1, false, 0, "", "");
        host.run("join Erin");
        UUID erin = host.player("Erin").getUUID();
        // The grant ends two seconds from now.
        host.server.runAndWait(() -> RankService.systemGrant(host.server, "Erin", "trial", "store", System.currentTimeMillis() + 2000));
        host.run("chat Erin before");
        assertEquals("<Erin> [T] before", last(host.player("Bob")));
        assertEquals("trial", ClientRankData.roster(erin).rankId());

        Thread.sleep(2000);
        host.run("chat Erin after");
        // Once the expiry has passed, chat drops the prefix even though the sweep has not yet run.
        assertEquals("<Erin> after", last(host.player("Bob")));
        assertEquals("trial", ClientRankData.roster(erin).rankId());
        // Running 1200 ticks triggers the sweep, which clears the rank on the client roster and in
        // the stored entry.
        host.run("tick 1200");
        assertEquals("", ClientRankData.roster(erin).rankId());
        assertEquals("", PlayerStore.get(host.server).peek(erin).rankId);
    }

    @Test
    void systemGrantKeepsTheLaterEndOfTheSameRankAndNeverLowersAHeavierOne() throws Exception {
        LicenseGate.set(true, "");
        configure("Silver", 0xAAAAAA, "S", 30, 0, -1, false, 0, "", "");
        configure("Iron", 0x777777, "I", 5, 0, -1, false, 0, "", "");
        host.run("join Finn");
        PlayerStore.PlayerEntry finn = PlayerStore.get(host.server).entryOf(host.player("Finn").getUUID());
        long now = System.currentTimeMillis();
        assertTrue(grant("Finn", "silver", now + 60_000));
        assertTrue(grant("Finn", "silver", now + 30_000));
        // A second timed grant of the same rank keeps the later of the two ends: 60 seconds rather
        // than 30.
        assertEquals(now + 60_000, finn.rankExpiresAt);
        assertTrue(grant("Finn", "silver", now + 120_000));
        // A later end extends the rank, to 120 seconds.
        assertEquals(now + 120_000, finn.rankExpiresAt);

        // Iron weighs 5 against Silver's 30, so granting Iron is refused and Silver stays.
        assertFalse(grant("Finn", "iron", 0));
        assertEquals("silver", finn.rankId);
        assertTrue(grant("Finn", "silver", 0));
        assertTrue(grant("Finn", "silver", now + 10_000));
        // A grant with no end replaces the timed one, and a later timed grant does not shorten it,
        // so the expiry stays 0.
        assertEquals(0, finn.rankExpiresAt);

        assertFalse(grant("Nobody", "silver", 0));
        // An unknown player and an unknown rank id are both refused.
        assertFalse(grant("Finn", "gold", 0));
    }

    /** Bob saves a rank from the rank editor, as C2SRankConfig does. */
    private static void configure(String name, int color, String prefix, int weight, int bonusHomes, int chatColor,
                                  boolean keepInv, int multPct, String joinMsg, String leaveMsg) {
        ServerPlayer bob = host.player("Bob");
        // Only the named parameters vary. The multiplier is passed to two slots, and the other
        // fields are fixed values.
        host.server.runAndWait(() -> RankService.configureRank(bob, new C2SRankConfig("", name, color, prefix, weight,
                bonusHomes, 0, -1, chatColor, joinMsg, leaveMsg, 0, false, keepInv, false, multPct, multPct)));
        host.settle();
    }

    private static boolean grant(String player, String rankId, long expiresAt) {
        // The one-element array lets the lambda hand the server thread's result back to this
        // thread.
        boolean[] done = new boolean[1];
        host.server.runAndWait(() -> done[0] = RankService.systemGrant(host.server, player, rankId, "store", expiresAt));
        host.settle();
        return done[0];
    }

    /** The player kills a spawned zombie (20 health) with hits of one. */
    private static void killZombie(String player) throws Exception {
        // The spawn command's reply carries the new entity's id after its first three characters.
        String id = host.run("spawn minecraft:zombie 0 64 0").substring(3);
        for (int i = 0; i < 20; i++) host.run("left " + player + " " + id);
    }

    /** The rotten flesh stacks lying in the overworld. */
    private static long rottenFlesh() {
        // This counts item entities, not items, so two stacks count as 2 whatever their sizes.
        return StreamSupport.stream(host.server.overworld().getAllEntities().spliterator(), false)
                .filter(e -> e instanceof ItemEntity item && item.getItem().is(Items.ROTTEN_FLESH)).count();
    }

    private static int row(GuiGraphics frame, String text) {
        // The first text reading exactly so gives the row. orElseThrow fails the test when no such
        // text was drawn.
        return frame.texts.stream().filter(t -> t.text().equals(text)).findFirst().orElseThrow().y();
    }
}

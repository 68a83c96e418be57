/*
 * Checks homes. Alice saves, visits and deletes a home through her panel. Bob's home limit follows
 * the default plus a rank bonus, and the bonus is lost when the rank expires. Carol's home
 * cooldown is halved by a rank, and a second teleport within it is refused. Alice, Bob and Carol
 * join once for the class. Ranks are put into the store and assigned directly on the server
 * thread, and the limits are read back from PlayerStore entries.
 */
package com.zalrono.admin.platform.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.packet.C2SHome;
import com.zalrono.admin.platform.store.PlayerStore;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HomesTest extends HostTestBase {

    @BeforeAll
    static void players() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Alice");
        host.run("join Bob");
        host.run("join Carol");
    }

    @Test
    void homeIsSavedVisitedAndDeletedFromThePanel() throws Exception {
        LicenseGate.set(true, "");
        ServerPlayer alice = host.player("Alice");
        host.server.runAndWait(() -> {
            // Stone at y 63 gives Alice a floor at y 64 beneath the saved spot.
            host.server.overworld().setBlockAndUpdate(new BlockPos(10, 63, 20), Blocks.STONE.defaultBlockState());
            alice.teleportTo(host.server.overworld(), 10.3, 64, 20.7, 0, 0);
        });
        host.run("key O");
        host.run("tick 1");
        clickText("Homes");
        clickText("Home name");
        host.run("type Base");
        // ENTER submits the typed name as a new home.
        host.run("key ENTER");
        // Homes are keyed by the lower-cased name, while the displayed name keeps "Base". The
        // position is stored exactly, so z stays 20.7.
        PlayerStore.Home home = PlayerStore.get(host.server).entryOf(alice.getUUID()).homes.get("base");
        assertEquals("Base", home.name());
        assertEquals(20.7, home.z());
        // The header shows the count over the limit: 1 of 3 here.
        assertNotNull(host.client.renderFrame(0, 0).find("Homes (1/3)"));

        host.server.runAndWait(() -> alice.teleportTo(host.server.overworld(), 0, 64, 0, 0, 0));
        clickText("Go");
        // The teleport lands on the block centre, not the saved point: 10.3 becomes 10.5 and 20.7
        // becomes 20.5.
        assertEquals(10.5, alice.getX());
        assertEquals(64, alice.getY());
        assertEquals(20.5, alice.getZ());
        // Using a home starts a one-minute cooldown, which the panel shows.
        assertNotNull(host.client.renderFrame(0, 0).find("Home teleport available in 1:00"));

        GuiGraphics.Text go = host.client.renderFrame(0, 0).find("Go");
        // The click lands 37 pixels right of Go's centre. It hits the row's delete button, which
        // opens the confirm.
        host.run("click " + (go.x() + go.width() / 2 + 37) + " " + (go.y() + 4));
        assertNotNull(host.client.renderFrame(0, 0).find("Delete home Base?"));
        GuiGraphics.Text cta = null;
        // The last text reading Delete is the confirm's button, because it is drawn after the
        // title.
        for (GuiGraphics.Text t : host.client.renderFrame(0, 0).texts) if (t.text().equals("Delete")) cta = t;
        host.run("click " + (cta.x() + cta.width() / 2) + " " + (cta.y() + 4));
        assertTrue(PlayerStore.get(host.server).entryOf(alice.getUUID()).homes.isEmpty());
        assertEquals("home_deleted", ClientAdminData.lastResultCode);
    }

    @Test
    void homeLimitCountsTheRankBonusAndOnlyNewNames() throws Exception {
        LicenseGate.set(true, "");
        ServerPlayer bob = host.player("Bob");
        PlayerStore store = PlayerStore.get(host.server);
        // With a limit of 3, Bob's "a", "b" and "c" are kept and "d" is refused.
        for (String name : new String[] {"a", "b", "c", "d"}) home(bob, C2SHome.Op.SET, name);
        assertEquals(3, store.entryOf(bob.getUUID()).homes.size());
        // A full player can still move an existing home.
        host.server.runAndWait(() -> bob.teleportTo(host.server.overworld(), 5, 70, 5, 0, 0));
        // "A" matches the existing "a" regardless of case, so it moves that home and is not
        // counted as a new one.
        home(bob, C2SHome.Op.SET, "A");
        assertEquals(5, store.entryOf(bob.getUUID()).homes.get("a").x());

        host.server.runAndWait(() -> {
            PlayerStore.Rank vip = new PlayerStore.Rank("vip");
            vip.name = "VIP";
            vip.bonusHomes = 2;
            store.putRank(vip);
            store.entryOf(bob.getUUID()).rankId = "vip";
        });
        for (String name : new String[] {"d", "e", "f"}) home(bob, C2SHome.Op.SET, name);
        // A bonus of 2 raises the limit to 5. "d" and "e" are added to the three existing homes,
        // and "f" is refused.
        assertEquals(5, store.entryOf(bob.getUUID()).homes.size());
        assertFalse(store.entryOf(bob.getUUID()).homes.containsKey("f"));

        // An expired rank gives no bonus any more.
        host.server.runAndWait(() -> store.entryOf(bob.getUUID()).rankExpiresAt = System.currentTimeMillis() - 1);
        // Once the rank has expired the limit falls back to 3. Re-adding "e" after deleting it
        // would make 5, so it is refused and 4 homes remain.
        home(bob, C2SHome.Op.DELETE, "e");
        home(bob, C2SHome.Op.SET, "e");
        assertEquals(4, store.entryOf(bob.getUUID()).homes.size());
    }

    @Test
    void homeCooldownIsScaledByTheRankAndHoldsBackTheNextTeleport() throws Exception {
        LicenseGate.set(true, "");
        ServerPlayer carol = host.player("Carol");
        PlayerStore store = PlayerStore.get(host.server);
        host.server.runAndWait(() -> {
            PlayerStore.Rank fast = new PlayerStore.Rank("fast");
            fast.name = "Fast";
            // A factor of 50 percent halves the one-minute cooldown to 30 seconds. The check below
            // allows up to one extra second for the handler's run.
            fast.cdFactorPct = 50;
            store.putRank(fast);
            store.entryOf(carol.getUUID()).rankId = "fast";
        });
        home(carol, C2SHome.Op.SET, "one");
        // The name containing "!" is refused, so Carol keeps a single home.
        home(carol, C2SHome.Op.SET, "bad!name");
        assertEquals(1, store.entryOf(carol.getUUID()).homes.size());

        host.server.runAndWait(() -> carol.teleportTo(host.server.overworld(), 40, 64, 40, 0, 0));
        long before = System.currentTimeMillis();
        home(carol, C2SHome.Op.TELEPORT, "one");
        long left = store.entryOf(carol.getUUID()).homeCdUntil - before;
        assertTrue(left >= 30_000 && left < 31_000, "cooldown " + left);
        // Carol's home "one" was saved where she stood, and the teleport puts her at that block's
        // centre, x 0.5.
        assertEquals(0.5, carol.getX());

        host.server.runAndWait(() -> carol.teleportTo(host.server.overworld(), 40, 64, 40, 0, 0));
        home(carol, C2SHome.Op.TELEPORT, "one");
        // The second teleport falls inside the 30-second cooldown and is refused, so she stays at
        // x 40.
        assertEquals(40, carol.getX());
    }

    /** What the player's panel sends for a home, handled for that player. */
    private static void home(ServerPlayer p, C2SHome.Op op, String name) {
        // The handler runs on the server thread, then settle lets its replies reach the client.
        host.server.runAndWait(() -> PlayerPanelService.home(p, op, name));
        host.settle();
    }
}

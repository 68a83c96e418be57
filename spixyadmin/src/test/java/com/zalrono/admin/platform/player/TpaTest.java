/*
 * Checks teleport requests between friends. A request is sent from the friends panel or through
 * PlayerPanelService, and answered from the Requests section. The requester is moved to the target
 * when the request is accepted. Only the requester's cooldown starts, scaled by their rank, and it
 * is checked both when asking and when a request is accepted. Six players join once, paired as
 * friends Alice with Bob and Carol, and Dave with Erin and Finn. The host's "client" command
 * switches which player's client the clicks act for.
 */
package com.zalrono.admin.platform.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.ClientPlayerData;
import com.zalrono.admin.platform.net.packet.C2STpa;
import com.zalrono.admin.platform.store.PlayerStore;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TpaTest extends HostTestBase {

    @BeforeAll
    static void players() throws Exception {
        LicenseGate.set(true, "");
        for (String name : new String[] {"Alice", "Bob", "Carol", "Dave", "Erin", "Finn"}) host.run("join " + name);
        befriend("Alice", "Bob");
        befriend("Alice", "Carol");
        befriend("Dave", "Erin");
        befriend("Dave", "Finn");
    }

    @Test
    void friendsAskAcceptAndDeclineTeleportsFromThePanel() throws Exception {
        LicenseGate.set(true, "");
        ServerPlayer alice = host.player("Alice");
        ServerPlayer bob = host.player("Bob");
        ServerPlayer carol = host.player("Carol");
        host.run("move Bob 50 70 60");
        host.run("client Alice");
        host.run("key O");
        host.run("tick 1");
        clickText("Friends");
        GuiGraphics.Text bobRow = host.client.renderFrame(0, 0).find("Bob");
        GuiGraphics.Text tp = host.client.renderFrame(0, 0).find("Teleport");
        // The x of the Teleport label with the y of Bob's row targets the Teleport button in Bob's
        // row.
        host.run("click " + (tp.x() + tp.width() / 2) + " " + (bobRow.y() + 6));
        assertTrue(bob.connection.received().contains("Alice wants to teleport to you."));
        requests("Bob");
        // Bob accepts, and Alice, who asked, is moved to Bob at x 50, z 60.
        clickText("Accept");
        assertEquals(50, alice.getX());
        assertEquals(60, alice.getZ());
        requests("Alice");
        clickText("Friends "); // the tab beside Requests
        // Back on her own panel, Alice sees her own 30-second cooldown as the requester.
        assertNotNull(host.client.renderFrame(0, 0).find("Teleport cooldown: 0:30"));

        host.run("move Alice -8 64 3");
        // Bob asks to come to Alice. He has not asked before, so he is not on cooldown.
        tpa(bob, C2STpa.Op.ASK, alice.getUUID());
        clickText("Requests");
        assertNotNull(host.client.renderFrame(0, 0).find("wants to teleport to you"));
        clickText("Accept");
        // Bob is moved to Alice's x of -8.
        assertEquals(-8, bob.getX());

        tpa(carol, C2STpa.Op.ASK, alice.getUUID());
        clickText("Decline");
        // Declining removes Carol's request from Alice's incoming list.
        assertTrue(ClientPlayerData.state().tpaIn().isEmpty());
        // With no pending request from Carol, an accept does nothing and she stays at x 0.
        tpa(alice, C2STpa.Op.ACCEPT, carol.getUUID());
        assertEquals(0, carol.getX());
    }

    @Test
    void cooldownIsTheRequestersScaledByRankAndCheckedOnAskAndAccept() throws Exception {
        LicenseGate.set(true, "");
        ServerPlayer dave = host.player("Dave");
        ServerPlayer erin = host.player("Erin");
        ServerPlayer finn = host.player("Finn");
        PlayerStore store = PlayerStore.get(host.server);
        host.server.runAndWait(() -> {
            PlayerStore.Rank fast = new PlayerStore.Rank("fast");
            fast.name = "Fast";
            fast.cdFactorPct = 50;
            store.putRank(fast);
            // A factor of 50 percent on Dave's rank halves his cooldown as requester.
            store.entryOf(dave.getUUID()).rankId = "fast";
        });
        host.run("move Erin 10 64 10");
        host.run("move Finn -20 64 -20");
        tpa(dave, C2STpa.Op.ASK, erin.getUUID());
        Thread.sleep(1600); // asks are rate-limited per sender
        // Dave has two requests pending at once, one to Erin and one to Finn.
        tpa(dave, C2STpa.Op.ASK, finn.getUUID());

        requests("Erin");
        long before = System.currentTimeMillis();
        clickText("Accept");
        assertEquals(10, dave.getX());
        long left = store.entryOf(dave.getUUID()).tpaCdUntil - before;
        // Thirty seconds halved gives 15 seconds, with a one-second allowance for the handler's
        // run.
        assertTrue(left >= 15_000 && left < 16_000, "cooldown " + left);
        // Erin, who accepted, is given no cooldown.
        assertEquals(0, store.entryOf(erin.getUUID()).tpaCdUntil);

        requests("Finn");
        clickText("Accept");
        // Finn's accept is refused while Dave's cooldown runs, so Dave stays at x 10.
        assertEquals(10, dave.getX());
        tpa(dave, C2STpa.Op.ASK, erin.getUUID());
        // A new ask from Dave is refused during the cooldown, so Erin still has only the first
        // message.
        assertEquals(1, erin.connection.received().stream().filter(l -> l.equals("Dave wants to teleport to you.")).count());

        host.run("move Dave 30 64 30");
        tpa(erin, C2STpa.Op.ASK, dave.getUUID());
        requests("Dave");
        clickText("Accept");
        // Erin has no cooldown of her own, so her request to Dave goes through and she lands at x
        // 30.
        assertEquals(30, erin.getX());
    }

    /** The client becomes the player's, whose own panel opens on its Requests section. */
    private static void requests(String name) throws Exception {
        // The following key and clicks act for this player's client.
        host.run("client " + name);
        host.run("key O");
        host.run("tick 1");
        clickText("Friends");
        clickText("Requests");
    }

    /** What the player's panel sends about a teleport, handled for that player. */
    private static void tpa(ServerPlayer p, C2STpa.Op op, UUID target) {
        // The handler runs on the server thread, then settle lets the replies reach the clients.
        host.server.runAndWait(() -> PlayerPanelService.tpa(p, op, target));
        host.settle();
    }
}

/*
 * Checks that a player's wand selection reaches a friend's client only when both players list each
 * other as friends, and that it is cleared once that friend leaves. Before each test the licence
 * and pro state are switched on, Alice and Bob join, and Bob holds a wooden axe. After each test,
 * whoever is still online is quit.
 */
package com.zalrono.admin.territory.platform.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.store.PlayerStore;
import com.zalrono.admin.territory.client.ClientClaimData;
import com.zalrono.admin.territory.platform.net.packet.S2CSharedSelections;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SelectionSharingTest extends HostTestBase {

    @BeforeEach
    void players() throws Exception {
        LicenseGate.set(true, "");
        AdminServerState.setPro(true);
        host.run("join Alice");
        host.run("join Bob");
        host.run("hold Bob minecraft:wooden_axe");
    }

    @AfterEach
    void leave() throws Exception {
        for (String name : List.of("Alice", "Bob")) {
            // Only players who are still online are quit, since a test may already have quit
            // Alice.
            if (host.server.getPlayerList().getPlayerByName(name) != null) host.run("quit " + name);
        }
    }

    /**
     * Alice always lists Bob; Bob lists Alice only when mutual, and otherwise Alice is removed
     * from his list.
     */
    private static void friends(boolean mutual) {
        UUID alice = host.player("Alice").getUUID();
        UUID bob = host.player("Bob").getUUID();
        host.server.runAndWait(() -> {
            PlayerStore store = PlayerStore.get(host.server);
            store.entryOf(alice).friends.add(bob);
            if (mutual) store.entryOf(bob).friends.add(alice);
            else store.entryOf(bob).friends.remove(alice);
        });
    }

    private static void bobMarks() throws Exception {
        // The wand is toggled on the server thread before Bob marks the corners 1 0 1 and 4 0 5.
        host.server.runAndWait(() -> ClaimService.toggleWand(host.player("Bob")));
        host.run("left Bob 1 0 1");
        host.run("right Bob 4 0 5");
    }

    @Test
    void friendsSelectionReachesTheClientAndIsGoneAfterLogout() throws Exception {
        friends(true);
        bobMarks();
        List<S2CSharedSelections.Entry> shared = ClientClaimData.sharedSelections();
        assertEquals(1, shared.size());
        assertEquals("Bob", shared.get(0).name());
        assertTrue(shared.get(0).selection().hasBox);
        // maxX is 4, the larger x of the two corners 1 and 4.
        assertEquals(4, shared.get(0).selection().maxX);
        // Draws one frame while a shared selection is present; it only has to run.
        host.client.renderFrame(0, 0);

        host.run("quit Alice");
        // The shared list is empty once Alice has quit.
        assertEquals(List.of(), ClientClaimData.sharedSelections());
    }

    @Test
    void oneSidedFriendSeesNothing() throws Exception {
        friends(false);
        bobMarks();
        // Alice lists Bob but Bob does not list Alice, so nothing is shared.
        assertEquals(List.of(), ClientClaimData.sharedSelections());
    }
}

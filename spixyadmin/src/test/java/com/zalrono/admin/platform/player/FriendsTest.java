/*
 * Checks friendships as Alice's client drives the friends panel. Alice sends a request that Bob
 * accepts, then removes him. She answers requests from Carol and Dave, sends a request to Erin and
 * then cancels it. A second test checks that two crossed requests make a friendship with no accept
 * step. Six players join once for the class. Assertions read PlayerStore entries directly: friends
 * holds the accepted UUIDs, and friendReqs holds pending requests keyed by the sender's UUID.
 * Because the store persists between tests, later checks depend on earlier changes.
 */
package com.zalrono.admin.platform.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.platform.net.packet.C2SFriend;
import com.zalrono.admin.platform.store.PlayerStore;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FriendsTest extends HostTestBase {

    @BeforeAll
    static void players() throws Exception {
        LicenseGate.set(true, "");
        // The client clicks in these tests act as Alice, which is why clicking "Bob" sends Bob a
        // request from Alice.
        for (String name : new String[] {"Alice", "Bob", "Carol", "Dave", "Erin", "Finn"}) host.run("join " + name);
    }

    @Test
    void friendsAreRequestedAnsweredAndRemovedFromThePanel() throws Exception {
        LicenseGate.set(true, "");
        UUID alice = host.player("Alice").getUUID();
        PlayerStore store = PlayerStore.get(host.server);
        host.run("key O");
        host.run("tick 1");
        clickText("Friends");
        clickText("Bob");
        assertTrue(host.player("Bob").connection.received().contains("Alice sent you a friend request."));
        friend("Bob", C2SFriend.Op.ACCEPT, alice);
        assertTrue(host.player("Alice").connection.received().contains("Bob accepted your friend request."));
        assertNotNull(host.client.renderFrame(0, 0).find("Online"));

        GuiGraphics.Text tp = host.client.renderFrame(0, 0).find("Teleport");
        // The click lands 37 pixels right of the Teleport label's centre in the same row. It hits
        // the button beside Teleport, which opens the Remove friend confirm.
        host.run("click " + (tp.x() + tp.width() / 2 + 37) + " " + (tp.y() + 4));
        clickText("Remove friend");
        // Removal is checked on both sides, because each player's entry lists the other.
        assertFalse(store.entryOf(alice).friends.contains(host.player("Bob").getUUID()));
        assertFalse(store.entryOf(host.player("Bob").getUUID()).friends.contains(alice));
        Thread.sleep(150); // the confirm box fades out

        friend("Carol", C2SFriend.Op.REQUEST, alice);
        friend("Dave", C2SFriend.Op.REQUEST, alice);
        clickText("Requests");
        // One of the two requests is accepted and the other declined. Afterwards Alice has exactly
        // one friend and no pending requests.
        clickText("Accept");
        clickText("Decline");
        assertEquals(1, store.entryOf(alice).friends.size());
        assertTrue(store.entryOf(alice).friendReqs.isEmpty());

        // After the earlier removal the Friends tab label carries her current count.
        clickText("Friends 1");
        Thread.sleep(1600);
        clickText("Erin");
        // The request is stored in Erin's entry under Alice's UUID.
        assertTrue(store.entryOf(host.player("Erin").getUUID()).friendReqs.containsKey(alice));
        clickText("Requests");
        // Cancel withdraws Alice's outgoing request, which empties Erin's pending map.
        clickText("Cancel");
        assertTrue(store.entryOf(host.player("Erin").getUUID()).friendReqs.isEmpty());
    }

    @Test
    void requestToSomeoneWhoAskedFirstMakesFriendsAtOnce() throws Exception {
        LicenseGate.set(true, "");
        ServerPlayer finn = host.player("Finn");
        ServerPlayer bob = host.player("Bob");
        PlayerStore store = PlayerStore.get(host.server);
        friend("Bob", C2SFriend.Op.REQUEST, finn.getUUID());
        // Finn already has a pending request from Bob. Finn's own request to Bob therefore
        // completes the friendship, consumes Bob's request, and tells Bob it was accepted.
        friend("Finn", C2SFriend.Op.REQUEST, bob.getUUID());
        assertTrue(store.entryOf(finn.getUUID()).friends.contains(bob.getUUID()));
        assertTrue(store.entryOf(bob.getUUID()).friends.contains(finn.getUUID()));
        assertTrue(store.entryOf(finn.getUUID()).friendReqs.isEmpty());
        assertTrue(bob.connection.received().contains("Finn accepted your friend request."));
    }

    /** What the player's panel sends about a friend, handled for that player. */
    private static void friend(String who, C2SFriend.Op op, UUID target) {
        ServerPlayer p = host.player(who);
        // The handler runs on the server thread. settle then lets the resulting packets reach the
        // client before the test looks at the screen.
        host.server.runAndWait(() -> PlayerPanelService.friend(p, op, target));
        host.settle();
    }
}

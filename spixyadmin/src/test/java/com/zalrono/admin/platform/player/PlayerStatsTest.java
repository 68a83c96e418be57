/*
 * Checks the kill streak and first-visit stamp, both on the server's PlayerStore entries and as
 * sent to the player panel. "hurt Victim 30 Killer" lets the named killer deal a killing blow. The
 * first test opens Alice's panel so that ClientPlayerData holds her stats. The second checks the
 * counting rules on Carol's entry and that rejoining does not restamp firstSeen. Four players join
 * once for the class.
 */
package com.zalrono.admin.platform.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.ClientPlayerData;
import com.zalrono.admin.platform.store.PlayerStore;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PlayerStatsTest extends HostTestBase {

    @BeforeAll
    static void players() throws Exception {
        LicenseGate.set(true, "");
        for (String name : new String[] {"Alice", "Bob", "Carol", "Dave"}) host.run("join " + name);
    }

    @Test
    void killStreakAndFirstVisitReachThePanel() throws Exception {
        LicenseGate.set(true, "");
        PlayerStore store = PlayerStore.get(host.server);
        host.run("hurt Bob 30 Alice");
        host.run("hurt Bob 30 Alice");
        host.run("key O");
        host.run("tick 1");
        // After the panel opens, the client's stats are Alice's: two kills of Bob give a streak of
        // 2.
        assertEquals(2, ClientPlayerData.stats.streak());
        assertEquals(2, ClientPlayerData.stats.bestStreak());
        assertEquals(store.entryOf(host.player("Alice").getUUID()).firstSeen, ClientPlayerData.stats.firstSeenAt());
        assertNotNull(host.client.renderFrame(0, 0).find("Days played"));

        host.run("hurt Alice 30 Bob");
        // Bob killing Alice resets her streak to 0, while her best stays at 2.
        assertEquals(0, ClientPlayerData.stats.streak());
        assertEquals(2, ClientPlayerData.stats.bestStreak());
        // Alice respawns from the death screen.
        clickText("Respawn");
    }

    @Test
    void streakCountsOnlyKillsOfOthersAndFirstVisitIsStampedOnce() throws Exception {
        LicenseGate.set(true, "");
        PlayerStore store = PlayerStore.get(host.server);
        UUID carol = host.player("Carol").getUUID();
        host.run("hurt Dave 30 Carol");
        // Carol killing herself ends her streak but is not counted as a kill. Her best stays 1
        // from the kill of Dave.
        host.run("hurt Carol 30 Carol");
        assertEquals(0, store.entryOf(carol).streak);
        assertEquals(1, store.entryOf(carol).bestStreak);
        host.run("hurt Dave 30 Carol");
        // The next kill of another player starts the streak again at 1.
        assertEquals(1, store.entryOf(carol).streak);

        long firstSeen = store.entryOf(carol).firstSeen;
        assertTrue(firstSeen > 0);
        // Sleeping a few milliseconds means a restamp on rejoin would give a later time and fail
        // the equality below.
        Thread.sleep(5);
        host.run("quit Carol");
        host.run("join Carol");
        assertEquals(firstSeen, store.entryOf(carol).firstSeen);
    }
}

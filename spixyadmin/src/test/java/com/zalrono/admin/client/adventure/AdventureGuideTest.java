/*
 * Drives the in-game guide through the example host. A two-step tutorial is put into the server's
 * adventure store, and the client offers it once. Alice then pauses, restarts and finishes the
 * guide from the panel. After each stage the test reads the player's saved progress tag, the
 * tracked step, the screen text and the inventory. Every guide click goes through act, which
 * spaces requests to the server's request rate.
 */
package com.zalrono.admin.client.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.core.adventure.Adventure;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.adventure.AdventureProgress;
import com.zalrono.admin.platform.adventure.AdventureStore;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

class AdventureGuideTest extends HostTestBase {

    /**
     * Builds a tutorial step with the given goal kind and target; count 0 leaves the prize item
     * empty, otherwise the prize is count bread.
     */
    private static Adventure.Quest step(String id, Adventure.Kind kind, String target, int count) {
        return new Adventure.Quest(id, id, "", "minecraft:stone", new Adventure.Goal(kind, target, 1, "", 0, 0, 0, 0),
                new Adventure.Prize(count == 0 ? "" : "minecraft:bread", count, 0), true);
    }

    private static void act(String text) throws Exception {
        Thread.sleep(160); // the server takes one adventure request per 150 ms
        clickText(text);
        host.run("tick 1");
    }

    private static CompoundTag progress() {
        // The array lets the lambda on the server thread hand back a copy, so the test reads a
        // snapshot taken on that thread.
        CompoundTag[] root = new CompoundTag[1];
        host.server.runAndWait(() -> root[0] = AdventureProgress.root(host.player("Alice")).copy());
        return root[0];
    }

    @Test
    void guideIsOfferedOnceAndStartsPausesAndAdvances() throws Exception {
        LicenseGate.set(true, "");
        AdminServerState.setPro(true);
        host.run("join Alice");
        host.server.runAndWait(() -> {
            AdventureStore store = AdventureStore.get(host.server);
            // The tutorial is replaced and the revision raised; 110 ticks later the client is
            // expected to show the guide screen.
            store.tutorial = new Adventure.Tutorial(true, "Welcome", "", List.of(
                    step("rules", Adventure.Kind.READ, "", 0), step("dig", Adventure.Kind.BREAK, "minecraft:stone", 4)));
            store.revision++;
        });
        host.run("tick 110");
        assertInstanceOf(AdventureScreen.class, host.client.screen);
        assertNotNull(host.client.renderFrame(0, 0).find("Start the guide"));
        // Same wait as in act, so the server accepts the request sent by ESC.
        Thread.sleep(160);
        host.run("key ESCAPE");
        // Closing the offer with ESC leaves the guide both paused and marked introduced.
        assertTrue(progress().getBoolean("paused"));
        assertTrue(progress().getBoolean("introduced"));

        // Offered again by the server, but the client offers once per session.
        host.server.runAndWait(() -> {
            // Clearing introduced and raising the revision make the server offer the guide again.
            AdventureProgress.root(host.player("Alice")).putBoolean("introduced", false);
            AdventureStore.get(host.server).revision++;
        });
        host.run("tick 110");
        // The client keeps the offer in its state, but no screen opens a second time in this
        // session.
        assertTrue(ClientAdventure.state.lesson().offer());
        assertNull(host.client.screen);

        host.run("key O");
        host.run("tick 1");
        clickText("Adventures");
        clickText("Guide");
        act("Start the guide");
        act("Pause the guide");
        assertTrue(progress().getBoolean("paused"));
        act("Start the guide");
        // Starting again tracks the first step, rules.
        assertEquals("t:rules", ClientAdventure.state.tracked());
        act("Got it");
        assertNotNull(host.client.renderFrame(0, 0).find("Step 2 of 2"));

        // With stone in hand, these actions and 20 ticks are expected to complete the dig step
        // before Next step is offered.
        host.run("hold Alice minecraft:stone 1");
        host.run("right Alice 0 0 0");
        host.run("left Alice 0 1 0");
        host.run("tick 20");
        host.run("key 267"); // page down to the step's buttons
        act("Next step");
        assertNotNull(host.client.renderFrame(0, 0).find("You have finished the guide"));
        // Finishing the dig step pays its prize of 4 bread, expected in the first inventory slot.
        assertEquals(4, host.player("Alice").getInventory().items.get(0).getCount());
    }
}

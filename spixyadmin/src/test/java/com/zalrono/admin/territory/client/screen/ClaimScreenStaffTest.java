/*
 * Drives the claim panel's staff and settings tabs through the host harness while Alice is the
 * server owner, and checks each click against the server's ClaimStore or the next rendered frame.
 * One-time setup makes Alice owner with a console command, joins Alice and Bob, and puts a wooden
 * axe in Alice's hand. After each test, any open screens are closed. Each test turns the licence
 * on, opens the panel and clicks text by its label. One test scrolls the staff list so a row is
 * half hidden, then clicks where its clipped Delete button would be.
 */
package com.zalrono.admin.territory.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.territory.core.region.Cuboid;
import com.zalrono.admin.territory.core.region.Region;
import com.zalrono.admin.territory.core.region.RegionType;
import com.zalrono.admin.territory.platform.store.ClaimStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The staff and settings tabs, shown to the server owner. */
class ClaimScreenStaffTest extends HostTestBase {
    /**
     * The UUID is derived from a fixed string, so it is the same on every run and can be given to
     * the owner command before Alice joins. The bypass checks below look up Alice's bypass by this
     * id.
     */
    private static final UUID ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));

    @BeforeAll
    static void owner() throws Exception {
        host.run("cmd console spixyadmin owner " + ALICE);
        host.run("join Alice");
        host.run("join Bob");
        host.run("hold Alice minecraft:wooden_axe");
    }

    @AfterEach
    void closeScreens() throws Exception {
        // Closes at most three times and stops as soon as no screen is open. Each pass waits and
        // renders a frame before screen is read again.
        for (int i = 0; i < 3 && host.client.screen != null; i++) {
            host.run("close");
            Thread.sleep(150);
            host.client.renderFrame(0, 0);
        }
    }

    /**
     * The 250 ms pause after clickText gives the click time to take effect before the caller reads
     * the store or the next frame.
     */
    private static void click(String text) throws Exception {
        clickText(text);
        Thread.sleep(250);
    }

    @Test
    void staffToggleBypassCreateAnAdminRegionAndConvertAClaim() throws Exception {
        // Bob's claim covers x and z 20 to 24 over the full height -64 to 319, well away from the
        // area Alice marks below.
        Region bobs = Region.player(UUID.randomUUID(), "Farm", "minecraft:overworld",
                new Cuboid(20, -64, 20, 24, 319, 24), host.player("Bob").getUUID());
        host.server.runAndWait(() -> ClaimStore.get(host.server).add(bobs));
        licence(true);
        host.run("key V");
        host.run("tick 1");
        // The two clicks at (1,0,1) and (3,0,3) set the corners of Alice's selection. The admin
        // region made from it is expected at x and z 1 to 3, stretched to the full height -64 to
        // 319.
        host.run("left Alice 1 0 1");
        host.run("right Alice 3 0 3");
        openPanel();
        click("Staff");

        // The button label shows the current state, so clicking "Bypass: off" turns bypass on and
        // the label should then read "Bypass: on".
        click("Bypass: off");
        assertTrue(ClaimStore.get(host.server).hasBypass(ALICE));
        assertNotNull(host.client.renderFrame(0, 0).find("Bypass: on"));
        click("Create admin region");
        Region admin = ClaimStore.get(host.server).all().stream().filter(r -> r.type() == RegionType.ADMIN).findFirst().orElseThrow();
        assertEquals("Admin Region", admin.name());
        assertEquals(new Cuboid(1, -64, 1, 3, 319, 3), admin.bounds());

        // The checks read the bobs object itself. So the conversion is expected to change the same
        // Region instance held by the store, and to reset its priority to the ADMIN base priority.
        click("Make admin region");
        assertEquals(RegionType.ADMIN, bobs.type());
        assertEquals(RegionType.ADMIN.basePriority, bobs.priority());
        // Turning bypass off again leaves Alice without bypass for the tests that follow.
        click("Bypass: on");
        assertFalse(ClaimStore.get(host.server).hasBypass(ALICE));
    }

    @Test
    void aStaffRowScrolledPartlyAboveTheListIsNotDeletedByAClickInTheMargin() throws Exception {
        List<Region> plots = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Each plot is 5 blocks wide, at x 100+10i to 104+10i and z 100 to 104, so the ten
            // plots never overlap one another.
            Region plot = Region.player(UUID.randomUUID(), "Plot " + i, "minecraft:overworld",
                    new Cuboid(100 + 10 * i, -64, 100, 104 + 10 * i, 319, 104), host.player("Bob").getUUID());
            plots.add(plot);
            host.server.runAndWait(() -> ClaimStore.get(host.server).add(plot));
        }
        // The count includes any regions left by earlier tests, so the assertion compares against
        // this baseline rather than against ten.
        int regions = ClaimStore.get(host.server).all().size();
        licence(true);
        openPanel();
        click("Staff");
        GuiGraphics frame = host.client.renderFrame(0, 0);
        // The first row's owner line is drawn 14 px below the list's top; rows are 24 px high with 3 px between.
        int listTop = frame.find("Owner: ").y() - 14;
        GuiGraphics.Text delete = frame.find("Delete");
        // The scroll happens at the Delete column, at listTop+30. With 24 px rows and 3 px gaps,
        // the second row starts at listTop+27, so this point is inside it.
        host.run("scroll " + delete.x() + " " + (listTop + 30) + " -2");
        // Twenty frames, 25 ms apart, are rendered so the list's scrolled position has been drawn
        // before the click.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            host.client.renderFrame(0, 0);
        }
        // The second row now starts 21 px above the list, its delete button cut off by the scissor.
        host.run("click " + (delete.x() + delete.width() / 2) + " " + (listTop - 4));
        host.run("tick 1");
        Thread.sleep(250);
        // The count is read before the cleanup, and the assertion comes after it, so the ten plots
        // are removed even when the count is wrong.
        int left = ClaimStore.get(host.server).all().size();
        host.server.runAndWait(() -> plots.forEach(plot -> ClaimStore.get(host.server).remove(plot.id())));
        assertEquals(regions, left);
    }

    @Test
    void settingsSaveTheLimitsAndRefuseAnInvalidValue() throws Exception {
        licence(true);
        openPanel();
        click("Settings");
        assertInstanceOf(TerritorySettingsScreen.class, host.client.screen);
        // The limit field shows 3, the current maximum claims per player. The field is reached by
        // clicking 60 px right of that text and 4 px below its top.
        GuiGraphics.Text limit = host.client.renderFrame(0, 0).find("3");
        host.run("click " + (limit.x() + 60) + " " + (limit.y() + 4));
        // One BACKSPACE erases the single digit, so the field then holds just the typed value.
        host.run("key BACKSPACE");
        host.run("type 0");
        click("Save");
        // Save refuses a limit of 0, so the stored limit is still 3.
        assertEquals(3, ClaimStore.get(host.server).config().maxClaimsPerPlayer());

        host.run("click " + (limit.x() + 60) + " " + (limit.y() + 4));
        host.run("key BACKSPACE");
        host.run("type 5");
        // The PvP toggle is flipped before this Save, so the toggle and the new limit of 5 are
        // stored together.
        click("PvP in regions: off");
        click("Save");
        assertEquals(5, ClaimStore.get(host.server).config().maxClaimsPerPlayer());
        assertTrue(ClaimStore.get(host.server).config().pvpInClaim());
        assertNotNull(host.client.renderFrame(0, 0).find("Settings saved."));
        assertNotNull(host.client.renderFrame(0, 0).find("PvP in regions: on"));
    }
}

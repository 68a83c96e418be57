/*
 * Runs end-to-end tests of the player claim panel. Alice marks an area with the selection tool,
 * opens the panel, and creates, lists, renames, resizes, deletes and edits regions. Each result is
 * checked in the server's ClaimStore, in the client's ClientClaimData and in the rendered frame.
 * Setup joins Alice, Bob and Carol once and gives Alice a wooden axe. After each test, the open
 * screen is closed, every region is removed, the selection is reset and Alice is moved back to the
 * origin, so no test sees another's state. Helpers add claims straight to the store and click
 * labelled text, optionally only within a named row.
 */
package com.zalrono.admin.territory.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.territory.client.ClientClaimData;
import com.zalrono.admin.territory.core.permission.FlagKey;
import com.zalrono.admin.territory.core.permission.FlagState;
import com.zalrono.admin.territory.core.region.Cuboid;
import com.zalrono.admin.territory.core.region.Region;
import com.zalrono.admin.territory.core.region.Role;
import com.zalrono.admin.territory.platform.net.Selection;
import com.zalrono.admin.territory.platform.store.ClaimStore;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClaimScreenTest extends HostTestBase {

    @BeforeAll
    static void players() throws Exception {
        host.run("join Alice");
        host.run("join Bob");
        host.run("join Carol");
        host.run("hold Alice minecraft:wooden_axe");
    }

    @AfterEach
    void cleanUp() throws Exception {
        if (host.client.screen != null) {
            host.run("close");
            Thread.sleep(150);
            host.client.renderFrame(0, 0);
        }
        // The cleanup runs on the server thread through runAndWait, and finishes before the next
        // test starts.
        host.server.runAndWait(() -> {
            ClaimStore store = ClaimStore.get(host.server);
            // The loop walks a copy of all(), so it never iterates a collection that the removals
            // may change.
            for (Region r : List.copyOf(store.all())) store.remove(r.id());
            Selection.reset();
            host.player("Alice").teleportTo(0, 0, 0);
        });
    }

    private static void mark(int x1, int z1, int x2, int z2) throws Exception {
        // V is pressed, followed by one tick, only when Alice has no active selection. Otherwise
        // the corners are set straight away.
        if (!Selection.active(host.player("Alice").getUUID())) {
            host.run("key V");
            host.run("tick 1");
        }
        // A left click sets the first corner and a right click sets the second, both at y 0. The
        // created regions still span the full height.
        host.run("left Alice " + x1 + " 0 " + z1);
        host.run("right Alice " + x2 + " 0 " + z2);
    }

    private static void click(String text) throws Exception {
        clickText(text);
        Thread.sleep(250);
    }

    private static Region claim(String name, String owner, int x1, int z1, int x2, int z2) {
        ServerPlayer p = host.player(owner);
        // The claim is a full-height column from -64 to 319 over the given x and z corners, owned
        // by the named player.
        Region r = Region.player(UUID.randomUUID(), name, "minecraft:overworld", new Cuboid(x1, -64, z1, x2, 319, z2), p.getUUID());
        // The claim is added on the server thread. The same instance is returned, so tests can
        // read later changes made by the panel directly on it.
        host.server.runAndWait(() -> ClaimStore.get(host.server).add(r));
        return r;
    }

    /** Clicks the text drawn in the row of the given name (rows are 33 px high). */
    private static void clickInRow(String name, String label) throws Exception {
        GuiGraphics frame = host.client.renderFrame(0, 0);
        GuiGraphics.Text row = frame.find(name);
        for (GuiGraphics.Text t : frame.texts) {
            // A match must be visible, must have exactly the label, and must lie in the band from
            // the row's name down to 33 px below it. The click goes to the label's horizontal
            // centre, 4 px below its top.
            if (t.visible() && t.text().equals(label) && t.y() >= row.y() && t.y() < row.y() + 33) {
                host.run("click " + (t.x() + t.width() / 2) + " " + (t.y() + 4));
                Thread.sleep(250);
                return;
            }
        }
        // The failure message includes the whole screen text to show what was drawn instead.
        throw new AssertionError("no " + label + " in the row of " + name + " on " + host.screenText());
    }

    /** The result toast slides in at the top of the screen. */
    private static void assertToast(String text) {
        GuiGraphics.Text toast = host.client.renderFrame(0, 0).find(text);
        assertNotNull(toast, text);
        // A y below 0 means the toast is still sliding in above the screen.
        assertTrue(toast.y() >= 0, "toast above the screen");
    }

    private static void retype(int erase, String text) throws Exception {
        // Sends erase backspaces first, so a field can be cleared by its known length before the
        // new text is typed.
        for (int i = 0; i < erase; i++) host.run("key BACKSPACE");
        host.run("type " + text);
    }

    @Test
    void createsAClaimFromTheMarkedArea() throws Exception {
        licence(true);
        // The corners (1,1) and (4,5) should become the region's bounds, 1 to 4 on x and 1 to 5 on
        // z, over the full height.
        mark(1, 1, 4, 5);
        openPanel();
        assertNotNull(host.client.renderFrame(0, 0).find("The area is free."));
        click("Name your region");
        host.run("type Home");
        click("Create region");

        assertToast("Region created.");
        Region home = ClaimStore.get(host.server).all().iterator().next();
        assertEquals("Home", home.name());
        assertEquals(new Cuboid(1, -64, 1, 4, 319, 5), home.bounds());
        assertEquals(host.player("Alice").getUUID(), home.ownerId());
        assertEquals("Home", ClientClaimData.regions().get(0).name);
        // Creating the region clears the selection's first corner on the client.
        assertFalse(ClientClaimData.selection().hasA);
    }

    @Test
    void createRefusesABadNameAndClaimsOverTheLimit() throws Exception {
        licence(true);
        // Three claims are made: Far0 to Far2 at x 100–101, 104–105 and 108–109 on z 100–101. They
        // lie apart from each other and fill Alice's region limit for this test.
        for (int i = 0; i < 3; i++) claim("Far" + i, "Alice", 100 + 4 * i, 100, 101 + 4 * i, 101);
        mark(1, 1, 2, 2);
        openPanel();
        click("Name your region");
        // The "!" is a refused character. The test name says the name check comes first, and the
        // toast confirms it.
        host.run("type Home!");
        click("Create region");
        assertToast("The name contains characters that are not allowed.");

        // Removing the "!" leaves "Home", which passes the name check, so the next refusal is the
        // region count. The store still holds only the three earlier claims.
        host.run("key BACKSPACE");
        click("Create region");
        assertToast("You have too many regions.");
        assertEquals(3, ClaimStore.get(host.server).all().size());
    }

    @Test
    void myRegionsHideBordersTeleportAndDelete() throws Exception {
        licence(true);
        Region home = claim("Home", "Alice", 1, 1, 4, 5);
        openPanel();
        click("My regions");
        assertTrue(ClientClaimData.isShown(home.id()));
        // Hide borders only changes what the client shows; the region stays in the store.
        click("Hide borders");
        assertFalse(ClientClaimData.isShown(home.id()));

        // Teleport closes the panel and moves Alice to a block inside the region.
        click("Teleport");
        Thread.sleep(150);
        host.client.renderFrame(0, 0);
        assertNull(host.client.screen);
        assertTrue(home.contains(host.player("Alice").getBlockX(), host.player("Alice").getBlockY(), host.player("Alice").getBlockZ()));

        openPanel();
        click("My regions");
        // The first Delete only asks for confirmation. The region is still stored until "Click
        // again to delete" is pressed.
        click("Delete");
        assertTrue(ClaimStore.get(host.server).all().contains(home));
        click("Click again to delete");
        assertTrue(ClaimStore.get(host.server).all().isEmpty());
        assertToast("Region deleted.");
        assertTrue(ClientClaimData.regions().isEmpty());
    }

    @Test
    void detailsRenameAndResizeToANewSelection() throws Exception {
        licence(true);
        Region home = claim("Home", "Alice", 1, 1, 4, 5);
        openPanel();
        click("My regions");
        click("Home");
        GuiGraphics.Text label = host.client.renderFrame(0, 0).find("Region name");
        // Clicks 200 px right of the "Region name" label and 21 px below it, into the name field.
        // retype then erases the four letters of "Home".
        host.run("click " + (label.x() + 200) + " " + (label.y() + 21));
        retype(4, "Base");
        click("Rename");
        assertEquals("Base", home.name());

        // Select area closes the panel so Alice can mark a new area. The panel is then reopened to
        // resize the region to that area.
        click("Select area");
        host.client.renderFrame(0, 0);
        assertNull(host.client.screen);
        mark(0, 0, 6, 4);
        openPanel();
        assertNotNull(host.client.renderFrame(0, 0).find("The area is free."));
        click("Resize");
        assertEquals(new Cuboid(0, -64, 0, 6, 319, 4), home.bounds());
        // The bounds are inclusive, so x 0..6 gives 7, y -64..319 gives 384, and z 0..4 gives 5.
        assertNotNull(host.client.renderFrame(0, 0).find("7 × 384 × 5"));
    }

    @Test
    void permissionsCycleTheFlagOfTheChosenRole() throws Exception {
        licence(true);
        Region home = claim("Home", "Alice", 1, 1, 4, 5);
        openPanel();
        click("Permissions");
        click("Visitor");
        // Each flag button shows the role's current state, and a click moves it on. For the
        // visitor, Deny goes to INHERIT and then Inherit goes to ALLOW. The member's ALLOW is
        // checked too, to show that only the chosen role changed.
        clickInRow("Break blocks", "Deny");
        assertEquals(FlagState.INHERIT, home.roleFlag(Role.VISITOR, FlagKey.BREAK_BLOCKS));
        assertEquals(FlagState.ALLOW, home.roleFlag(Role.MEMBER, FlagKey.BREAK_BLOCKS));
        clickInRow("Break blocks", "Inherit");
        assertEquals(FlagState.ALLOW, home.roleFlag(Role.VISITOR, FlagKey.BREAK_BLOCKS));
    }

    @Test
    void playersAddBanAndPromote() throws Exception {
        licence(true);
        Region home = claim("Home", "Alice", 1, 1, 4, 5);
        UUID bob = host.player("Bob").getUUID();
        UUID carol = host.player("Carol").getUUID();
        openPanel();
        click("Players");
        // The row buttons set Bob's role and Carol's role. Clicking Bob's "Member" label promotes
        // him to MANAGER. The Banned tab lists Carol, and unbanning returns her to PUBLIC.
        clickInRow("Bob", "Add");
        assertEquals(Role.MEMBER, home.roleOf(bob));
        clickInRow("Carol", "Ban");
        assertEquals(Role.BANNED, home.roleOf(carol));
        clickInRow("Bob", "Member");
        assertEquals(Role.MANAGER, home.roleOf(bob));

        click("Banned");
        clickInRow("Carol", "Unban");
        assertEquals(Role.PUBLIC, home.roleOf(carol));
    }
}

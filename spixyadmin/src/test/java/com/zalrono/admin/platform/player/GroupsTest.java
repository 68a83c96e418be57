/*
 * Checks player groups. Alice drives her panel to create Crew, invite Bob, kick him, see him
 * decline, accept and leave, and finally disband the group. Dave's groups are made through
 * PlayerPanelService directly under a config whose per-group member cap is 2. Six players join
 * once, Alice is befriended with Bob, and Dave with Erin, Finn and Gina. Group state is read
 * straight from the PlayerStore.Group objects the store returns. The config change is undone in a
 * finally block so other tests run under the default.
 */
package com.zalrono.admin.platform.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.core.config.AdminConfig;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.net.packet.C2SGroup;
import com.zalrono.admin.platform.store.PlayerStore;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GroupsTest extends HostTestBase {

    @BeforeAll
    static void players() throws Exception {
        LicenseGate.set(true, "");
        for (String name : new String[] {"Alice", "Bob", "Dave", "Erin", "Finn", "Gina"}) host.run("join " + name);
        befriend("Alice", "Bob");
        for (String name : new String[] {"Erin", "Finn", "Gina"}) befriend("Dave", name);
    }

    @Test
    void ownerCreatesInvitesKicksAndDisbandsFromThePanel() throws Exception {
        LicenseGate.set(true, "");
        ServerPlayer bob = host.player("Bob");
        PlayerStore store = PlayerStore.get(host.server);
        host.run("key O");
        host.run("tick 1");
        clickText("Groups");
        clickText("Group name");
        host.run("type Crew");
        clickText("Create group");
        // Although the group was created as "Crew", the name lookup is done in lower case.
        PlayerStore.Group crew = store.groupByName("crew");
        assertEquals(host.player("Alice").getUUID(), crew.owner);

        clickText("Crew");
        clickText("Invite");
        clickText("Bob");
        Thread.sleep(150); // the invite box fades out
        assertTrue(bob.connection.received().contains("Alice invited you to the group Crew."));
        group(bob, C2SGroup.Op.ACCEPT, crew.id);
        // The two members are the owner and Bob.
        assertNotNull(host.client.renderFrame(0, 0).find("2 members"));

        GuiGraphics.Text bobRow = null;
        // The loop keeps the last text drawn that reads "Bob". Its y gives the member row to click
        // in.
        for (GuiGraphics.Text t : host.client.renderFrame(0, 0).texts) if (t.text().equals("Bob")) bobRow = t;
        GuiGraphics.Text disband = host.client.renderFrame(0, 0).find("Disband");
        // The kick button sits 31 pixels right of the Disband label's centre, and y + 2 puts the
        // click on Bob's row. clickLast then presses the confirm box's Kick.
        host.run("click " + (disband.x() + disband.width() / 2 + 31) + " " + (bobRow.y() + 2));
        clickLast("Kick");
        assertFalse(crew.members.contains(bob.getUUID()));
        assertTrue(bob.connection.received().contains("You were removed from the group Crew."));

        Thread.sleep(1600); // invites are rate-limited per sender
        clickText("Invite");
        clickText("Bob");
        Thread.sleep(150); // the invite box fades out
        group(bob, C2SGroup.Op.DECLINE, crew.id);
        // Declining removes the invite without adding a member.
        assertTrue(crew.invites.isEmpty());
        Thread.sleep(1600);
        clickText("Invite");
        clickText("Bob");
        Thread.sleep(150); // the invite box fades out
        group(bob, C2SGroup.Op.ACCEPT, crew.id);
        group(bob, C2SGroup.Op.LEAVE, crew.id);
        // Bob accepted and then left, so only the owner remains.
        assertEquals(1, crew.members.size());

        clickText("Disband");
        // The first Disband opens the confirm box. The last text reading Disband is its button,
        // and pressing it removes the group from the store.
        clickLast("Disband");
        assertNull(store.group(crew.id));
    }

    @Test
    void groupCountPerOwnerAndMemberCountAreCapped() throws Exception {
        LicenseGate.set(true, "");
        AdminConfig d = AdminConfig.DEFAULT;
        // The config is copied from the default with one value changed. The argument after
        // maxGroupsPerPlayer is set to 2, and the member assertions below show it caps group size.
        AdminServerState.setConfig(new AdminConfig(d.minOpLevel(), d.allowConfigEdit(), d.modulePlayerPanel(),
                d.moduleHomes(), d.maxHomes(), d.homeCooldownSec(), d.moduleDeathPoint(), d.moduleFriends(),
                d.tpaMode(), d.tpaCooldownSec(), d.moduleGroups(), d.maxGroupsPerPlayer(), 2,
                d.moduleChat(), d.localChatRadius(), d.moduleStats(), d.moduleReports(), d.reportCooldownSec(),
                d.moduleTab(), d.moduleRanks(), d.modulePerks(), d.moduleKits(), d.moduleAnnouncements(),
                d.moduleCommands()));
        // The finally block restores the default config even when an assertion fails.
        try {
            ServerPlayer dave = host.player("Dave");
            PlayerStore store = PlayerStore.get(host.server);
            for (String name : new String[] {"One", "ONE", "Two", "Three"}) {
                // CREATE passes no group id and no target, only the name.
                host.server.runAndWait(() -> PlayerPanelService.group(dave, C2SGroup.Op.CREATE, null, null, name));
            }
            assertEquals(2, store.ownedCount(dave.getUUID()));
            // Of the four names, Dave ends up owning two groups, and "Three" is never created.
            assertNull(store.groupByName("three"));

            PlayerStore.Group one = store.groupByName("one");
            invite(dave, one, "Erin");
            Thread.sleep(1600); // invites are rate-limited per sender
            invite(dave, one, "Finn");
            group(host.player("Erin"), C2SGroup.Op.ACCEPT, one.id);
            group(host.player("Finn"), C2SGroup.Op.ACCEPT, one.id);
            // Dave and Erin fill both member places. Finn's accept is refused, and his invite is
            // still dropped, leaving the invite list empty.
            assertEquals(2, one.members.size());
            assertFalse(one.members.contains(host.player("Finn").getUUID()));
            assertTrue(one.invites.isEmpty());

            Thread.sleep(1600);
            invite(dave, one, "Gina");
            // No invite is recorded for Gina while the group is full.
            assertTrue(one.invites.isEmpty());
        } finally {
            AdminServerState.setConfig(AdminConfig.DEFAULT);
        }
    }

    /** Clicks the last text drawn that reads exactly so (a confirm box's button comes after its title). */
    private static void clickLast(String text) throws Exception {
        GuiGraphics.Text last = null;
        // Hidden texts are skipped. The last visible match wins, which is the confirm box's button
        // rather than the label that opened it.
        for (GuiGraphics.Text t : host.client.renderFrame(0, 0).texts) if (t.visible() && t.text().equals(text)) last = t;
        host.run("click " + (last.x() + last.width() / 2) + " " + (last.y() + 4));
        Thread.sleep(150); // the confirm box fades out
    }

    private static void invite(ServerPlayer owner, PlayerStore.Group g, String who) {
        UUID target = host.player(who).getUUID();
        // The invite runs on the server thread with an empty name. Unlike group(), this helper
        // does not settle.
        host.server.runAndWait(() -> PlayerPanelService.group(owner, C2SGroup.Op.INVITE, g.id, target, ""));
    }

    /** What the player's panel sends about a group, handled for that player. */
    private static void group(ServerPlayer p, C2SGroup.Op op, UUID groupId) {
        // The handler gets the group id with no target and no name. It is settled afterwards so
        // the client sees the result.
        host.server.runAndWait(() -> PlayerPanelService.group(p, op, groupId, null, ""));
        host.settle();
    }
}

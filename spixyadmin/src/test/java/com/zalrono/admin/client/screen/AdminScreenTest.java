/*
 * Drives each section of the admin panel from a click on the client, to its effect on the server,
 * and back to what the panel shows. An op owner joins once, licensed, for the whole class. Each
 * test opens the panel with open, moves around by clicking translated labels and scrolling, and
 * then checks server stores such as AdminStore, PlayerStore and RankService alongside
 * ClientAdminData and the rendered frame. Most players that a test adds quit again at its end, and
 * the screen is closed after every test.
 */
package com.zalrono.admin.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.client.adventure.AdventureStudio;
import com.zalrono.admin.core.perm.Caps;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.rank.RankService;
import com.zalrono.admin.platform.store.AdminStore;
import com.zalrono.admin.platform.store.PlayerStore;
import com.zalrono.admin.territory.api.ClaimsApi;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each section's action, from the panel's own click to the server's effect and back to the panel. */
class AdminScreenTest extends HostTestBase {

    @BeforeAll
    static void ownerJoins() throws Exception {
        // Joining licensed brings the player panel's state, so the header chip to it shows.
        LicenseGate.set(true, "");
        // The player joins as op and is then made owner by a console command that takes its UUID.
        host.run("join Admin op");
        host.run("cmd console spixyadmin owner " + host.player("Admin").getUUID());
    }

    @AfterEach
    void closeScreen() throws Exception {
        CompletableFuture.runAsync(() -> host.client.setScreen(null), host.client::execute).get();
    }

    @Test
    void keyOOpensThePanelAndTheWheelReachesTheLastSections() throws Exception {
        open();
        assertInstanceOf(AdminScreen.class, host.client.screen);
        assertNotNull(host.client.renderFrame(0, 0).find(tr("spixyadmin.admin.section.staff")));
        // Before any scrolling, the adventure section lies below the visible part of the sidebar.
        assertNull(host.client.renderFrame(0, 0).find(tr("spixyadmin.admin.section.adventure")));
        // Five notches of the wheel at x 200, over the sidebar, bring the last sections into view.
        scroll(200, -5);
        click(tr("spixyadmin.admin.section.adventure"), false);
        assertInstanceOf(AdventureStudio.class, host.client.screen);
    }

    @Test
    void aBannedPlayerIsDisconnectedListedAndTurnedAwayWhileAnOpIsSpared() throws Exception {
        host.run("join Griefer");
        host.run("join Mod op");
        UUID griefer = host.player("Griefer").getUUID();
        open();
        click(tr("spixyadmin.admin.section.players"), false);
        click("Griefer", false);
        click(tr("spixyadmin.admin.reason"), false);
        host.run("type griefing");
        click(tr("spixyadmin.admin.ban"), false);
        // The ban is clicked a second time, with the flag set; only after that second click is the
        // player gone.
        click(tr("spixyadmin.admin.ban"), true);
        assertNull(host.server.getPlayerList().getPlayerByName("Griefer"));
        assertEquals("griefing", AdminStore.get(host.server).banOf(griefer).reason());
        // The ban list holds only the banned player's UUID, and the panel now offers unban.
        assertEquals(List.of(griefer), ClientAdminData.banList.stream().map(e -> e.id()).toList());
        assertNotNull(host.client.renderFrame(0, 0).find(tr("spixyadmin.admin.unban")));
        host.run("join Griefer");
        // The rejoin is turned away, so the banned player is still not on the server.
        assertNull(host.server.getPlayerList().getPlayerByName("Griefer"));

        click("Mod", false);
        click(tr("spixyadmin.admin.ban"), false);
        click(tr("spixyadmin.admin.ban"), true);
        // This player joined as op, so the same ban leaves them connected and comes back as
        // target_protected.
        assertNotNull(host.server.getPlayerList().getPlayerByName("Mod"));
        assertEquals("target_protected", ClientAdminData.lastResultCode);
        host.run("quit Mod");
    }

    @Test
    void aPresetGrantsStaffCaps() throws Exception {
        host.run("join Helper");
        open();
        click(tr("spixyadmin.admin.section.staff"), false);
        click(tr("spixyadmin.admin.preset.moderator"), false);
        // The moderator preset gives the new player exactly the Caps.MODERATOR set, and that
        // player is the only one in the staff list.
        assertEquals(Caps.MODERATOR, AdminStore.get(host.server).staffOf(host.player("Helper").getUUID()).caps());
        assertEquals(List.of("Helper"), ClientAdminData.staffList.stream().map(e -> e.name()).toList());
        assertNotNull(host.client.renderFrame(0, 0).find(tr("spixyadmin.admin.revoke")));
        host.run("quit Helper");
    }

    @Test
    void theWeatherButtonsSetTheWeatherAndTheirToastEndsWithTheSession() throws Exception {
        open();
        click(tr("spixyadmin.admin.section.server"), false);
        click(tr("spixyadmin.admin.weather_rain"), false);
        assertTrue(host.server.overworld().isRaining());
        // After the rain button, the panel state reports weather 1.
        assertEquals(1, ClientAdminData.panel.weather());
        closeScreen();
        // Quitting and rejoining starts a new session; once it has, searching the frame for the
        // result key prefix finds nothing.
        host.run("quit Admin");
        host.run("join Admin op");
        open();
        assertNull(host.client.renderFrame(0, 0).find("spixyadmin.result."));
    }

    @Test
    void theRestartBoxShowsTheSecondsTheServerWillUse() throws Exception {
        open();
        click(tr("spixyadmin.admin.section.server"), false);
        click(tr("spixyadmin.admin.seconds"), false);
        host.run("type 2");
        click(tr("spixyadmin.admin.restart"), true);
        // The typed 2 appears as 5 in the confirmation, which is the number of seconds the server
        // will use.
        assertNotNull(host.client.renderFrame(0, 0).find("in 5 seconds?"));
    }

    @Test
    void theDistanceSteppersFollowThePreset() throws Exception {
        AdminServerState.setPro(true);
        open();
        scroll(200, -5);
        click(tr("spixyadmin.admin.section.performance"), false);
        click(tr("spixyadmin.opt.settings"), false);
        click(tr("spixyadmin.opt.memory_preset"), false);
        click(tr("spixyadmin.performance.apply"), true);
        // Stepper values are read by their position in the frame's texts: the second and sixth
        // entries after the view distance caption, which are 6 and 4 under the memory preset.
        List<String> texts = host.client.renderFrame(0, 0).texts.stream().map(GuiGraphics.Text::text).toList();
        int at = texts.indexOf(tr("spixyadmin.admin.view_distance"));
        assertEquals(List.of("6", "4"), List.of(texts.get(at + 2), texts.get(at + 6)));
    }

    @Test
    void aConsoleCommandsOutputComesBackCutTo256Characters() throws Exception {
        // At 240 characters the command is long enough that both the echo and the error text go
        // past their limits.
        String command = "x".repeat(240);
        open();
        click(tr("spixyadmin.admin.section.server"), false);
        scroll(500, -40);
        click(tr("spixyadmin.admin.command"), false);
        host.run("type " + command);
        host.run("key ENTER");
        List<String> lines = ClientAdminData.consoleLines;
        // The echo line keeps "> " followed by the first 120 characters of the command.
        assertEquals("> " + command.substring(0, 120), lines.get(lines.size() - 2));
        // The error prefix is 45 characters, so with the 240-character command the full text is
        // 285 characters, and it is cut to its first 256.
        assertEquals(("Unknown or incomplete command at position 0: " + command).substring(0, 256), lines.get(lines.size() - 1));
        assertNotNull(host.client.renderFrame(0, 0).find("Unknown or incomplete command"));
    }

    @Test
    void aNewRankIsCreatedAndGrantedByName() throws Exception {
        host.run("join Patron");
        open();
        click(tr("spixyadmin.admin.section.ranks"), false);
        click(tr("spixyadmin.admin.name"), false);
        host.run("type Vip");
        click(tr("spixyadmin.admin.prefix"), false);
        host.run("type VIP");
        click(tr("spixyadmin.admin.weight"), false);
        host.run("type 10");
        // The save button lies below the form, so the list is scrolled down to reach it and then
        // back up to reach the new rank's entry.
        scroll(500, -20);
        click(tr("spixyadmin.save"), false);
        scroll(500, 20);
        click("[VIP] Vip", false);
        scroll(500, -20);
        click(tr("spixyadmin.admin.player_name"), false);
        host.run("type Patron");
        click(tr("spixyadmin.admin.grant"), false);
        PlayerStore.Rank rank = RankService.rankOf(host.server, host.player("Patron").getUUID());
        // The rank keeps the typed name, the typed prefix and weight 10.
        assertEquals(List.of("Vip", "VIP", 10), List.of(rank.name, rank.prefix, rank.weight));
        assertEquals(tr("spixyadmin.msg.rank_granted", "Vip"), last("Patron"));
        scroll(500, -20);
        // Afterwards the section shows the player next to the rank's id.
        assertNotNull(host.client.renderFrame(0, 0).find("Patron  \u00b7  " + rank.id));
        host.run("quit Patron");
    }

    @Test
    void aKitIsSavedFromTheInventoryOnceItHasANameAndClaimedInThePlayerPanel() throws Exception {
        host.run("hold Admin minecraft:diamond 5");
        open();
        click(tr("spixyadmin.admin.section.kits"), false);
        click(tr("spixyadmin.admin.kit_create"), false);
        // While the kit has no name, the create click stores no kit.
        assertEquals(List.of(), PlayerStore.get(host.server).kits());

        click(tr("spixyadmin.admin.name"), false);
        host.run("type Starter");
        click(tr("spixyadmin.admin.cooldown_sec"), false);
        host.run("type 60");
        click(tr("spixyadmin.admin.kit_create"), false);
        // The kit is stored under the lower-case id starter and takes its items from what the
        // admin holds, the five diamonds.
        PlayerStore.Kit kit = PlayerStore.get(host.server).kit("starter");
        assertEquals(List.of("Starter", 60), List.of(kit.name, kit.cooldownSec));
        ItemStack stack = kit.items.get(0);
        assertEquals(List.of(Items.DIAMOND, 5), List.of(stack.getItem(), stack.getCount()));
        assertNotNull(host.client.renderFrame(0, 0).find("Starter  \u00b7  starter"));

        // The header chip left of the close cross opens the player panel.
        PanelLayout panel = PanelLayout.fit(host.client.screen.width, host.client.screen.height);
        // The chip is clicked 43 pixels left of the panel's right edge and 17 pixels below its
        // top, positions taken from PanelLayout.fit for the current screen size.
        host.run("click " + (panel.x() + panel.width() - 43) + " " + (panel.y() + 17));
        assertInstanceOf(PlayerScreen.class, host.client.screen);
        // Waits before clicking in the new screen, as open does for the admin panel.
        Thread.sleep(200);
        click(tr("spixyadmin.player.tab.kits"), false);
        click(tr("spixyadmin.kits.claim"), false);
        assertEquals(tr("spixyadmin.kits.claimed_ok", "Starter"), last("Admin"));
    }

    @Test
    void anAnnouncementIsSentToEveryoneNow() throws Exception {
        host.run("join Reader");
        open();
        click(tr("spixyadmin.admin.section.announcements"), false);
        click(tr("spixyadmin.admin.text"), false);
        host.run("type Restart at noon");
        click(tr("spixyadmin.admin.send_now"), false);
        // Both the other player and the sender receive the line, prefixed with ».
        assertEquals("\u00bb Restart at noon", last("Reader"));
        assertEquals("\u00bb Restart at noon", last("Admin"));
        host.run("quit Reader");
    }

    @Test
    void aClaimIsRenamedFromTheClaimsSection() throws Exception {
        AdminServerState.setPro(true);
        LicenseGate.set(true, "");
        // These steps hold the wooden axe, mark a region from corner 0 0 0 to corner 4 0 4 and end
        // on the creation form, whose name hint is clicked next.
        for (String line : List.of("tick 1", "hold Admin minecraft:wooden_axe", "key V", "left Admin 0 0 0", "right Admin 4 0 4", "key 261")) {
            host.run(line);
        }
        click(tr("spixyadmin.territory.create.name_hint"), false);
        host.run("type Home");
        click(tr("spixyadmin.territory.create.confirm"), false);
        closeScreen();

        open();
        click(tr("spixyadmin.admin.section.claims"), false);
        click(tr("spixyadmin.admin.rename"), false);
        assertInstanceOf(ClaimRenameScreen.class, host.client.screen);
        // Four backspaces remove the four letters of Home before Base is typed.
        for (int i = 0; i < 4; i++) host.run("key BACKSPACE");
        host.run("type Base");
        click(tr("spixyadmin.save"), false);
        // The renamed claim is the only claim, and it is now called Base.
        assertEquals(List.of("Base"), ClaimsApi.allRegions(host.server).stream().map(r -> r.name()).toList());
        // Waits before reading the claims list, which then shows the new name next to its owner.
        Thread.sleep(200);
        assertNotNull(host.client.renderFrame(0, 0).find("Base  \u00b7  Admin"));
    }

    /** Licenses the server, lets the client learn it and opens the panel; its opening zoom is waited out. */
    private static void open() throws Exception {
        LicenseGate.set(true, "");
        host.run("tick 1");
        host.run("key O");
        Thread.sleep(200);
    }

    /** The mouse wheel at x (over the sidebar or the section), then frames until the list has moved. */
    private static void scroll(int x, double notches) throws Exception {
        // The y coordinate is fixed at 300; only x decides which list the wheel scrolls.
        host.run("scroll " + x + " 300 " + notches);
        // The short wait and a rendered frame let the scroll take effect before the next click
        // searches for text.
        Thread.sleep(60);
        host.client.renderFrame(0, 0);
    }
}

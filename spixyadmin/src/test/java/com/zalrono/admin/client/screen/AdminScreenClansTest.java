/*
 * Tests the admin panel's clans section with the spixyclans mod loaded, on a host of its own
 * started in a temporary game directory. Setup creates two clans, each led by a player, puts them
 * at war with each other and makes an op player the owner. Each test opens the panel through open
 * and drives it by clicking texts found in the rendered frame; results are read from
 * ClientAdminData on the client and from ClansApi or saved data on the server. After each test the
 * screen is closed and the license and pro state are switched off, so every test licenses again
 * when it opens the panel.
 */
package com.zalrono.admin.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.net.packet.S2CClanDetails;
import com.zalrono.admin.platform.net.packet.S2CClansAdminState;
import com.zalrono.clans.api.ClansApi;

import host.Host;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.saveddata.SavedData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The clans section with the clans mod loaded beside this one, so this class starts its own host. */
class AdminScreenClansTest {
    @TempDir
    static Path gameDir;
    private static Host host;

    @BeforeAll
    static void hostWithClans() throws Exception {
        // The host loads the named clans mod beside this one and writes its world under the
        // class's temporary directory.
        host = Host.start(gameDir.resolve("world"), "spixyclans");
        // The order matters: players must join before their clans are made, and both clans must
        // exist before the war between them is declared.
        for (String line : List.of("join Admin op", "join Bob", "join Carol", "clan Red Bob", "clan Blue Carol", "war Red Blue")) {
            host.run(line);
        }
        host.run("cmd console spixyadmin owner " + host.player("Admin").getUUID());
    }

    @AfterEach
    void closeAndUnlicense() throws Exception {
        CompletableFuture.runAsync(() -> host.client.setScreen(null), host.client::execute).get();
        LicenseGate.set(false, "unlicensed");
        AdminServerState.setPro(false);
    }

    @Test
    void theSectionListsTheClansAndTheirWarAndGivesMoneyToAPlayersWallet() throws Exception {
        open();
        assertEquals(List.of("Red", "Blue"), ClientAdminData.clans.stream().map(S2CClansAdminState.Entry::name).toList());
        assertEquals(List.of(true, true), ClientAdminData.clans.stream().map(S2CClansAdminState.Entry::atWar).toList());
        assertNotNull(host.client.renderFrame(0, 0).find("[RED] Red"));
        assertNotNull(host.client.renderFrame(0, 0).find(tr("spixyadmin.admin.at_war")));

        click(tr("spixyadmin.admin.value"), 0);
        host.run("type 100");
        click(tr("spixyadmin.admin.player_name"), 0);
        host.run("type Bob");
        click(tr("spixyadmin.admin.give_money"), 0);
        SavedData wallets = host.server.overworld().getDataStorage()
                .get(new SavedData.Factory<SavedData>(() -> null, (tag, registries) -> null), "spixyclans_wallets");
        assertEquals(100L, wallets.save(new CompoundTag(), null).getLong(host.player("Bob").getUUID().toString()));
    }

    @Test
    void aBankAdjustmentLandsInTheLedgerWithTheNewRevisionAndAStaleOneIsRefused() throws Exception {
        open();
        UUID red = ClientAdminData.clans.get(0).id();
        click(tr("spixyadmin.admin.treasury"), 0);
        assertInstanceOf(ClanTreasuryScreen.class, host.client.screen);
        assertEquals("War: Active", host.client.renderFrame(0, 0).find("War: ").text());
        // This is the revision the screen holds before the change; a successful adjustment must
        // raise it by exactly one.
        long revision = ClientAdminData.clanDetails(red).revision();
        click(tr("spixyadmin.clan_detail.bank"), 0);
        // The offset of 20 moves the click below the caption onto the field under it.
        click(tr("spixyadmin.clan_detail.amount"), 20);
        host.run("type 250");
        click(tr("spixyadmin.clan_detail.reason"), 20);
        host.run("type Prize money");
        host.run("tick 1");
        click(tr("spixyadmin.clan_detail.add"), 0);

        S2CClanDetails details = ClientAdminData.clanDetails(red);
        assertEquals(List.of(250L, revision + 1), List.of(details.bank(), details.revision()));
        S2CClanDetails.Ledger row = details.ledger().get(0);
        assertEquals(List.of(250L, 250L, "Prize money"), List.of(row.delta(), row.after(), row.reason()));
        // The ledger row carries the request id of the client's last mutation, which ties the
        // entry to this click.
        assertEquals(ClientAdminData.lastClanMutation.requestId(), row.requestId());
        assertEquals(250L, ClansApi.allClans(host.server).get(0).balance());

        // The clans mod itself moves the bank while the screen still shows the old revision.
        host.server.runAndWait(() -> ClansApi.adminAdjustClanBank(host.server, red, 10, null, "deposit", UUID.randomUUID(), revision + 1));
        // Clicking add again sends the screen's old revision, so the clans mod refuses it: the
        // ledger keeps only its two entries and the balance stays at 260.
        click(tr("spixyadmin.clan_detail.add"), 0);
        assertFalse(ClientAdminData.lastClanMutation.success());
        assertEquals("stale_revision", ClientAdminData.lastClanMutation.code());
        assertEquals(2, ClansApi.getClanLedger(host.server, red, 50).size());
        assertEquals(260L, ClansApi.allClans(host.server).get(0).balance());
        click(tr("spixyadmin.clan_detail.history"), 0);
        // The history lists both entries, each with its change and the balance after it.
        assertNotNull(host.client.renderFrame(0, 0).find("+250  \u2192 250"));
        assertNotNull(host.client.renderFrame(0, 0).find("+10  \u2192 260"));
    }

    /** Licenses the server, opens the panel on the clans section once its opening zoom is over. */
    private static void open() throws Exception {
        LicenseGate.set(true, "");
        host.run("tick 1");
        host.run("key O");
        Thread.sleep(200);
        click(tr("spixyadmin.admin.section.clans"), 0);
    }

    /** Clicks the first text on the open screen that reads exactly so, or below it by the given offset (a field under its caption). */
    private static void click(String text, int below) throws Exception {
        // Only the first visible text that matches exactly is kept; any later match is ignored.
        GuiGraphics.Text hit = null;
        for (GuiGraphics.Text t : host.client.renderFrame(0, 0).texts) {
            if (t.visible() && t.text().equals(text) && hit == null) hit = t;
        }
        if (hit == null) throw new AssertionError("no text '" + text + "' on " + host.screenText());
        // Clicks at the text's horizontal middle, 4 pixels below its top plus the offset, then
        // ticks so the server handles whatever the click sent.
        host.run("click " + (hit.x() + hit.width() / 2) + " " + (hit.y() + 4 + below));
        host.run("tick 1");
    }

    private static String tr(String key) {
        return Component.translatable(key).getString();
    }
}

package com.zalrono.admin.platform.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.client.report.ClientReportData;
import com.zalrono.admin.client.report.ReportScreen;
import com.zalrono.admin.core.config.AdminConfig;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SReport;
import com.zalrono.admin.platform.net.packet.S2CNotifications;
import com.zalrono.admin.platform.store.PlayerStore;

import java.util.List;

import net.minecraft.client.gui.screens.DeathScreen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ReportTest extends HostTestBase {

    @AfterEach
    void defaultConfig() {
        AdminServerState.setConfig(AdminConfig.DEFAULT);
    }

    @Test
    void aKilledPlayerReportsTheKillerFromTheDeathScreenAndStaffResolveIt() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Alice op");
        host.run("join Bob");
        host.run("hurt Alice 100 Bob");
        clickText(tr("spixyadmin.report.cta"));
        assertInstanceOf(ReportScreen.class, host.client.screen);
        clickText(tr("spixyadmin.report.reason.grief"));
        host.run("type he broke my house");
        clickText(tr("spixyadmin.report.send"));
        assertInstanceOf(DeathScreen.class, host.client.screen);

        List<PlayerStore.Report> reports = PlayerStore.get(host.server).reports();
        assertEquals(1, reports.size());
        PlayerStore.Report report = reports.get(0);
        assertEquals(List.of("Alice", "Bob", "he broke my house"), List.of(report.reporterName, report.targetName, report.comment));
        assertEquals(1, report.reason);
        S2CNotifications.Note note = ClientAdminData.notes.get(0);
        assertEquals(List.of("report", "Alice", "Bob"), List.of(note.type(), note.a(), note.b()));

        host.run("close");
        host.run("key O");
        clickText(tr("spixyadmin.admin.section.reports"));
        host.run("tick 1");
        clickText(tr("spixyadmin.admin.resolve"));
        assertEquals(1, report.status);
        assertEquals("Alice", report.resolvedBy);
        assertNotNull(host.client.renderFrame(0, 0).find(tr("spixyadmin.admin.report_resolved")));
        host.run("close");
        host.run("quit Bob");
        host.run("quit Alice");
    }

    @Test
    void aReportNeedsTheLatestOfferWaitsOutTheCooldownAndOnceAnOpenReportPerKiller() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Cara");
        host.run("join Dave");
        host.run("join Eve");
        host.run("hurt Cara 100 Dave");
        long first = ClientReportData.offerId();
        host.run("hurt Cara 100 Dave");
        assertEquals("request_expired", report(first, 0, ""));
        assertEquals("report_sent", report(ClientReportData.offerId(), 9, "  a\u00a7cb\u0007c  "));
        PlayerStore.Report stored = PlayerStore.get(host.server).reports().stream()
                .filter(r -> r.reporterName.equals("Cara")).findFirst().orElseThrow();
        assertEquals(3, stored.reason);
        assertEquals("acbc", stored.comment);

        host.run("hurt Cara 100 Eve");
        long eve = ClientReportData.offerId();
        assertEquals("slow_down", report(eve, 0, ""));
        AdminServerState.setConfig(withoutCooldown());
        assertEquals("report_sent", report(eve, 0, ""));
        host.run("hurt Cara 100 Dave");
        assertEquals("already_reported", report(ClientReportData.offerId(), 0, ""));
        assertEquals("request_expired", report(ClientReportData.offerId(), 0, ""));
        host.run("close");
        host.run("quit Eve");
        host.run("quit Dave");
        host.run("quit Cara");
    }

    /** Files a report for the offer as ReportScreen does; returns the server's answer. */
    private static String report(long offer, int reason, String comment) {
        Net.toServer(new C2SReport(offer, (byte) reason, comment));
        host.settle();
        return ClientAdminData.lastResultCode;
    }

    private static AdminConfig withoutCooldown() {
        AdminConfig c = AdminConfig.DEFAULT;
        return new AdminConfig(c.minOpLevel(), c.allowConfigEdit(), c.modulePlayerPanel(), c.moduleHomes(), c.maxHomes(),
                c.homeCooldownSec(), c.moduleDeathPoint(), c.moduleFriends(), c.tpaMode(), c.tpaCooldownSec(),
                c.moduleGroups(), c.maxGroupsPerPlayer(), c.maxGroupMembers(), c.moduleChat(), c.localChatRadius(),
                c.moduleStats(), c.moduleReports(), 0, c.moduleTab(), c.moduleRanks(), c.modulePerks(),
                c.moduleKits(), c.moduleAnnouncements(), c.moduleCommands());
    }
}

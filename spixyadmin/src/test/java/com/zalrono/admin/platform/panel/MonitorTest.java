/*
 * Tests the monitor alerts and how notes reach staff. With 18 of 20 slots taken, a single
 * server_full note arrives over two 40-tick runs, and the monitor section shows 18/20 and at least
 * two TPS samples. Notes reach only staff: a player opped later gets first_join notes from then
 * on, and on re-joining gets the buffered ones, including joins from before the op.
 */
package com.zalrono.admin.platform.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.packet.S2CNotifications;

import java.util.List;

import org.junit.jupiter.api.Test;

class MonitorTest extends HostTestBase {

    @Test
    void theMonitorTickAlertsStaffOnceWhenTheServerFillsUp() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Alice op");
        // Alice plus 17 others make the 18 players reported in the note.
        for (int i = 1; i <= 17; i++) host.run("join P" + i);
        host.run("tick 40");
        // A second 40-tick run must not repeat the alert, so exactly one server_full note is
        // expected.
        host.run("tick 40");
        List<S2CNotifications.Note> full = ClientAdminData.notes.stream().filter(n -> n.type().equals("server_full")).toList();
        assertEquals(1, full.size());
        assertEquals(List.of("18", "20"), List.of(full.get(0).a(), full.get(0).b()));

        host.run("key O");
        clickText(tr("spixyadmin.admin.section.monitor"));
        assertNotNull(host.client.renderFrame(0, 0).find("18/20"));
        assertTrue(ClientAdminData.monitor.tpsHistory().length >= 2);
        host.run("close");
        for (int i = 1; i <= 17; i++) host.run("quit P" + i);
        host.run("quit Alice");
    }

    @Test
    void notesReachOnlyStaffAndStaffGetTheBufferedOnesOnJoining() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Nina");
        host.run("join Pia");
        // No one online is staff yet, so no note has reached the client.
        assertTrue(ClientAdminData.notes.isEmpty());
        // Level 4 makes Nina staff, so Quinn's join is the first note to arrive.
        host.server.getPlayerList().op(host.player("Nina").getGameProfile(), 4);
        host.run("join Quinn");
        assertEquals(List.of("first_join", "Quinn"), List.of(ClientAdminData.notes.get(0).type(), ClientAdminData.notes.get(0).a()));

        host.run("quit Nina");
        // Nina re-joins and receives buffered first_join notes for herself and Pia, whose joins
        // came before she was opped.
        host.run("join Nina");
        List<String> names = ClientAdminData.notes.stream().filter(n -> n.type().equals("first_join")).map(S2CNotifications.Note::a).toList();
        assertTrue(names.containsAll(List.of("Nina", "Pia", "Quinn")), names.toString());
        host.run("quit Quinn");
        host.run("quit Pia");
        host.run("quit Nina");
    }
}

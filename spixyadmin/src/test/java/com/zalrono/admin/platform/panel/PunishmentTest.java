/*
 * Drives the players section of the panel. Muting Bob keeps his chat from Dan and shows Bob the
 * muted_perm message on his action bar. Kicking Dan removes him, and Dan can join again
 * afterwards.
 */
package com.zalrono.admin.platform.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;

import java.util.List;

import org.junit.jupiter.api.Test;

class PunishmentTest extends HostTestBase {

    @Test
    void mutedPlayersCannotChatAndKickedOnesLeave() throws Exception {
        LicenseGate.set(true, "");
        for (String line : List.of("join Alice op", "join Bob", "join Dan", "key O", "tick 1")) host.run(line);
        click(tr("spixyadmin.admin.section.players"), false);

        click("Bob", false);
        click(tr("spixyadmin.admin.mute"), false);
        host.run("chat Bob hello");
        // Dan's received lines must not contain Bob's chat line.
        assertFalse(host.player("Dan").connection.received().contains("<Bob> hello"));
        assertEquals("actionbar: " + tr("spixyadmin.msg.muted_perm"), last("Bob"));

        click("Dan", false);
        // The kick is clicked twice, the second time with the flag set, before Dan is gone.
        click(tr("spixyadmin.admin.kick"), false);
        click(tr("spixyadmin.admin.kick"), true);
        assertNull(host.server.getPlayerList().getPlayerByName("Dan"));
        // A kick is not a ban, so Dan can join again.
        host.run("join Dan");
        assertNotNull(host.server.getPlayerList().getPlayerByName("Dan"));
    }
}

package com.zalrono.admin.platform.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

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
        assertFalse(host.player("Dan").connection.received().contains("<Bob> hello"));
        assertEquals("actionbar: " + tr("spixyadmin.msg.muted_perm"), last("Bob"));

        click("Dan", false);
        click(tr("spixyadmin.admin.kick"), false);
        click(tr("spixyadmin.admin.kick"), true);
        assertNull(host.server.getPlayerList().getPlayerByName("Dan"));
        host.run("join Dan");
        assertNotNull(host.server.getPlayerList().getPlayerByName("Dan"));
    }

    /** Clicks the first (or last: a modal's button) text on the open screen that reads exactly so. */
    private static void click(String text, boolean last) throws Exception {
        GuiGraphics.Text hit = null;
        for (GuiGraphics.Text t : host.client.renderFrame(0, 0).texts) {
            if (t.visible() && t.text().equals(text) && (hit == null || last)) hit = t;
        }
        if (hit == null) throw new AssertionError("no text '" + text + "' on " + host.screenText());
        host.run("click " + (hit.x() + hit.width() / 2) + " " + (hit.y() + 4));
        host.run("tick 1");
        // a confirmed modal fades out for 100 ms before the page takes clicks again
        if (last) Thread.sleep(150);
    }

    private static String last(String player) {
        List<String> lines = host.player(player).connection.received();
        return lines.get(lines.size() - 1);
    }

    private static String tr(String key) {
        return Component.translatable(key).getString();
    }
}

/*
 * Checks scheduled announcements from end to end. Schedules are added through the admin panel or
 * by sending C2SAnnounce packets, kept in PlayerStore, and fired to players on server ticks. The
 * tests make a schedule due by moving its lastFiredAt back instead of waiting. They then compare
 * what each player's connection received, in order.
 */
package com.zalrono.admin.platform.announce;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SAnnounce;
import com.zalrono.admin.platform.store.PlayerStore;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.Test;

class AnnounceTest extends HostTestBase {

    @Test
    void aScheduledBossBarGoesOutOnTheTickAndExpires() throws Exception {
        LicenseGate.set(true, "");
        // Alice joins as an op to use the admin panel, and Bob is the plain player whose received
        // messages are checked.
        host.run("join Alice op");
        host.run("join Bob");
        host.run("key O");
        click(tr("spixyadmin.admin.section.announcements"));
        // These three type clicks leave the schedule with type 3, as asserted below.
        click(tr("spixyadmin.admin.type_chat"));
        click(tr("spixyadmin.admin.type_title"));
        click(tr("spixyadmin.admin.type_actionbar"));
        click(tr("spixyadmin.admin.text"));
        host.run("type Vote now");
        click(tr("spixyadmin.admin.interval"));
        host.run("type 1");
        click(tr("spixyadmin.admin.bossbar_sec"));
        host.run("type 1");
        click(tr("spixyadmin.admin.add_schedule"));
        // The stored schedule is found by its text, and orElseThrow fails the test if the panel
        // did not add it.
        PlayerStore.Announcement schedule = PlayerStore.get(host.server).announcements().stream()
                .filter(a -> a.text.equals("Vote now")).findFirst().orElseThrow();
        assertEquals(List.of((byte) 3, "Vote now", 1, 1),
                List.of(schedule.type, schedule.text, schedule.intervalMin, schedule.bossbarSec));

        host.run("tick 40");
        // A schedule that was just added is not yet due, so 40 ticks send nothing.
        assertEquals(List.of(), host.player("Bob").connection.received());
        // Moving lastFiredAt back by 60,000 ms, which is one minute, covers the 1-minute interval,
        // so the schedule fires on the next ticks.
        host.server.runAndWait(() -> schedule.lastFiredAt -= 60_000);
        host.run("tick 40");
        assertEquals(List.of("bossbar: Vote now"), host.player("Bob").connection.received());
        // After the boss bar's 1 second has passed, the next ticks remove the bar.
        Thread.sleep(1_000);
        host.run("tick 40");
        assertEquals(List.of("bossbar: Vote now", "bossbar removed"), host.player("Bob").connection.received());
        assertEquals("bossbar removed", last("Alice"));
        host.run("close");
        host.run("quit Bob");
        host.run("quit Alice");
    }

    @Test
    void eachTypeGoesOutOnlyWhenEnabledAndDueThenWaitsAnInterval() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Cara op");
        host.run("join Dan");
        schedule(1, "Welcome", "to the server", 5);
        schedule(2, "Vote", "", 5);
        schedule(0, "Rules", "", 5);
        schedule(0, "Hidden", "", 5);
        schedule(0, "Later", "", 10);
        PlayerStore store = PlayerStore.get(host.server);
        long hidden = store.announcements().stream().filter(a -> a.text.equals("Hidden")).findFirst().orElseThrow().id;
        // Hidden is toggled by its stored id, which turns it off.
        Net.toServer(new C2SAnnounce(C2SAnnounce.Op.TOGGLE_SCHEDULE, (byte) 0, "", "", 0, false, 0, 0, hidden));
        host.settle();
        List<String> texts = List.of("Welcome", "Vote", "Rules", "Hidden", "Later");
        // Every schedule is moved back 5 minutes. That makes the 5-minute ones due but not Later,
        // whose interval is 10 minutes.
        host.server.runAndWait(() -> store.announcements().stream().filter(a -> texts.contains(a.text))
                .forEach(a -> a.lastFiredAt -= 5 * 60_000));

        host.run("tick 40");
        // Type 1 sends a title and a subtitle, type 2 sends an action bar, and type 0 sends a chat
        // line starting with ». Hidden and Later send nothing.
        assertEquals(List.of("title: Welcome", "subtitle: to the server", "actionbar: Vote", "\u00bb Rules"),
                host.player("Dan").connection.received());
        host.run("tick 40");
        // Ticks right after firing send nothing new, because each fired schedule waits its
        // interval again.
        assertEquals(4, host.player("Dan").connection.received().size());
        host.run("quit Dan");
        host.run("quit Cara");
    }

    /** Adds a schedule as the panel's Schedule button does. */
    private static void schedule(int type, String text, String subtitle, int intervalMin) {
        Net.toServer(new C2SAnnounce(C2SAnnounce.Op.ADD_SCHEDULE, (byte) type, text, subtitle, 0xFFFFFF, false, 0, intervalMin, 0));
        // settle() lets the packet be handled, so the schedule is stored before the next step.
        host.settle();
    }

    /** Clicks the last text on the open screen that reads exactly so (a field's hint comes after its label). */
    private static void click(String text) throws Exception {
        GuiGraphics.Text hit = null;
        for (GuiGraphics.Text t : host.client.renderFrame(0, 0).texts) {
            if (t.visible() && t.text().equals(text)) hit = t;
        }
        if (hit == null) throw new AssertionError("no text '" + text + "' on " + host.screenText());
        // The click goes to the horizontal centre of the text, 4 px below its top. The tick after
        // it lets the click take effect.
        host.run("click " + (hit.x() + hit.width() / 2) + " " + (hit.y() + 4));
        host.run("tick 1");
    }
}

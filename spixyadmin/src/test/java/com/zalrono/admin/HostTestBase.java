package com.zalrono.admin;

import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.store.PlayerStore;

import host.Host;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Starts the mod in the example host once per test class (the host's game state is one per JVM). */
public abstract class HostTestBase {
    /**
     * JUnit gives the class one directory, shared by all its tests; the world is made under it.
     */
    @TempDir
    protected static Path gameDir;
    /**
     * Static, so the host started once in startHost serves every test of the class.
     */
    protected static Host host;

    @BeforeAll
    static void startHost() throws Exception {
        host = Host.start(gameDir.resolve("world"));
    }

    /** Clicks the middle of the first text on the open screen that contains the given part. */
    protected static void clickText(String part) throws Exception {
        // The click lands half the text's width in and 4 pixels below its top: text at x 100,
        // width 40, y 20 is clicked at 120, 24.
        GuiGraphics.Text t = host.client.renderFrame(0, 0).find(part);
        if (t == null) throw new AssertionError("no text '" + part + "' on " + host.screenText());
        host.run("click " + (t.x() + t.width() / 2) + " " + (t.y() + 4));
    }

    /** Clicks the first (or last: a modal's button) visible text on the open screen that reads exactly so. */
    protected static void click(String text, boolean last) throws Exception {
        GuiGraphics.Text hit = null;
        for (GuiGraphics.Text t : host.client.renderFrame(0, 0).texts) {
            // With last, every match replaces the hit, so the final one wins; without it the first
            // match stays.
            if (t.visible() && t.text().equals(text) && (hit == null || last)) hit = t;
        }
        if (hit == null) throw new AssertionError("no text '" + text + "' on " + host.screenText());
        host.run("click " + (hit.x() + hit.width() / 2) + " " + (hit.y() + 4));
        // One tick lets the server act on what the click sent.
        host.run("tick 1");
        // a confirmed modal fades out for 100 ms before the page takes clicks again
        if (last) Thread.sleep(150);
    }

    /** Presses the claims panel key (261) and waits for the panel to open. */
    protected static void openPanel() throws Exception {
        host.run("key 261");
        host.run("tick 1");
        Thread.sleep(250);
    }

    /** Turns the licence and Pro on or off for this test and lets a tick pass. */
    protected static void licence(boolean on) throws Exception {
        LicenseGate.set(on, "");
        AdminServerState.setPro(on);
        host.run("tick 1");
    }

    /** The last line the player was shown. */
    protected static String last(String player) {
        return last(host.player(player));
    }

    /** The last line the player was shown. */
    protected static String last(ServerPlayer p) {
        List<String> seen = p.connection.received();
        // With nothing shown yet the index is -1 and get throws.
        return seen.get(seen.size() - 1);
    }

    /** Makes the two players friends of each other. */
    protected static void befriend(String a, String b) {
        UUID ua = host.player(a).getUUID();
        UUID ub = host.player(b).getUUID();
        // Each entry gets the other player, so the friendship holds from either side.
        host.server.runAndWait(() -> {
            PlayerStore store = PlayerStore.get(host.server);
            store.entryOf(ua).friends.add(ub);
            store.entryOf(ub).friends.add(ua);
        });
    }

    /** The en_us text of a translation key. */
    protected static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /** The licence and Pro stay off unless a test sets them. */
    @AfterEach
    void resetLicence() {
        // The game state outlives each test in the same JVM, so without this a licence one test
        // turned on would reach the next.
        LicenseGate.set(false, "unlicensed");
        AdminServerState.setPro(false);
    }
}

/*
 * Drives the player panel through the test host and checks two of its tabs. Alice and Bob join
 * once for the whole class. Each test opens the panel with O and clicks tabs by their text, and
 * each test ends with Escape so the next one starts from the HUD. The Friends test checks that a
 * friend who goes offline shows as Offline only after the panel's five-second refresh. The
 * Settings test checks that the toggles and the opacity button change ClientPrefs and are written
 * to the client config file.
 */
package com.zalrono.admin.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.ClientPrefs;
import com.zalrono.admin.platform.net.packet.C2SFriend;
import com.zalrono.admin.platform.player.PlayerPanelService;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PlayerScreenTest extends HostTestBase {

    @BeforeAll
    static void players() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Alice");
        host.run("join Bob");
    }

    @AfterEach
    void closePanel() throws Exception {
        host.run("key ESCAPE");
        Thread.sleep(150); // the panel fades out
        // The frame rendered after the fade lets the screen finish closing before the next test
        // opens it again.
        host.client.renderFrame(0, 0);
    }

    @Test
    void openPanelRefreshesItselfEveryFiveSeconds() throws Exception {
        LicenseGate.set(true, "");
        ServerPlayer alice = host.player("Alice");
        ServerPlayer bob = host.player("Bob");
        host.server.runAndWait(() -> {
            // The request and its accept run on the server thread and are waited on, so the two
            // players are friends before the panel opens.
            PlayerPanelService.friend(alice, C2SFriend.Op.REQUEST, bob.getUUID());
            PlayerPanelService.friend(bob, C2SFriend.Op.ACCEPT, alice.getUUID());
        });
        host.run("key O");
        // One tick after the key lets the panel open before its tabs are clicked.
        host.run("tick 1");
        clickText("Friends");
        assertNotNull(host.client.renderFrame(0, 0).find("Online"));

        host.run("quit Bob");
        // Right after the quit the panel still reads Online, so the change to Offline can only
        // come from the periodic refresh.
        assertNotNull(host.client.renderFrame(0, 0).find("Online"));
        // The 5100 ms wait is just past the five-second refresh period. The frame and settle()
        // that follow give the refresh a chance to run and its reply to arrive.
        Thread.sleep(5100);
        host.client.renderFrame(0, 0);
        host.settle();
        assertNotNull(host.client.renderFrame(0, 0).find("Offline"));
    }

    @Test
    void settingsTabChangesAndSavesThePreferences() throws Exception {
        LicenseGate.set(true, "");
        host.run("key O");
        host.run("tick 1");
        clickText("Settings");
        GuiGraphics.Text plus = host.client.renderFrame(0, 0).find("+");
        GuiGraphics.Text anim = host.client.renderFrame(0, 0).find("Animations");
        // The click lands 20 px right of the '+' button, at the height of the Animations row,
        // which puts it on that row's switch.
        host.run("click " + (plus.x() + 20) + " " + (anim.y() + 4));
        assertFalse(ClientPrefs.animations());
        // The change must also be written to config/spixyadmin-client.toml, not only held in
        // memory.
        assertTrue(Files.readString(gameDir.resolve("config/spixyadmin-client.toml")).contains("animations = false"));

        clickText("\u2212");
        // One press of the minus button leaves chat opacity at 0.80, and the panel shows it as
        // 80%.
        assertEquals(0.80, ClientPrefs.chatOpacity(), 1e-9);
        assertNotNull(host.client.renderFrame(0, 0).find("80%"));

        GuiGraphics.Text chat = host.client.renderFrame(0, 0).find("Use the vanilla chat");
        host.run("click " + (plus.x() + 20) + " " + (chat.y() + 6));
        assertTrue(ClientPrefs.useVanillaChat());
    }
}

/*
 * Checks that a muted player is refused both on the chat screen's local channel and in global
 * chat, and that a world chat lock refuses global chat to plain players while Bob still gets
 * through. Alice and Bob join once for the whole class, and Bob joins as op. Bob's panel actions
 * run on the server thread through PanelService. Alice's chat screen is driven with the host's key
 * and type commands. Each test then reads what the players' connections received, so later steps
 * depend on state left by earlier ones.
 */
package com.zalrono.admin.platform.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.chat.ChatModel;
import com.zalrono.admin.platform.net.packet.C2SPunish;
import com.zalrono.admin.platform.net.packet.C2SWorld;
import com.zalrono.admin.platform.panel.PanelService;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChatServiceTest extends HostTestBase {

    @BeforeAll
    static void players() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Alice");
        host.run("join Bob op");
    }

    @Test
    void muteRefusesLocalLinesFromTheChatScreenAndGlobalChat() throws Exception {
        LicenseGate.set(true, "");
        ServerPlayer alice = host.player("Alice");
        List<String> bobSaw = host.player("Bob").connection.received();
        // A 60_000 ms mute is a one-minute mute. Each refused line is answered with an action-bar
        // notice that begins with the remaining time.
        punish(C2SPunish.Op.MUTE, 60_000);
        localLine("hush");
        host.run("chat Alice loud");
        assertFalse(bobSaw.stream().anyMatch(l -> l.contains("hush") || l.contains("loud")));
        // Exactly two notices are expected: one for the local line and one for the global chat
        // line.
        assertEquals(2, alice.connection.received().stream().filter(l -> l.startsWith("actionbar: You are muted for ")).count());

        // With a duration of -1 the next refusal carries no remaining time, as the assertion after
        // it shows.
        punish(C2SPunish.Op.MUTE, -1);
        localLine("still");
        assertEquals("actionbar: You are muted.", last(alice));

        // The unmute is sent with a zero duration. After it the local line reaches Bob with the
        // channel tag in front of Alice's name.
        punish(C2SPunish.Op.UNMUTE, 0);
        localLine("free");
        assertTrue(bobSaw.contains("[Локально] Alice: free"));
    }

    @Test
    void chatLockRefusesGlobalChatToPlayersWithoutTheToggleRight() throws Exception {
        LicenseGate.set(true, "");
        ServerPlayer alice = host.player("Alice");
        ServerPlayer bob = host.player("Bob");
        // The world op runs on the server thread, and runAndWait returns only after it is done.
        // Alice is told who turned chat off.
        host.server.runAndWait(() -> PanelService.world(bob, C2SWorld.Op.CHAT_OFF, 0));
        assertEquals("Chat was turned off by Bob.", last(alice));
        host.run("chat Alice hi");
        assertEquals("actionbar: Chat is turned off right now.", last(alice));
        assertFalse(bob.connection.received().contains("<Alice> hi"));
        // Bob joined as op, so his global line still goes out while the lock is on.
        host.run("chat Bob staff may");
        assertEquals("<Bob> staff may", last(alice));

        host.server.runAndWait(() -> PanelService.world(bob, C2SWorld.Op.CHAT_ON, 0));
        host.run("chat Alice back");
        assertEquals("<Alice> back", last(bob));
    }

    /** Bob's panel punishes Alice, as C2SPunish does. */
    private static void punish(C2SPunish.Op op, long durationMs) {
        ServerPlayer bob = host.player("Bob");
        // The target is always Alice and the reason is always "spam". The call runs on the server
        // thread so the punishment is stored before the caller's next step.
        host.server.runAndWait(() -> PanelService.punish(bob, op, host.player("Alice").getUUID(), durationMs, "spam"));
    }

    /** Alice sends a line on the LOCAL channel of the chat screen. */
    private static void localLine(String text) throws Exception {
        host.run("key T");
        // TAB is pressed only when the active channel is not already LOCAL. The helper therefore
        // works whichever channel an earlier call left selected.
        if (ChatModel.activeChannel() != ChatModel.Channel.LOCAL) host.run("key TAB");
        host.run("type " + text);
        host.run("key ENTER");
    }
}

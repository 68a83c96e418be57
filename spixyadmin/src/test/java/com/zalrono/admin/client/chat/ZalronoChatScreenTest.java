/*
 * Sends chat lines from the client's chat screen and follows each one to the players who receive
 * it, to ChatModel's stored lines and to the rendered HUD. A local line reaches a nearby player
 * but not one 1000 blocks away, a second line sent too soon is refused with slow_down, and a group
 * line reaches only the group's members. The three players join once, for the whole class.
 */
package com.zalrono.admin.client.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.client.ClientPlayerData;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SGroup;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ZalronoChatScreenTest extends HostTestBase {

    @BeforeAll
    static void players() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Alice");
        host.run("join Bob");
        host.run("join Carol");
        ServerPlayer carol = host.player("Carol");
        // Moving the third player to x 1000 puts them out of local range, so the local line must
        // not reach them.
        host.server.runAndWait(() -> carol.teleportTo(host.server.overworld(), 1000, 64, 0, 0, 0));
    }

    @Test
    void localAndGroupLinesFromTheChatScreenReachTheirReadersTheStoreAndTheHud() throws Exception {
        LicenseGate.set(true, "");
        host.run("key T");
        assertTrue(host.client.screen instanceof ZalronoChatScreen, host.screenText());
        // TAB is pressed before typing; the assertions below show that the line then goes out on
        // the local channel.
        host.run("key TAB");
        host.run("type hello there");
        host.run("key ENTER");

        assertTrue(host.player("Bob").connection.received().contains("[Локально] Alice: hello there"));
        assertFalse(String.join("|", host.player("Carol").connection.received()).contains("hello there"));
        List<ChatModel.Line> local = ChatModel.linesFor(ChatModel.Channel.LOCAL, null);
        assertEquals("hello there", local.get(local.size() - 1).text.getString());
        assertEquals("Alice", local.get(local.size() - 1).senderName);
        assertNotNull(host.client.renderFrame(0, 0).find("Alice: hello there"));

        // A second line within half a second is refused.
        host.run("key T");
        host.run("type again");
        host.run("key ENTER");
        assertEquals("slow_down", ClientAdminData.lastResultCode);
        // The local channel still holds only the first line, so the refused line was never stored.
        assertEquals(1, ChatModel.linesFor(ChatModel.Channel.LOCAL, null).size());

        // The group is created by sending the C2SGroup packet from the client thread; settle lets
        // the server's answer arrive before the group's id is read.
        host.client.execute(() -> Net.toServer(new C2SGroup(C2SGroup.Op.CREATE, null, null, "Crew")));
        host.settle();
        UUID crew = ClientPlayerData.state().groups().get(0).id();
        host.run("key T");
        // Past the send interval; the screen has also finished sliding in, so the chip is where it is clicked.
        Thread.sleep(500);
        // Clicking the group's chip sends the next line on the group channel.
        clickText("Crew");
        host.run("type in the crew");
        host.run("key ENTER");

        List<ChatModel.Line> group = ChatModel.linesFor(ChatModel.Channel.GROUP, crew);
        assertEquals("in the crew", group.get(0).text.getString());
        // The second player is not in the group, so none of the group line reaches them.
        assertFalse(String.join("|", host.player("Bob").connection.received()).contains("in the crew"));
        assertNotNull(host.client.renderFrame(0, 0).find("Alice: in the crew"));
    }
}

/*
 * Checks what the O key does on the client after joining the example host. With the licence, the
 * handshake reports protocol 13 and the key opens the player panel. Without it, no screen opens,
 * the unlicensed message is drawn, and the server answers the key with licence and caps packets.
 */
package com.zalrono.admin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.screen.PlayerScreen;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class ClientForgeEventsTest extends HostTestBase {

    @Test
    void keyOOpensThePlayerPanelAfterTheHandshake() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Alice");
        assertTrue(ClientAdminData.serverV3());
        // Exact protocol number: if the protocol changes, this number must change with it.
        assertEquals(13, ClientAdminData.serverProtocol);
        host.run("key O");
        assertInstanceOf(PlayerScreen.class, host.client.screen);
        host.run("quit Alice");
    }

    @Test
    void keyOOnAnUnlicensedServerOnlyTellsThePlayer() throws Exception {
        host.run("join Bob");
        var payloads = host.player("Bob").connection.payloads();
        // Payloads already sent at join are counted, so only those that follow the key press are
        // checked.
        int sent = payloads.size();
        host.run("key O");
        assertNull(host.client.screen);
        assertNotNull(host.client.renderFrame(0, 0).find(Component.translatable("spixyadmin.msg.unlicensed").getString()));
        String answer = payloads.subList(sent, payloads.size()).toString();
        // The answer text is passed as the failure message, so a miss shows what was actually
        // sent.
        assertTrue(answer.contains("S2CLicense[licensed=false]") && answer.contains("S2CCaps["), answer);
        host.run("quit Bob");
    }
}

/*
 * Checks how adventure state reaches the client and the limits of its wire format. The first test
 * watches the custom payloads sent to a player. It expects a full s2cadventure once the server is
 * pro and the board changes, a single s2cadventuredelta for a progress change, and a fresh full
 * state for the new player entity after a respawn. The second test packs and unpacks text with
 * AdventurePayload at and past its limits, including hand-made gzip data that pack itself would
 * refuse to build.
 */
package com.zalrono.admin.platform.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.adventure.ClientAdventure;
import com.zalrono.admin.core.adventure.Adventure;
import com.zalrono.admin.core.adventure.AdventurePayload;
import com.zalrono.admin.platform.AdminServerState;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.junit.jupiter.api.Test;

class AdventureSyncTest extends HostTestBase {

    private static long count(List<CustomPacketPayload> sent, String type) {
        // The closing "]" in the match keeps s2cadventure from also counting s2cadventuredelta
        // payloads.
        return sent.stream().filter(p -> p.toString().contains("main/" + type + "]")).count();
    }

    @Test
    void stateReachesThePlayerOnHelloTickAndRespawn() throws Exception {
        host.run("join Alice");
        // Without pro, the client state reports pro as false.
        assertFalse(ClientAdventure.state.pro());

        LicenseGate.set(true, "");
        AdminServerState.setPro(true);
        host.server.runAndWait(() -> {
            AdventureStore store = AdventureStore.get(host.server);
            store.quests.put("stone", new Adventure.Quest("stone", "Stone", "", "minecraft:stone",
                    new Adventure.Goal(Adventure.Kind.BREAK, "minecraft:stone", 2, "", 0, 0, 0, 0),
                    new Adventure.Prize("minecraft:bread", 3, 5), true));
            store.board = new Adventure.Board(true, Adventure.Selection.ALL, 3, 0, 0, 1);
            store.revision++;
        });
        host.run("tick 20");
        assertTrue(ClientAdventure.state.pro());
        assertEquals("stone", ClientAdventure.state.quests().get(0).quest().id());
        assertEquals(0, ClientAdventure.state.quests().get(0).progress());

        List<CustomPacketPayload> sent = host.player("Alice").connection.payloads();
        // The full-state count is taken before the progress change so it can be compared
        // afterwards.
        long full = count(sent, "s2cadventure");
        host.run("hold Alice minecraft:stone 2");
        host.run("right Alice 0 0 0");
        host.run("left Alice 0 1 0");
        host.run("tick 20");
        assertEquals(1, ClientAdventure.state.quests().get(0).progress());
        // The progress change from 0 to 1 sends no new full state, only one delta.
        assertEquals(full, count(sent, "s2cadventure"));
        assertEquals(1, count(sent, "s2cadventuredelta"));

        // Taking 30 damage is expected to kill Alice, so she respawns.
        host.run("hurt Alice 30");
        // The respawned player is a new entity with its own packet listener.
        assertEquals(1, count(host.player("Alice").connection.payloads(), "s2cadventure"));
        // Progress survives the respawn.
        assertEquals(1, ClientAdventure.state.quests().get(0).progress());
    }

    @Test
    void payloadKeepsWithinItsLimits() throws Exception {
        // Text of exactly MAX_TEXT characters round-trips, and one character more is refused by
        // pack.
        String fits = "x".repeat(AdventurePayload.MAX_TEXT);
        assertEquals(fits, AdventurePayload.unpack(AdventurePayload.pack(fits)));
        assertThrows(IllegalArgumentException.class, () -> AdventurePayload.pack(fits + "x"));

        // The seeded generator picks from 90 characters starting at '!', which makes text that
        // compresses poorly, so pack is expected to refuse it.
        Random random = new Random(1);
        StringBuilder noise = new StringBuilder();
        while (noise.length() < 40_000) noise.append((char) ('!' + random.nextInt(90)));
        assertThrows(IllegalArgumentException.class, () -> AdventurePayload.pack(noise.toString()));
        // Input one byte over MAX_WIRE is refused by unpack.
        assertThrows(IllegalArgumentException.class, () -> AdventurePayload.unpack(new byte[AdventurePayload.MAX_WIRE + 1]));

        // Unpacked text over the limits: too many bytes, or few enough bytes but too many chars.
        assertThrows(IllegalArgumentException.class, () -> AdventurePayload.unpack(gzip(" ".repeat(AdventurePayload.MAX_UTF8 + 1))));
        assertThrows(IllegalArgumentException.class, () -> AdventurePayload.unpack(gzip(" ".repeat(AdventurePayload.MAX_TEXT + 1))));
    }

    /**
     * Compresses UTF-8 text with plain gzip so that unpack can be fed over-limit data. Closing the
     * stream in try-with-resources writes the gzip trailer before the bytes are read.
     */
    private static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}

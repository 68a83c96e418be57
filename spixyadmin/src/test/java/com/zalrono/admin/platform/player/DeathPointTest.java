/*
 * Checks the death point. Alice dies away from spawn and respawns at the origin. Her player panel
 * then offers a single return to the spot where she died. A second return, sent straight as the
 * packet, is refused with a result code.
 */
package com.zalrono.admin.platform.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SDeathBack;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class DeathPointTest extends HostTestBase {

    @Test
    void playerReturnsToTheDeathPointOnce() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Alice");
        ServerPlayer alice = host.player("Alice");
        host.server.runAndWait(() -> {
            // The stone block under the teleport target gives Alice ground to stand on at y 70.
            host.server.overworld().setBlockAndUpdate(new BlockPos(100, 69, -30), Blocks.STONE.defaultBlockState());
            alice.teleportTo(host.server.overworld(), 100.2, 70, -29.6, 0, 0);
        });
        // Thirty points of damage kill her, which records the death point.
        host.run("hurt Alice 30");
        clickText("Respawn");
        ServerPlayer respawned = host.player("Alice");
        assertEquals(0, respawned.getX());

        host.run("key O");
        host.run("tick 1");
        assertNotNull(host.client.renderFrame(0, 0).find("Last death"));
        clickText("Return to death point");
        // The return lands on the block centre rather than the exact death spot: 100.2 floors to
        // 100 and becomes 100.5, and -29.6 floors to -30 and becomes -29.5.
        assertEquals(100.5, respawned.getX());
        assertEquals(70, respawned.getY());
        assertEquals(-29.5, respawned.getZ());
        // The button is gone once the point has been used.
        assertNull(host.client.renderFrame(0, 0).find("Return to death point"));

        // This bypasses the panel and sends the packet itself. settle lets the server's reply
        // arrive before the result code is read.
        Net.toServer(new C2SDeathBack());
        host.settle();
        assertEquals("no_death_point", ClientAdminData.lastResultCode);
    }
}

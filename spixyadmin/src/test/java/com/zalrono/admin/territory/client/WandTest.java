/*
 * Drives the claim wand as Alice, who holds a wooden axe from the one-time setup. V toggles claim
 * mode, a left and a right click mark the two corners, and Backspace clears them. Results are read
 * from ClientClaimData.selection and from text found in a rendered frame. The second test covers a
 * corner out of reach and a closed licence, checking the codes the client receives.
 */
package com.zalrono.admin.territory.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.territory.platform.net.packet.S2CSelectionUpdate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WandTest extends HostTestBase {

    @BeforeAll
    static void player() throws Exception {
        host.run("join Alice");
        host.run("hold Alice minecraft:wooden_axe");
    }

    @Test
    void wandMarksCornersShowsTheBoxAndClears() throws Exception {
        licence(true);
        // Stone is put at the first corner, so the later check shows that marking the corner left
        // the block in place.
        host.server.runAndWait(() -> host.server.overworld().setBlockAndUpdate(new BlockPos(1, 0, 1), Blocks.STONE.defaultBlockState()));
        assertNotNull(host.client.renderFrame(0, 0).find("Press V to enter claim mode"));
        host.run("key V");
        host.run("tick 1");
        assertNotNull(host.client.renderFrame(0, 0).find("Click the first corner"));

        host.run("left Alice 1 0 1");
        // Corners x 1..4 and z 1..5 give the 4 × 5 in the HUD, because each side counts both ends:
        // 4 − 1 + 1 = 4 and 5 − 1 + 1 = 5.
        host.run("right Alice 4 0 5");
        S2CSelectionUpdate sel = ClientClaimData.selection();
        assertTrue(sel.wand && sel.hasBox && sel.valid);
        assertEquals(1, sel.minX);
        assertEquals(4, sel.maxX);
        assertEquals(5, sel.maxZ);
        assertTrue(host.server.overworld().getBlockState(new BlockPos(1, 0, 1)).is(Blocks.STONE));
        assertNotNull(host.client.renderFrame(0, 0).find("4 × 5: ready to claim"));

        // Backspace clears the marked corners but leaves wand mode on; a second V turns it off.
        host.run("key BACKSPACE");
        host.run("tick 1");
        assertTrue(ClientClaimData.selection().wand);
        assertFalse(ClientClaimData.selection().hasA);
        host.run("key V");
        host.run("tick 1");
        assertFalse(ClientClaimData.selection().wand);
        assertNotNull(host.client.renderFrame(0, 0).find("Press V to enter claim mode"));
    }

    @Test
    void cornerOutOfReachOrWithoutLicenceIsRefused() throws Exception {
        licence(true);
        host.run("key V");
        host.run("tick 1");
        // A corner at 15,0,15 is refused with no_perm, and no first corner is set.
        host.run("left Alice 15 0 15");
        assertFalse(ClientClaimData.selection().hasA);
        assertEquals("no_perm", ClientClaimData.lastCode());
        // This leaves claim mode before the licence is switched off.
        host.run("key V");
        host.run("tick 1");

        licence(false);
        // Without a licence, V does not enter claim mode, the client is told unlicensed, and no
        // claim-mode hint is drawn.
        host.run("key V");
        host.run("tick 1");
        assertFalse(ClientClaimData.selection().wand);
        assertFalse(ClientClaimData.serverLicensed());
        assertEquals("unlicensed", ClientClaimData.lastCode());
        assertNull(host.client.renderFrame(0, 0).find("claim mode"));
    }
}

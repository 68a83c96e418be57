/*
 * Checks that the border of a player's own region is shown when the player joins, and is removed
 * from the visible set once it has been toggled off and has faded. Sleeps and rendered frames let
 * the fade time pass.
 */
package com.zalrono.admin.territory.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.territory.client.ClientClaimData;
import com.zalrono.admin.territory.core.region.Cuboid;
import com.zalrono.admin.territory.core.region.Region;
import com.zalrono.admin.territory.platform.store.ClaimStore;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class BorderRendererTest extends HostTestBase {

    @Test
    void bordersOfTheOwnRegionShowAndAreDroppedOnceFadedOut() throws Exception {
        // This is the offline-mode UUID for the name Alice, so the region is owned by the player
        // who joins next.
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        Region home = Region.player(UUID.randomUUID(), "Home", "minecraft:overworld", new Cuboid(1, -64, 1, 6, 319, 6), alice);
        host.server.runAndWait(() -> ClaimStore.get(host.server).add(home));
        host.run("join Alice");
        assertEquals(Set.of(home.id()), ClientClaimData.visibleBorders());
        // The wait and the frame let the shown border finish fading in.
        Thread.sleep(300);
        host.client.renderFrame(0, 0);

        // The toggle runs on the client thread, where ClientClaimData is handled.
        host.client.execute(() -> ClientClaimData.toggleBorder(home.id()));
        host.settle();
        // Right after the toggle the border is still in the set, because it fades out rather than
        // vanishing at once.
        assertTrue(ClientClaimData.visibleBorders().contains(home.id()));
        Thread.sleep(300);
        host.client.renderFrame(0, 0);
        // After the fade time and one more rendered frame, the border is gone.
        assertTrue(ClientClaimData.visibleBorders().isEmpty());
    }
}

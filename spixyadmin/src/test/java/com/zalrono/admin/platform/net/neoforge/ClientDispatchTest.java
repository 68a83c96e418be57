/*
 * Checks that S2CLicense.handle changes client data only when FMLEnvironment.dist is CLIENT. Under
 * DEDICATED_SERVER the licensed flag stays false, and under CLIENT it becomes true. The stub
 * context has no player and runs queued work at once, so the outcome depends only on dist. The
 * finally block puts dist back to CLIENT and resets the client data for later tests.
 */
package com.zalrono.admin.platform.net.neoforge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.packet.S2CLicense;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.junit.jupiter.api.Test;

class ClientDispatchTest extends HostTestBase {

    @Test
    void aPacketHandlerRunsItsTaskOnTheClientOnly() {
        IPayloadContext here = new IPayloadContext() {
            @Override
            public Player player() {
                return null;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // Running the task synchronously lets the assertion that follows see its effect.
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        };
        try {
            FMLEnvironment.dist = Dist.DEDICATED_SERVER;
            S2CLicense.handle(new S2CLicense(true), () -> new PacketContext(here));
            assertFalse(ClientAdminData.serverLicensed());
            FMLEnvironment.dist = Dist.CLIENT;
            S2CLicense.handle(new S2CLicense(true), () -> new PacketContext(here));
            assertTrue(ClientAdminData.serverLicensed());
        } finally {
            FMLEnvironment.dist = Dist.CLIENT;
            ClientAdminData.reset();
        }
    }
}

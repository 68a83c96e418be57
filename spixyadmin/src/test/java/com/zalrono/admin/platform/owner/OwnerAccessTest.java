/*
 * Checks that only the console can assign the owner with spixyadmin owner and a UUID. A console
 * assignment makes the player owner, writes data/spixyadmin_owner.dat under the world root and
 * sets the client's op flag. A player, even an op, gets an unknown-command reply, and the short
 * UUID form changes no owner.
 */
package com.zalrono.admin.platform.owner;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.client.ClientAdminData;

import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

class OwnerAccessTest extends HostTestBase {

    @Test
    void theConsoleAssignsTheOwner() throws Exception {
        host.run("join Alice");
        UUID alice = host.player("Alice").getUUID();
        host.run("cmd console spixyadmin owner " + alice);
        assertTrue(OwnerAccess.isOwner(host.player("Alice")));
        assertTrue(Files.exists(host.server.getWorldPath(LevelResource.ROOT).resolve("data/spixyadmin_owner.dat")));
        assertTrue(ClientAdminData.isOp);
        host.run("quit Alice");
    }

    @Test
    void aPlayerOrAShortUuidChangesNoOwner() throws Exception {
        host.run("join Olga op");
        UUID olga = host.player("Olga").getUUID();
        host.run("cmd Olga spixyadmin owner " + olga);
        // For a player the owner subcommand does not exist, so the dispatcher's own error comes
        // back.
        assertTrue(last("Olga").startsWith("Unknown or incomplete command"));
        assertFalse(OwnerAccess.owns(host.server, olga));
        host.run("cmd console spixyadmin owner 0-0-0-0-1");
        assertFalse(OwnerAccess.owns(host.server, new UUID(0, 1)));
        assertFalse(OwnerAccess.isOwner(host.player("Olga")));
        host.run("quit Olga");
    }
}

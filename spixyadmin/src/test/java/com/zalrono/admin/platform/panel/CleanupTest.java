/*
 * Tests the cleanup service, which removes dropped items and hostile mobs on an automatic interval
 * or on request through C2SServerAction packets sent as the panel does. Items come from players
 * who die holding stacks, using hold and then a lethal hurt. Results are read from overworld
 * entities, chat lines, client notifications and CleanupService's running flag and status. The
 * AfterEach hook discards any item entity left over, so each test starts with none.
 */
package com.zalrono.admin.platform.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.core.cleanup.CleanupPolicy;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SServerAction;
import com.zalrono.admin.platform.net.packet.S2CNotifications;
import com.zalrono.admin.platform.store.AdminStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CleanupTest extends HostTestBase {

    @AfterEach
    void noItemsLeft() {
        // Without this, drops from one test would be counted in the next test's drops() results.
        host.server.runAndWait(() -> drops().forEach(Entity::discard));
    }

    @Test
    void theAutomaticCleanupWarnsThenClearsOldItemsOnItsInterval() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Alice op");
        host.run("join Bob");
        host.run("cmd console spixyadmin owner " + host.player("Alice").getUUID());
        // Bob dies holding 3 dirt, which leaves one item entity.
        host.run("hold Bob minecraft:dirt 3");
        host.run("hurt Bob 100");
        // The tick counts below show an interval of 1 means 1200 ticks. The warning comes 600
        // ticks (30 s at 20 ticks per second) before the sweep, and the message carries 30.
        autoClean("every", 1);
        autoClean("on", 1);

        host.run("tick 590");
        // After 590 ticks no warning has arrived yet.
        assertEquals(List.of(), host.player("Bob").connection.received());
        host.run("tick 20");
        assertEquals(List.of(tr("spixyadmin.msg.clean_soon", 30)), host.player("Bob").connection.received());
        host.run("tick 580");
        // Ten ticks before the sweep the drop is still there.
        assertEquals(1, drops().size());
        host.run("tick 20");
        // received keeps earlier lines, so both messages are listed: 1 item and 0 mobs cleared.
        assertEquals(List.of(tr("spixyadmin.msg.clean_soon", 30), tr("spixyadmin.msg.cleaned", 1, 0)),
                host.player("Bob").connection.received());
        assertEquals(List.of(), drops());
        S2CNotifications.Note note = ClientAdminData.notes.get(0);
        // The note carries the two counts as strings.
        assertEquals(List.of("autoclean", "1", "0"), List.of(note.type(), note.a(), note.b()));

        // Automatic cleanup is switched off again so later tick counts do not trigger sweeps.
        autoClean("on", 0);
        host.run("close");
        host.run("quit Bob");
        host.run("quit Alice");
    }

    @Test
    void onlyOldPlainItemsGoUnlessProUsesTheStoredPolicy() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Cara op");
        host.run("hold Cara minecraft:dirt 2");
        host.run("hurt Cara 100");
        host.run("hold Cara minecraft:diamond_sword");
        host.run("hurt Cara 100");
        ItemStack named = new ItemStack(Items.DIAMOND, 1);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Lucky"));
        host.server.runAndWait(() -> host.player("Cara").setItemInHand(InteractionHand.MAIN_HAND, named));
        host.run("hurt Cara 100");
        // Dirt, the diamond sword and the named diamond are aged 1200 ticks, while the bread
        // dropped after this stays fresh.
        host.run("tick 1200");
        host.run("hold Cara minecraft:bread");
        host.run("hurt Cara 100");
        host.server.runAndWait(() -> AdminStore.get(host.server).setCleanupPolicy(new CleanupPolicy(2, 0, false)));

        // Without pro the stored policy is not used: only the old dirt goes (1 item). The sword,
        // the named diamond and the fresh bread stay.
        clearItems();
        assertEquals(Set.of(Items.DIAMOND_SWORD, Items.DIAMOND, Items.BREAD),
                drops().stream().map(d -> d.getItem().getItem()).collect(Collectors.toSet()));
        assertEquals(tr("spixyadmin.msg.cleaned", 1, 0), last("Cara"));

        // With pro the stored policy applies and the three remaining drops go, giving a count of
        // 3.
        AdminServerState.setPro(true);
        clearItems();
        assertEquals(List.of(), drops());
        assertEquals(tr("spixyadmin.msg.cleaned", 3, 0), last("Cara"));
        // The default policy is stored again so later tests do not inherit this one.
        host.server.runAndWait(() -> AdminStore.get(host.server).setCleanupPolicy(CleanupPolicy.DEFAULT));
        host.run("close");
        host.run("quit Cara");
    }

    @Test
    void aSweepSkipsEntriesThatLeaveTheIndexWhileItRuns() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Dora op");
        ServerLevel level = host.server.overworld();
        host.server.runAndWait(() -> {
            // Puts 300 dirt entities at one spot.
            for (int i = 0; i < 300; i++) level.addFreshEntity(new ItemEntity(level, 0, 64, 0, new ItemStack(Items.DIRT)));
        });
        // They are aged 1200 ticks, which the other tests show is old enough to be swept.
        host.run("tick 1200");
        Net.toServer(new C2SServerAction(C2SServerAction.Op.CLEAR_ITEMS, "", 0));
        host.settle();
        host.run("tick 1");
        // After one tick the sweep is still running, so it works in slices over several ticks.
        assertTrue(CleanupService.running());
        List<ItemEntity> left = drops();
        assertTrue(left.size() > 100, "first slice took " + (300 - left.size()));
        List<ItemEntity> gone = new ArrayList<>();
        // Every second remaining drop is discarded while the sweep runs. For example, with 150
        // left, 75 go, so checked is 300 - 75 + 1 = 226 and the cleaned count is 225.
        for (int i = 0; i < left.size(); i += 2) gone.add(left.get(i));
        host.server.runAndWait(() -> gone.forEach(Entity::discard));

        host.run("tick 20");
        assertFalse(CleanupService.running());
        assertEquals(List.of(), drops());
        // Dora herself is the one other entry in the index.
        assertEquals(300 - gone.size() + 1, CleanupService.status().checked());
        assertEquals(tr("spixyadmin.msg.cleaned", 300 - gone.size(), 0), last("Dora"));
        host.run("close");
        host.run("quit Dora");
    }

    @Test
    void clearingMobsTakesMonstersButKeepsVillagers() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Edda op");
        Entity zombie = mob("minecraft:zombie");
        Entity villager = mob("minecraft:villager");
        Net.toServer(new C2SServerAction(C2SServerAction.Op.CLEAR_MOBS, "", 0));
        host.settle();
        host.run("tick 5");
        // The zombie goes and the villager stays, so the message counts 0 items and 1 mob.
        assertTrue(zombie.isRemoved());
        assertFalse(villager.isRemoved());
        assertEquals(tr("spixyadmin.msg.cleaned", 0, 1), last("Edda"));
        host.run("quit Edda");
    }

    /** A mob the host spawns near the spawn point. */
    private static Entity mob(String type) throws Exception {
        // The host's spawn reply has the entity id after its first three characters; that id is
        // looked up in the overworld.
        return host.server.overworld().getEntity(Integer.parseInt(host.run("spawn " + type + " 3 64 3").substring(3)));
    }

    /** Sends what the panel's automatic-cleanup toggles and steppers send. */
    private static void autoClean(String field, long value) {
        Net.toServer(new C2SServerAction(C2SServerAction.Op.AUTOCLEAN, field, value));
        host.settle();
    }

    /** Sends what the panel's "clear dropped items" sends once confirmed, and lets the sweep finish. */
    private static void clearItems() throws Exception {
        Net.toServer(new C2SServerAction(C2SServerAction.Op.CLEAR_ITEMS, "", 0));
        host.settle();
        // Five ticks are enough for a sweep of these few drops to finish.
        host.run("tick 5");
    }

    /** The item entities in the overworld. */
    private static List<ItemEntity> drops() {
        List<ItemEntity> out = new ArrayList<>();
        for (Entity e : host.server.overworld().getAllEntities()) {
            // Removed entities are left out, so discarded ones are not counted.
            if (e instanceof ItemEntity item && !item.isRemoved()) out.add(item);
        }
        return out;
    }
}

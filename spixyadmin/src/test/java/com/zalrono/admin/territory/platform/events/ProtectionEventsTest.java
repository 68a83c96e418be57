/*
 * Checks that the "Home" claim, owned by Alice and spanning x and z 1 to 6 at every height, blocks
 * strangers while the owner and members may act. The tests move players with text commands on the
 * host and also post NeoForge events straight to the bus, then read back the cancellation or
 * result fields. Every test shares the one static region and the three joined players. After each
 * test, reset() clears the region's members and bans and moves everyone to 0 0 0, just outside the
 * claim.
 */
package com.zalrono.admin.territory.platform.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.territory.core.config.ClaimConfig;
import com.zalrono.admin.territory.core.permission.FlagKey;
import com.zalrono.admin.territory.core.permission.FlagState;
import com.zalrono.admin.territory.core.region.Cuboid;
import com.zalrono.admin.territory.core.region.Region;
import com.zalrono.admin.territory.core.region.Role;
import com.zalrono.admin.territory.platform.store.ClaimStore;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Claims are enforced without the licence: these tests leave it off. */
class ProtectionEventsTest extends HostTestBase {
    /**
     * Shared by every test; its member and ban sets are changed in place and emptied again by
     * reset().
     */
    private static Region home;

    @BeforeAll
    static void claim() throws Exception {
        // Players join once for the whole class, so later tests reuse the same players and
        // inventories.
        host.run("join Alice");
        host.run("join Bob");
        host.run("join Carol");
        // The cuboid runs from 1 to 6 on x and z, so points such as 3.5 or 5 lie inside it and 0,
        // 7, 8 or 9.5 lie outside.
        home = Region.player(UUID.randomUUID(), "Home", "minecraft:overworld", new Cuboid(1, -64, 1, 6, 319, 6),
                host.player("Alice").getUUID());
        // The store is changed on the server thread, and runAndWait returns only once that task is
        // done.
        host.server.runAndWait(() -> ClaimStore.get(host.server).add(home));
    }

    @AfterEach
    void reset() {
        host.server.runAndWait(() -> {
            home.members().clear();
            home.banned().clear();
            // Origin 0 0 0 is outside the claim, so each test starts with nobody inside it.
            for (String name : List.of("Alice", "Bob", "Carol")) host.player(name).teleportTo(0, 0, 0);
        });
    }

    private static Block block(int x, int y, int z) {
        return host.server.overworld().getBlockState(new BlockPos(x, y, z)).getBlock();
    }

    /**
     * Posts the event on the server thread and reads its flag only after runAndWait returns, so
     * the result reflects what the handlers decided.
     */
    private static <E extends Event & ICancellableEvent> boolean canceled(E event) {
        host.server.runAndWait(() -> NeoForge.EVENT_BUS.post(event));
        return event.isCanceled();
    }

    /**
     * Sets the position and adds the entity to the overworld in one server task; y is always 0.
     */
    private static <T extends Entity> T spawn(T entity, double x, double z) {
        host.server.runAndWait(() -> {
            entity.setPos(x, 0, z);
            host.server.overworld().addFreshEntity(entity);
        });
        return entity;
    }

    /** A mob of the type spawned by the host at x 0 z. */
    private static LivingEntity spawn(String type, double x, double z) throws Exception {
        // Drops the first three characters of the host's reply and parses the rest as the entity
        // id.
        String id = host.run("spawn " + type + " " + x + " 0 " + z).substring(3);
        return (LivingEntity) host.server.overworld().getEntity(Integer.parseInt(id));
    }

    @Test
    void strangerIsRefusedWhileOwnerAndMemberMayBuildAndUse() throws Exception {
        ServerLevel level = host.server.overworld();
        ServerPlayer bob = host.player("Bob");
        host.server.runAndWait(() -> level.setBlockAndUpdate(new BlockPos(4, 0, 4), Blocks.OAK_DOOR.defaultBlockState()));
        LivingEntity cow = spawn("minecraft:cow", 3.5, 3.5);
        host.run("hold Alice minecraft:stone 4");
        // Alice, the owner, clicks the top of the block below 2 0 2, so the stone lands at 2 0 2.
        host.run("right Alice 2 -1 2");
        assertEquals(Blocks.STONE, block(2, 0, 2));

        host.run("hold Bob minecraft:stone 4");
        // Bob is a stranger, so breaking that stone and placing on it both fail: stone stays at y
        // 0, y 1 stays air, and he gets the protection message.
        host.run("left Bob 2 0 2");
        host.run("right Bob 2 0 2");
        assertEquals(Blocks.STONE, block(2, 0, 2));
        assertEquals(Blocks.AIR, block(2, 1, 2));
        assertTrue(bob.connection.received().contains("actionbar: This area is protected."));
        ItemStack stick = new ItemStack(Items.STICK);
        // Opening the door at 4 0 4 with a stick in hand is canceled for a stranger.
        assertTrue(canceled(new PlayerInteractEvent.RightClickBlock(bob, InteractionHand.MAIN_HAND, stick, new BlockPos(4, 0, 4), Direction.UP)));
        host.run("left Bob " + cow.getId());
        // The cow inside keeps its full 20 health after Bob's hit, and so does Carol once she is
        // moved inside.
        assertEquals(20f, cow.getHealth());
        host.server.runAndWait(() -> host.player("Carol").teleportTo(3.5, 0, 3.5));
        host.run("left Bob Carol");
        assertEquals(20f, host.player("Carol").getHealth());

        // Once Bob is a member he may break and place, his door click is no longer canceled, and
        // his hit takes the cow from 20 to 19.
        home.members().put(bob.getUUID(), Role.MEMBER);
        host.run("left Bob 2 0 2");
        assertEquals(Blocks.AIR, block(2, 0, 2));
        host.run("right Bob 2 -1 2");
        assertEquals(Blocks.STONE, block(2, 0, 2));
        assertFalse(canceled(new PlayerInteractEvent.RightClickBlock(bob, InteractionHand.MAIN_HAND, stick, new BlockPos(4, 0, 4), Direction.UP)));
        host.run("left Bob " + cow.getId());
        assertEquals(19f, cow.getHealth());
    }

    @Test
    void strangerInsideMayNotDropPickUpOrHarmAnimalsAndPearlsFollowTheFlag() throws Exception {
        ServerLevel level = host.server.overworld();
        ServerPlayer bob = host.player("Bob");
        host.server.runAndWait(() -> bob.teleportTo(3.5, 0, 3.5));
        ItemEntity tossed = new ItemEntity(level, 3.5, 0, 3.5, new ItemStack(Items.DIAMOND));
        // Bob stands inside and may not toss the diamond, which stays in his inventory.
        assertTrue(canceled(new ItemTossEvent(tossed, bob)));
        assertTrue(bob.getInventory().items.stream().anyMatch(stack -> stack.is(Items.DIAMOND)));
        // The apple entity is spawned inside the claim before the pickup event is built, and the
        // event's answer comes back FALSE.
        ItemEntityPickupEvent.Pre pickup = new ItemEntityPickupEvent.Pre(bob, spawn(new ItemEntity(level, 2.5, 0, 2.5, new ItemStack(Items.APPLE)), 2.5, 2.5));
        host.server.runAndWait(() -> NeoForge.EVENT_BUS.post(pickup));
        assertEquals(TriState.FALSE, pickup.canPickup());

        LivingEntity cow = spawn("minecraft:cow", 4.5, 4.5);
        // Bob's interaction with the cow is canceled when he holds a stick but passes when he
        // holds wheat.
        assertTrue(canceled(new PlayerInteractEvent.EntityInteract(bob, InteractionHand.MAIN_HAND, new ItemStack(Items.STICK), cow)));
        assertFalse(canceled(new PlayerInteractEvent.EntityInteract(bob, InteractionHand.MAIN_HAND, new ItemStack(Items.WHEAT), cow)));
        // Pearls are allowed by default; once the flag is denied for the PUBLIC role, a landing at
        // 2.5 inside is canceled and a landing at 9.5 outside is not.
        assertFalse(canceled(new EntityTeleportEvent.EnderPearl(bob, 2.5, 0, 2.5)));
        home.roleFlags().get(Role.PUBLIC).put(FlagKey.USE_ENDER_PEARL, FlagState.DENY);
        assertTrue(canceled(new EntityTeleportEvent.EnderPearl(bob, 2.5, 0, 2.5)));
        assertFalse(canceled(new EntityTeleportEvent.EnderPearl(bob, 9.5, 0, 9.5)));
        // The flag is put back here, since reset() does not touch role flags.
        home.roleFlags().get(Role.PUBLIC).put(FlagKey.USE_ENDER_PEARL, FlagState.INHERIT);
    }

    @Test
    void explosionsAndMobsSpareTheClaim() throws Exception {
        host.run("hold Alice minecraft:stone 2");
        // One stone goes inside the claim at 5 0 5 and one outside at 8 0 8.
        host.run("right Alice 5 -1 5");
        host.run("right Alice 8 -1 8");
        // The blast at 7 0 7 is just outside the claim: the stone inside survives and the stone
        // outside is destroyed.
        host.run("explode 7 0 7");
        assertEquals(Blocks.STONE, block(5, 0, 5));
        assertEquals(Blocks.AIR, block(8, 0, 8));

        LivingEntity inside = spawn("minecraft:zombie", 2.5, 2.5);
        LivingEntity outside = spawn("minecraft:zombie", 9.5, 9.5);
        // Both events start out allowing griefing, and only the zombie inside the claim has it
        // turned off.
        EntityMobGriefingEvent in = new EntityMobGriefingEvent(inside, true);
        EntityMobGriefingEvent out = new EntityMobGriefingEvent(outside, true);
        host.server.runAndWait(() -> {
            NeoForge.EVENT_BUS.post(in);
            NeoForge.EVENT_BUS.post(out);
        });
        assertFalse(in.canGrief());
        assertTrue(out.canGrief());
    }

    @Test
    void enteringGreetsAVisitorAndBouncesABannedPlayer() throws Exception {
        ServerPlayer bob = host.player("Bob");
        ServerPlayer carol = host.player("Carol");
        home.banned().add(carol.getUUID());
        // One tick runs with both players outside and one after the teleport, so both are seen
        // entering.
        host.run("tick 1");
        host.server.runAndWait(() -> {
            bob.teleportTo(3.5, 0, 3.5);
            carol.teleportTo(3.5, 0, 3.5);
        });
        host.run("tick 1");
        // The greeting is the default config's welcome message, then " · ", then the region name.
        assertTrue(bob.connection.received().contains("actionbar: " + ClaimConfig.DEFAULT.welcomeMessage() + " · Home"));
        assertTrue(carol.connection.received().contains("actionbar: You cannot enter this region."));
        // Carol is sent back to block x 0, outside the claim.
        assertEquals(0, carol.getBlockX());
    }
}

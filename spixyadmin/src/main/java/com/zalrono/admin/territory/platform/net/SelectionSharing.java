/*
 * Keeps each licensed player's current wand selection on the server and pushes to every online
 * player the selections of nearby mutual friends. Selection updates, a server tick timer and
 * logouts all feed into one refresh pass, which works out each viewer's visible list and sends it
 * only when it has changed. The static maps are shared by all calls and rely on the server thread,
 * since each call path is either an event handler or runs from one.
 */
package com.zalrono.admin.territory.platform.net;

import com.zalrono.admin.platform.store.PlayerStore;
import com.zalrono.admin.territory.platform.net.packet.S2CSelectionUpdate;
import com.zalrono.admin.territory.platform.net.packet.S2CSharedSelections;
import com.zalrono.admin.territory.platform.zalrono.ZalronoLicense;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Server-verified selection sharing for mutually trusted friends. */
@EventBusSubscriber(modid = "spixyadmin")
public final class SelectionSharing {
    /**
     * Squared distance compared against distanceToSqr, so sharing reaches 64 blocks without taking
     * a square root.
     */
    public static final double RANGE_SQUARED = 64D * 64D;
    /**
     * Latest shared selection per sharer UUID; an entry stays here only while the sharer is online
     * and Selection.active reports them active.
     */
    private static final Map<UUID, S2CSharedSelections.Entry> active = new HashMap<>();
    /**
     * Last list sent to each viewer, used to skip sends when nothing changed; viewers whose last
     * list was empty have no key.
     */
    private static final Map<UUID, List<S2CSharedSelections.Entry>> delivered = new HashMap<>();
    /**
     * Counts server ticks; drives the 20-tick refresh and the 100-tick forced resend.
     */
    private static int ticks;

    private SelectionSharing() {}

    /**
     * Drops all shared and delivered state and restarts the tick counter.
     */
    public static void reset() {
        active.clear();
        delivered.clear();
        ticks = 0;
    }

    public static void update(ServerPlayer player, S2CSelectionUpdate packet) {
        // Sharing needs licensing enforced, the wand flag set and point A present; otherwise any
        // earlier entry for this player is withdrawn.
        if (!ZalronoLicense.enforcing() || !packet.wand || !packet.hasA) {
            active.remove(player.getUUID());
        } else {
            // Stores a freshly built packet rather than the incoming object, with wand forced to
            // true.
            S2CSelectionUpdate copy = new S2CSelectionUpdate();
            copy.wand = true;
            copy.dimension = packet.dimension;
            copy.hasA = packet.hasA;
            copy.hasB = packet.hasB;
            copy.hasBox = packet.hasBox;
            copy.ax = packet.ax; copy.ay = packet.ay; copy.az = packet.az;
            copy.bx = packet.bx; copy.by = packet.by; copy.bz = packet.bz;
            copy.minX = packet.minX; copy.minY = packet.minY; copy.minZ = packet.minZ;
            copy.maxX = packet.maxX; copy.maxY = packet.maxY; copy.maxZ = packet.maxZ;
            copy.valid = packet.valid;
            active.put(player.getUUID(), new S2CSharedSelections.Entry(player.getUUID(),
                    player.getGameProfile().getName(), copy));
        }
        // Refreshes at once so nearby friends see the change without waiting for the next timed
        // pass.
        refresh(player.getServer(), false);
    }

    /**
     * Builds the selections this viewer may see, nearest first, capped at
     * S2CSharedSelections.LIMIT.
     */
    public static List<S2CSharedSelections.Entry> visibleTo(ServerPlayer viewer) {
        if (!ZalronoLicense.enforcing()) return List.of();
        MinecraftServer server = viewer.getServer();
        PlayerStore store = PlayerStore.get(server);
        PlayerStore.PlayerEntry viewerEntry = store.peek(viewer.getUUID());
        // A viewer with no stored entry has no friends list, so nothing is visible.
        if (viewerEntry == null) return List.of();

        List<ServerPlayer> peers = new ArrayList<>();
        for (UUID other : viewerEntry.friends) {
            S2CSharedSelections.Entry sharedEntry = active.get(other);
            ServerPlayer sharer = server.getPlayerList().getPlayer(other);
            PlayerStore.PlayerEntry sharerEntry = store.peek(other);
            // Friendship must be mutual: the viewer lists the sharer and the sharer lists the
            // viewer. The sharer must also be online, not the viewer, alive, not a spectator,
            // still active in Selection, holding a wooden axe in the main hand, in the same level,
            // within range, and the stored dimension string must equal the viewer's dimension id.
            if (sharedEntry == null || sharer == null || sharerEntry == null
                    || !sharerEntry.friends.contains(viewer.getUUID())
                    || sharer == viewer || !sharer.isAlive() || sharer.isSpectator()
                    || !Selection.active(other)
                    || !sharer.getMainHandItem().is(Items.WOODEN_AXE)
                    || sharer.level() != viewer.level()
                    || !sharedEntry.selection().dimension.equals(
                            viewer.level().dimension().location().toString())
                    || sharer.distanceToSqr(viewer) > RANGE_SQUARED) continue;
            peers.add(sharer);
        }
        // The UUID-string tie-break makes the order stable for equal distances, so equals() in
        // refresh does not see a change caused only by reordering.
        peers.sort(Comparator.<ServerPlayer>comparingDouble(viewer::distanceToSqr)
                .thenComparing(peer -> peer.getUUID().toString()));
        return peers.stream().limit(S2CSharedSelections.LIMIT).map(peer -> active.get(peer.getUUID())).toList();
    }

    /**
     * force resends unchanged non-empty lists; update and logout pass false, and the tick passes
     * true every 100 ticks.
     */
    private static void refresh(MinecraftServer server, boolean force) {
        if (server == null) return;
        // When licensing is no longer enforced, every shared selection is withdrawn and viewers
        // receive empty lists below.
        if (!ZalronoLicense.enforcing()) active.clear();
        active.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null
                || !Selection.active(id));
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            List<S2CSharedSelections.Entry> current = visibleTo(viewer);
            List<S2CSharedSelections.Entry> previous = delivered.get(viewer.getUUID());
            // Skips the send when the list is unchanged, or when the viewer has never been sent
            // anything and still has nothing to see.
            if (current.equals(previous) || previous == null && current.isEmpty()) {
                if (force && !current.isEmpty()) Net.send(viewer, new S2CSharedSelections(current));
                continue;
            }
            Net.send(viewer, new S2CSharedSelections(current));
            // An empty list is still sent once so the client clears its view, then the key is
            // dropped so later empty results are not resent.
            if (current.isEmpty()) delivered.remove(viewer.getUUID());
            else delivered.put(viewer.getUUID(), current);
        }
        // Forgets delivery state for players who are no longer online.
        delivered.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Runs every 20 ticks, and not at all while both maps are empty. Example: tick 40
        // refreshes unforced; tick 100 refreshes with force.
        if (++ticks % 20 != 0 || active.isEmpty() && delivered.isEmpty()) return;
        refresh(ServerLifecycleHooks.getCurrentServer(), ticks % 100 == 0);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Withdraws the player's own selection and delivery state, clears their Selection, then
        // refreshes so friends who saw them receive updated lists.
        if (event.getEntity() instanceof ServerPlayer player) {
            active.remove(player.getUUID());
            delivered.remove(player.getUUID());
            Selection.clear(player.getUUID());
            refresh(player.getServer(), false);
        }
    }
}

/*
 * Static entry points that decide whether a server player may perform a flag-guarded action at a
 * block position. Each check builds a fresh RuleResolver over the server's ClaimStore and passes
 * it a PlayerRef, the dimension id and the coordinates. allows and allowsOrNotify reduce the
 * Decision to a boolean, the latter also messaging the player on denial. Denial messages go
 * through one shared per-player timestamp map that limits them to one per 1.5 s, and forget
 * removes a player's entry. regionAt picks a single winning region from those covering a position.
 */
package com.zalrono.admin.territory.platform;

import com.zalrono.admin.territory.core.permission.FlagKey;
import com.zalrono.admin.territory.core.region.Region;
import com.zalrono.admin.territory.core.rules.Decision;
import com.zalrono.admin.territory.core.rules.PlayerRef;
import com.zalrono.admin.territory.core.rules.RuleResolver;
import com.zalrono.admin.territory.platform.store.ClaimStore;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Wspolny punkt sprawdzania ochrony terenu: decyzje liczy {@link RuleResolver}
 * na danych z {@link ClaimStore}.
 */
public final class Protection {
    private Protection() {
    }

    private static final long FEEDBACK_COOLDOWN_MS = 1500L;
    /**
     * Shared by both message kinds, so a no-entry message also suppresses a protection message
     * within the cooldown. Concurrent map allows access from several threads.
     */
    private static final Map<UUID, Long> lastFeedback = new ConcurrentHashMap<>();

    public static PlayerRef ref(ServerPlayer player) {
        // UUID and name are copied into locals, so the returned PlayerRef answers from these
        // captured values instead of reading the player again.
        UUID id = player.getUUID();
        String name = player.getGameProfile().getName();
        return new PlayerRef() {
            @Override
            public UUID uuid() {
                return id;
            }

            @Override
            public String name() {
                return name;
            }
        };
    }

    public static String dimId(Level level) {
        // ResourceLocation text in namespace:path form, for example minecraft:overworld.
        return level.dimension().location().toString();
    }

    /** Sprawdzenie flagi dla gracza na pozycji w jego biezacym swiecie. */
    public static Decision check(ServerPlayer player, FlagKey flag, BlockPos pos) {
        // Uses the player's current level; checkAt takes the level explicitly when the position
        // may be in another one.
        ServerLevel level = (ServerLevel) player.level();
        ClaimStore store = ClaimStore.get(level.getServer());
        // The config is passed as a method reference, so the resolver reads it through
        // store::config when it needs it.
        RuleResolver resolver = new RuleResolver(store, store::config);
        return resolver.resolve(ref(player), flag, dimId(level),
                pos.getX(), pos.getY(), pos.getZ());
    }

    public static boolean allows(ServerPlayer player, FlagKey flag, BlockPos pos) {
        return check(player, flag, pos).allowed();
    }

    /** Jak {@link #allows}, ale przy odmowie dyskretnie informuje gracza (anti-spam 1.5 s). */
    public static boolean allowsOrNotify(ServerPlayer player, FlagKey flag, BlockPos pos) {
        if (allows(player, flag, pos)) {
            return true;
        }
        notifyDenied(player);
        return false;
    }

    /** Sprawdzenie flagi dla gracza na pozycji w podanym swiecie. */
    public static Decision checkAt(ServerLevel level, ServerPlayer player, FlagKey flag, BlockPos pos) {
        ClaimStore store = ClaimStore.get(level.getServer());
        RuleResolver resolver = new RuleResolver(store, store::config);
        return resolver.resolve(ref(player), flag, dimId(level),
                pos.getX(), pos.getY(), pos.getZ());
    }

    /** Najwyzszy priorytet decyduje, przy remisie wygrywa region o mniejszej objetosci. */
    public static Region regionAt(ServerLevel level, BlockPos pos) {
        List<Region> regions = ClaimStore.get(level.getServer()).regionsAt(dimId(level), pos.getX(), pos.getY(), pos.getZ());
        Region best = null;
        // Higher priority wins; on equal priority the smaller volume wins. Example: priority 5
        // with volume 1000 and priority 5 with volume 200 gives the 200 one, but priority 6 beats
        // both regardless of size. Full ties keep the earlier list entry; an empty list returns
        // null.
        for (Region candidate : regions) {
            if (best == null || candidate.priority() > best.priority()
                    || (candidate.priority() == best.priority()
                        && candidate.bounds().volume() < best.bounds().volume())) {
                best = candidate;
            }
        }
        return best;
    }

    public static void notifyDenied(ServerPlayer player) {
        notify(player, "spixyadmin.territory.msg.protected");
    }

    /** Usuwa cooldown komunikatow gracza, zeby mapa nie puchla. */
    public static void forget(UUID uuid) {
        lastFeedback.remove(uuid);
    }

    public static void notifyDeniedEntry(ServerPlayer player) {
        notify(player, "spixyadmin.territory.msg.no_enter");
    }

    private static void notify(ServerPlayer player, String key) {
        long now = System.currentTimeMillis();
        Long last = lastFeedback.get(player.getUUID());
        // Example: last shown at 10000 ms, a denial at 11200 is suppressed (1200 < 1500), one at
        // 11500 is shown. The timestamp is updated only when a message is shown, so suppressed
        // denials do not extend the window.
        if (last != null && now - last < FEEDBACK_COOLDOWN_MS) {
            return;
        }
        lastFeedback.put(player.getUUID(), now);
        // The true argument shows the message on the action bar instead of chat.
        player.displayClientMessage(Component.translatable(key), true);
    }
}

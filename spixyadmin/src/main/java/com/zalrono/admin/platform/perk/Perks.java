package com.zalrono.admin.platform.perk;

import com.zalrono.admin.platform.bridge.ClaimsBridge;
import com.zalrono.admin.platform.rank.RankService;

/**
 * Flagi perków oraz obsługa latania przyznawanego przez platformę.
 */
public final class Perks {
    /**
     * Bit flags, combinable with OR; FLY is 64.
     */
    public static final int HEAL   = 1 << 0;
    public static final int FEED   = 1 << 1;
    public static final int HAT    = 1 << 2;
    public static final int EC     = 1 << 3;
    public static final int CRAFT  = 1 << 4;
    public static final int BACK   = 1 << 5;
    public static final int FLY    = 1 << 6;

    private Perks() {}

    /** Players who were granted flight through grantFly. */
    private static final java.util.Set<java.util.UUID> FLYING =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static boolean isFlying(java.util.UUID id) {
        return FLYING.contains(id);
    }

    public static void grantFly(net.minecraft.server.level.ServerPlayer p) {
        p.getAbilities().mayfly = true;
        p.onUpdateAbilities();
        FLYING.add(p.getUUID());
    }

    /** Removes the player from the set; abilities of creative /
     *  spectator players are left untouched. */
    public static void revokeFly(net.minecraft.server.level.ServerPlayer p) {
        FLYING.remove(p.getUUID());
        // Creative and spectator flight belongs to the game mode, so those abilities are not
        // cleared.
        if (p.isCreative() || p.isSpectator()) return;
        var ab = p.getAbilities();
        // Only sends an abilities update when something actually changes.
        if (ab.mayfly || ab.flying) {
            ab.mayfly = false;
            ab.flying = false;
            p.onUpdateAbilities();
        }
    }

    /** Valid license + perks module enabled, player not creative /
     *  spectator, then op-level (≥ minOpLevel) OR rank fly inside
     *  the player's own claim. */
    public static boolean flyEligible(net.minecraft.server.level.ServerPlayer p) {
        if (!com.zalrono.admin.LicenseGate.isValid()) return false;
        if (!com.zalrono.admin.platform.AdminServerState
                .config().modulePerks()) return false;
        if (p.isCreative() || p.isSpectator()) return false;
        // Operators at the configured level may fly anywhere; others need rank fly and must stand
        // inside their own claim.
        if (p.hasPermissions(com.zalrono.admin.platform.AdminServerState
                .config().minOpLevel())) return true;
        return RankService.flyInClaim(p.server, p.getUUID())
                && ClaimsBridge.inOwnClaim(p);
    }

    /** Every 20th player tick: revokes flight once no longer eligible,
     *  otherwise re-applies mayfly. */
    public static void flyTick(net.minecraft.server.level.ServerPlayer p) {
        // Players never given flight through grantFly are skipped, so other flight sources are
        // left alone.
        if (!FLYING.contains(p.getUUID())) return;
        if ((p.tickCount % 20) != 0) return;
        if (!flyEligible(p)) {
            revokeFly(p);
            p.sendSystemMessage(net.minecraft.network.chat
                    .Component.translatable("spixyadmin.perk.fly_revoked"));
            return;
        }
        var ab = p.getAbilities();
        // Re-applies mayfly if something else cleared it while the player is still eligible.
        if (!ab.mayfly) { ab.mayfly = true; p.onUpdateAbilities(); }
    }

    /**
     * Drops tracking without touching abilities, for players whose entity is gone.
     */
    public static void forget(java.util.UUID id) {
        FLYING.remove(id);
    }
}

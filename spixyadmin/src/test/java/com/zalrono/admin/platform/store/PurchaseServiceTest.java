/*
 * Checks PurchaseService.apply and the console grant and revoke calls of RankService and
 * KitService against a hosted server and client. Each test first calls catalogue, which creates
 * the ranks VIP and Gold and the kit Starter through client packets. It then runs purchase events
 * on the server thread through apply or on, and reads the results back from the stored PlayerEntry
 * via entry and from the client via ClientRankData, kits and last. Each event carries an event id,
 * an order id, an expiry and a creation time. The assertions pin down how grants of one rank
 * stack, how a revoke undoes one order, and when an event is rejected or yields null.
 */
package com.zalrono.admin.platform.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.ClientKitData;
import com.zalrono.admin.client.ClientRankData;
import com.zalrono.admin.platform.kit.KitService;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SKitAction;
import com.zalrono.admin.platform.net.packet.C2SRankAction;
import com.zalrono.admin.platform.net.packet.S2CKitsAvail;
import com.zalrono.admin.platform.rank.RankService;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class PurchaseServiceTest extends HostTestBase {
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000 = 86,400,000), used to build expiry times
     * relative to now.
     */
    private static final long DAY = 86_400_000L;

    @Test
    void aPurchaseGrantsARankAndAKitAnotherStacksAndARefundTakesItBack() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Alice op");
        catalogue();
        UUID alice = host.player("Alice").getUUID();
        // now is read once so that expiries can be compared exactly; for example, a 30-day grant
        // ends at now + 2,592,000,000.
        long now = System.currentTimeMillis();
        assertEquals("applied", apply("a1", alice, "vip", "grant", "rank", now + 30 * DAY, "oa1", now).status());
        assertEquals("applied", apply("a2", alice, "starter", "grant", "kit", 0, "oa2", now).status());
        assertEquals(tr("spixyadmin.msg.rank_granted", "VIP"), last("Alice"));
        assertEquals("vip", ClientRankData.myRank().id());
        assertEquals(List.of("starter"), kits());

        // A second 30-day VIP grant adds to the time still left, so the expiry moves from now + 30
        // DAY to now + 60 DAY rather than restarting.
        apply("a3", alice, "vip", "grant", "rank", now + 30 * DAY, "oa3", now);
        assertEquals(now + 60 * DAY, entry(alice).rankExpiresAt);
        // The revoke names order oa3, so only the 30 days that order added are taken off, leaving
        // now + 30 DAY.
        assertEquals("applied", apply("a4", alice, "vip", "revoke", "rank", 0, "oa3", 0).status());
        assertEquals(now + 30 * DAY, entry(alice).rankExpiresAt);
        // A new event id that reuses the refunded order oa3 is rejected with reason
        // order_refunded.
        PurchaseService.Result late = apply("a5", alice, "vip", "grant", "rank", now + 30 * DAY, "oa3", now);
        assertEquals(List.of("rejected", "order_refunded"), List.of(late.status(), late.reason()));
        apply("a6", alice, "starter", "revoke", "kit", 0, "oa2", 0);
        assertEquals(List.of(), kits());
        host.run("quit Alice");
    }

    @Test
    void purchasesOfOneRankStackFromWhenEachWasBoughtAndAPermanentOneOrAHeavierRankWins() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Bea op");
        host.run("join Ben");
        catalogue();
        UUID ben = host.player("Ben").getUUID();
        long now = System.currentTimeMillis();
        // This grant was created 40 days ago and ran out 10 days ago, so no rank is set and rankId
        // stays empty.
        apply("b1", ben, "vip", "grant", "rank", now - 10 * DAY, "ob1", now - 40 * DAY);
        assertEquals("", entry(ben).rankId);
        // Ben's 30-day purchase counts from its own createdAt, so the expiry is exactly now + 30
        // DAY.
        apply("b2", ben, "vip", "grant", "rank", now + 30 * DAY, "ob2", now);
        assertEquals(List.of("vip", now + 30 * DAY), List.of(entry(ben).rankId, entry(ben).rankExpiresAt));
        // expiresAt equal to createdAt gives a zero duration, which is rejected as
        // invalid_duration.
        PurchaseService.Result bad = apply("b3", ben, "vip", "grant", "rank", now, "ob3", now);
        assertEquals(List.of("rejected", "invalid_duration"), List.of(bad.status(), bad.reason()));
        // Gold's weight of 20 beats VIP's weight of 10, so a one-day Gold grant becomes the active
        // rank even though VIP lasts longer.
        apply("b4", ben, "gold", "grant", "rank", now + DAY, "ob4", now);
        assertEquals("gold", entry(ben).rankId);
        // expiresAt 0 grants VIP with no end. After Gold's order ob4 is revoked, VIP comes back
        // with rankExpiresAt 0.
        apply("b5", ben, "vip", "grant", "rank", 0, "ob5", now);
        apply("b6", ben, "gold", "revoke", "rank", 0, "ob4", 0);
        assertEquals(List.of("vip", 0L), List.of(entry(ben).rankId, entry(ben).rankExpiresAt));
        // The event id b6 was already used by the revoke, so this grant reports applied but
        // changes nothing, and VIP stays.
        PurchaseService.Result replay = apply("b6", ben, "gold", "grant", "rank", 0, "ob6", now);
        assertEquals(List.of("applied", "vip"), List.of(replay.status(), entry(ben).rankId));

        // This event's player UUID belongs to none of the joined players, and apply returns null
        // instead of a Result.
        assertNull(apply("b7", new UUID(0, 0), "vip", "grant", "rank", 0, "ob7", now));
        LicenseGate.set(false, "unlicensed");
        // With the licence gate closed, even an otherwise valid event makes apply return null.
        assertNull(apply("b8", ben, "gold", "grant", "rank", 0, "ob8", now));
        host.run("quit Ben");
        host.run("quit Bea");
    }

    @Test
    void consoleGrantsAndRevokesReachThePlayer() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Cara op");
        catalogue();
        assertTrue(on(() -> RankService.systemGrant(host.server, "Cara", "vip", "console", 0)));
        assertEquals(tr("spixyadmin.msg.rank_granted", "VIP"), last("Cara"));
        assertEquals("vip", ClientRankData.myRank().id());
        assertTrue(on(() -> RankService.systemGrant(host.server, "Cara", "gold", "console", System.currentTimeMillis() + DAY)));
        assertEquals("gold", ClientRankData.myRank().id());
        // Each call from here on returns false: VIP while Gold is active, an unknown player, an
        // unknown rank id, and the console revoke.
        assertFalse(on(() -> RankService.systemGrant(host.server, "Cara", "vip", "console", 0)));
        assertFalse(on(() -> RankService.systemGrant(host.server, "Nobody", "vip", "console", 0)));
        assertFalse(on(() -> RankService.systemGrant(host.server, "Cara", "nope", "console", 0)));
        assertFalse(on(() -> RankService.systemRevoke(host.server, "Cara", "console")));
        // None of the refused calls changed what the client shows.
        assertEquals("gold", ClientRankData.myRank().id());

        assertTrue(on(() -> KitService.systemGrantKit(host.server, "Cara", "starter")));
        assertEquals(List.of("starter"), kits());
        assertFalse(on(() -> KitService.systemGrantKit(host.server, "Cara", "nokit")));
        assertTrue(on(() -> KitService.systemRevokeKit(host.server, "Cara", "starter")));
        assertEquals(List.of(), kits());
        // Revoking a kit that Cara no longer has returns false.
        assertFalse(on(() -> KitService.systemRevokeKit(host.server, "Cara", "starter")));
        host.run("quit Cara");
    }

    /** The ranks VIP (weight 10) and Gold (20) and the kit Starter (owned access), made as the panel makes them. */
    private static void catalogue() throws Exception {
        // Every test calls catalogue, but the store keeps the ranks between tests, so the presence
        // of vip is taken to mean that the whole catalogue already exists.
        if (PlayerStore.get(host.server).rank("vip") != null) return;
        Net.toServer(new C2SRankAction(C2SRankAction.Op.CREATE, "", null, "VIP", 0xFFAA00, "VIP", 10, 0, 100));
        Net.toServer(new C2SRankAction(C2SRankAction.Op.CREATE, "", null, "Gold", 0xFFD700, "G", 20, 0, 100));
        host.settle();
        // The kit is saved from the sending player's inventory, so three bread are put into the
        // client player's hand first.
        host.run("hold " + host.client.player.getGameProfile().getName() + " minecraft:bread 3");
        Net.toServer(new C2SKitAction(C2SKitAction.Op.SAVE_FROM_INV, "", "Starter", "minecraft:bread", 0, false,
                (byte) 2, List.of(), List.of()));
        // The settle lets the server handle the save before any kit event refers to starter.
        host.settle();
    }

    private static PurchaseService.Result apply(String id, UUID player, String item, String action, String kind,
            long expiresAt, String order, long createdAt) throws Exception {
        // submit(...).get() runs PurchaseService.apply on the server thread and blocks until it
        // returns; a failure inside it surfaces as an ExecutionException. The second field of the
        // Event is passed as an empty string.
        PurchaseService.Result result = host.server.submit(() -> PurchaseService.apply(host.server,
                new PurchaseService.Event(id, "", player, item, action, kind, expiresAt, order, createdAt))).get();
        // The settle lets the packets caused by the event reach the client before the caller reads
        // ClientRankData or ClientKitData.
        host.settle();
        return result;
    }

    private static boolean on(Supplier<Boolean> call) throws Exception {
        // Same pattern as apply, for boolean calls. A null from the supplier would fail when it is
        // unboxed here.
        boolean result = host.server.submit(call).get();
        host.settle();
        return result;
    }

    private static PlayerStore.PlayerEntry entry(UUID player) {
        return PlayerStore.get(host.server).peek(player);
    }

    private static List<String> kits() {
        // Lists the kit ids in the order the client's kit-availability list holds them.
        return ClientKitData.get().stream().map(S2CKitsAvail.KitAvailDto::id).toList();
    }
}

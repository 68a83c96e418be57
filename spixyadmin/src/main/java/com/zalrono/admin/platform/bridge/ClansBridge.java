/*
 * Gives the admin module reflective access to a clans API, and touches that API only when the mod
 * loader reports the clans mod as loaded. init resolves the required clan methods and the
 * AdminClanInfo accessors into static fields. It also resolves optional detail, ledger, bank and
 * war methods, which may be absent. Public calls run init, check the matching present or can flag,
 * then invoke the method statically. Clan rows are read through cached accessors, while details,
 * ledger entries and mutation results are read by accessor name on each object's runtime class.
 * Failures map to false, an empty list, null, or a Mutation with a fixed failure code.
 */
package com.zalrono.admin.platform.bridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

/**
 * Puente de acoplamiento al módulo de Clanes. Mismo patrón reflexivo que
 * {@link ClaimsBridge}: nunca referencia al API en tiempo de compilación;
 * la presencia se comprueba en runtime vía ModList. Si el módulo falta,
 * todo devuelve false/vacío.
 */
public final class ClansBridge {
    private ClansBridge() {}

    public record ClanRow(UUID id, String name, String tag, int color, int level,
                          int members, long balance, boolean atWar) {}

    public record Details(UUID id, String name, String tag, UUID owner, long bank,
                          long revision, int members, int territories, UUID activeWarId,
                          String warState, String warOutcome, List<String> issues) {}

    public record Ledger(UUID transactionId, UUID actorId, String kind, String reason,
                         long delta, long before, long after, UUID requestId,
                         long timestamp, UUID relatedId) {}

    /**
     * Holds the outcome of a bank adjustment or a war cancellation; unavailable marks a method
     * that never resolved, distinct from the delivery_unknown code set by mutate.
     */
    public record Mutation(boolean success, String code, long revision, long balance) {
        public static Mutation unavailable() { return new Mutation(false, "unavailable", 0, 0); }
    }

    private static boolean init, present;
    private static Method mAllClans, mDisband, mStopWar, mSetLevel, mGiveMoney;
    private static Method cId, cName, cTag, cColor, cLevel, cMembers, cBalance, cAtWar;
    private static Method mDetails, mLedger, mAdjustBank, mCancelWar, mWarBelongs;

    private static synchronized void init() {
        if (init) return;
        init = true;
        try {
            // Comprobación explícita: evita cualquier acceso a la clase del módulo si
            // no está cargado.
            if (!ModList.get().isLoaded("spixyclans")) return;
            Class<?> api = Class.forName("com.zalrono.clans.api.ClansApi");
            mAllClans   = api.getMethod("allClans", MinecraftServer.class);
            mDisband    = api.getMethod("adminDisband", MinecraftServer.class, UUID.class);
            mStopWar    = api.getMethod("adminStopWar", MinecraftServer.class, UUID.class);
            mSetLevel   = api.getMethod("adminSetLevel", MinecraftServer.class, UUID.class, int.class);
            mGiveMoney  = api.getMethod("adminGiveMoney", MinecraftServer.class, UUID.class, long.class);

            Class<?> info = Class.forName("com.zalrono.clans.api.ClansApi$AdminClanInfo");
            cId = info.getMethod("id"); cName = info.getMethod("name"); cTag = info.getMethod("tag");
            cColor = info.getMethod("color"); cLevel = info.getMethod("level");
            cMembers = info.getMethod("members"); cBalance = info.getMethod("balance");
            cAtWar = info.getMethod("atWar");
            // A missing optional method becomes null through optional and does not clear present;
            // a failure in any required lookup jumps to the catch.
            mDetails = optional(api, "getClanDetails", MinecraftServer.class, UUID.class);
            mLedger = optional(api, "getClanLedger", MinecraftServer.class, UUID.class, int.class);
            mAdjustBank = optional(api, "adminAdjustClanBank", MinecraftServer.class,
                UUID.class, long.class, UUID.class, String.class, UUID.class, long.class);
            mCancelWar = optional(api, "adminCancelWar", MinecraftServer.class, UUID.class,
                UUID.class, String.class, UUID.class, long.class);
            mWarBelongs = optional(api, "warBelongsToClan", MinecraftServer.class, UUID.class, UUID.class);
            // Reached only when all five required methods and all eight AdminClanInfo accessors
            // resolved.
            present = true;
        } catch (Throwable t) {
            present = false;
        }
    }

    public static boolean available() { init(); return present; }

    public static List<ClanRow> allClans(MinecraftServer server) {
        init();
        if (!present) return List.of();
        try {
            // Clans whose accessors fail become null and are filtered out; a failed invoke or list
            // cast returns an empty list.
            return ((List<?>) mAllClans.invoke(null, server)).stream().map(ClansBridge::adapt).filter(Objects::nonNull)
                .toList();
        } catch (Throwable t) { return List.of(); }
    }

    /**
     * Both delegate to call, which applies the same init, present check and false-on-error
     * handling as the other boolean operations.
     */
    public static boolean disband(MinecraftServer server, UUID clanId) { return call(mDisband, server, clanId); }
    public static boolean stopWar(MinecraftServer server, UUID clanId) { return call(mStopWar, server, clanId); }

    public static boolean setLevel(MinecraftServer server, UUID clanId, int level) {
        init();
        if (!present) return false;
        try { return (boolean) mSetLevel.invoke(null, server, clanId, level); } catch (Throwable t) { return false; }
    }

    public static boolean giveMoney(MinecraftServer server, UUID playerId, long amount) {
        init();
        if (!present) return false;
        try { return (boolean) mGiveMoney.invoke(null, server, playerId, amount); } catch (Throwable t) { return false; }
    }

    /**
     * Details and ledger are gated together, so both methods must exist for either one to be
     * offered.
     */
    public static boolean canDetails() { init(); return present && mDetails != null && mLedger != null; }
    /**
     * Builds on canDetails, so an API that has adminAdjustClanBank but no ledger still reports
     * bank adjustment as unavailable.
     */
    public static boolean canAdjustBank() { init(); return canDetails() && mAdjustBank != null; }
    /**
     * Cancelling requires both adminCancelWar and warBelongsToClan, on top of the details gate.
     */
    public static boolean canCancelWar() { init(); return canDetails() && mCancelWar != null && mWarBelongs != null; }

    public static Details details(MinecraftServer server, UUID clanId) {
        if (!canDetails()) return null;
        try {
            Object d = mDetails.invoke(null, server, clanId);
            // A null from the API is returned as null, the same value returned for any failure, so
            // callers cannot tell the two apart.
            if (d == null) return null;
            // List.copyOf below rejects a null list or null elements; that exception lands in the
            // catch and makes the whole result null.
            @SuppressWarnings("unchecked") List<String> issues = (List<String>) access(d, "issues");
            return new Details((UUID) access(d, "id"), (String) access(d, "name"),
                (String) access(d, "tag"), (UUID) access(d, "owner"), (long) access(d, "bank"),
                (long) access(d, "revision"), (int) access(d, "members"),
                (int) access(d, "territories"), (UUID) access(d, "activeWarId"),
                (String) access(d, "warState"), (String) access(d, "warOutcome"), List.copyOf(issues));
        } catch (Throwable t) { return null; }
    }

    public static List<Ledger> ledger(MinecraftServer server, UUID clanId, int limit) {
        if (!canDetails()) return null;
        try {
            // Clamps the request to the range 1..50: a limit of 0 becomes 1, and a limit of 200
            // becomes 50.
            int effective = Math.max(1, Math.min(50, limit));
            @SuppressWarnings("unchecked") List<Object> raw = (List<Object>) mLedger.invoke(null, server, clanId, effective);
            List<Ledger> out = new ArrayList<>();
            for (Object o : raw) {
                // Caps the output at 50 entries even if the API returns more than it was asked
                // for.
                if (out.size() >= 50) break;
                out.add(new Ledger((UUID) access(o, "transactionId"), (UUID) access(o, "actorId"),
                    (String) access(o, "kind"), (String) access(o, "reason"), (long) access(o, "delta"),
                    (long) access(o, "before"), (long) access(o, "after"), (UUID) access(o, "requestId"),
                    (long) access(o, "timestamp"), (UUID) access(o, "relatedId")));
            }
            // Returns an unmodifiable copy. A failure on any one entry discards the whole list and
            // yields null rather than a partial result.
            return List.copyOf(out);
        } catch (Throwable t) { return null; }
    }

    public static Mutation adjustBank(MinecraftServer server, UUID clanId, long delta,
                                      UUID actorId, String reason, UUID requestId, long rev) {
        if (!canAdjustBank()) return Mutation.unavailable();
        // Arguments follow the looked-up signature: clan id, delta, actor, reason, request id and
        // expected revision.
        return mutate(mAdjustBank, server, clanId, delta, actorId, reason, requestId, rev);
    }

    public static boolean warBelongsToClan(MinecraftServer server, UUID warId, UUID clanId) {
        if (!canCancelWar()) return false;
        try { return (boolean) mWarBelongs.invoke(null, server, warId, clanId); }
        catch (Throwable ignored) { return false; }
    }

    public static Mutation cancelWar(MinecraftServer server, UUID warId, UUID actorId,
                                     String reason, UUID requestId, long rev) {
        if (!canCancelWar()) return Mutation.unavailable();
        // Takes a war id and no delta or clan id; the war-to-clan check is the separate
        // warBelongsToClan call.
        return mutate(mCancelWar, server, warId, actorId, reason, requestId, rev);
    }

    private static Mutation mutate(Method method, Object... args) {
        try {
            Object result = method.invoke(null, args);
            String code = (String) access(result, "code");
            // The code must be 1 to 64 characters of lowercase letters, digits, underscore, colon
            // or hyphen. For example, "ok" passes, while "OK" or a 65-character code becomes
            // delivery_unknown with zero revision and balance.
            if (code == null || !code.matches("[a-z0-9_:-]{1,64}")) {
                return new Mutation(false, "delivery_unknown", 0, 0);
            }
            return new Mutation((boolean) access(result, "success"), code,
                (long) access(result, "revision"), (long) access(result, "balance"));
        } catch (Throwable ignored) {
            // Any invoke, accessor or cast failure also yields delivery_unknown, including a null
            // result, which makes access throw.
            return new Mutation(false, "delivery_unknown", 0, 0);
        }
    }

    private static Object access(Object object, String name)
        throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Looks up the public no-argument method by name on the object's runtime class on every
        // call, with no caching; a null object throws NullPointerException.
        return object.getClass().getMethod(name).invoke(object);
    }

    private static Method optional(
        Class<?> type, String name, Class<?>... parameters) {
        // Only a missing method yields null; any other lookup error propagates to the catch in
        // init and disables the bridge.
        try { return type.getMethod(name, parameters); }
        catch (NoSuchMethodException ignored) { return null; }
    }

    private static boolean call(Method m, MinecraftServer server, UUID clanId) {
        init();
        if (!present) return false;
        // Both callers pass required methods, which are non-null whenever present is true, so m is
        // never null past this check.
        try { return (boolean) m.invoke(null, server, clanId); } catch (Throwable t) { return false; }
    }

    private static ClanRow adapt(Object o) {
        if (o == null) return null;
        try {
            // Any accessor or cast failure returns null, which allClans filters out.
            return new ClanRow((UUID) cId.invoke(o), (String) cName.invoke(o), (String) cTag.invoke(o),
                (int) cColor.invoke(o), (int) cLevel.invoke(o), (int) cMembers.invoke(o),
                (long) cBalance.invoke(o), (boolean) cAtWar.invoke(o));
        } catch (Throwable t) { return null; }
    }
}

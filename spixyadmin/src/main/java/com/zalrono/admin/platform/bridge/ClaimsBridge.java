/*
 * Connects the admin module to a claims API that it reaches only by reflection. init looks up the
 * API class and its methods by name once and caches them in static fields. Every public method
 * runs init first and then invokes a cached Method with a null target, as a static call. Region
 * records from the API are copied field by field into Reg through adapt. Separate flags gate the
 * core calls, the optional rename and resize, and the spatial check, and any lookup or invoke
 * failure yields false, an empty list or a dropped element instead of an exception.
 */
package com.zalrono.admin.platform.bridge;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Puente de acoplamiento al módulo de Claims. Nunca se referencia al API
 * territorial en tiempo de compilación: cada llamada se vincula por reflexión
 * al {@code ClaimsApi}; si no está disponible, todo devuelve false/vacío.
 */
public final class ClaimsBridge {
    private ClaimsBridge() {}

    /** Vista aplanada de una región, desvinculada del tipo del módulo. */
    public record Reg(UUID id, String name, String dim, int minX, int minZ, int maxX, int maxZ, int kind, String ownerName) {}

    /**
     * init is set before the lookups run, so a failed lookup is never retried while the class is
     * loaded, and present stays false from then on.
     */
    private static boolean init, present;
    private static Method mAllRegions, mDelete, mToggleBypass, mIsBypass;
    private static Method mRename, mResize;
    private static Method rId, rName, rDim, rMinX, rMinZ, rMaxX, rMaxZ, rKind, rOwnerName;

    /**
     * Synchronized so that concurrent first calls cannot interleave the lookups; each later call
     * still takes the lock but returns at the first check.
     */
    private static synchronized void init() {
        if (init) return;
        init = true;
        try {
            Class<?> api = Class.forName("com.zalrono.admin.territory.api.ClaimsApi");
            mAllRegions   = api.getMethod("allRegions", MinecraftServer.class);
            mDelete       = api.getMethod("adminDeleteRegion", MinecraftServer.class, UUID.class);
            mToggleBypass = api.getMethod("toggleBypass", MinecraftServer.class, UUID.class);
            mIsBypass     = api.getMethod("isBypass", MinecraftServer.class, UUID.class);

            Class<?> info = Class.forName("com.zalrono.admin.territory.api.ClaimsApi$AdminRegionInfo");
            rId = info.getMethod("id"); rName = info.getMethod("name"); rDim = info.getMethod("dimension");
            rMinX = info.getMethod("minX"); rMinZ = info.getMethod("minZ");
            rMaxX = info.getMethod("maxX"); rMaxZ = info.getMethod("maxZ");
            rKind = info.getMethod("kind"); rOwnerName = info.getMethod("ownerName");
            // Set only after all four core methods and all nine accessors resolved, so a single
            // missing one makes the whole core API report absent.
            present = true;
        } catch (Throwable t) {
            present = false;
        }
        // Opcionales: el API puede no exponerlos.
        try {
            // Looked up whether or not present was set; canRename and canResize still require
            // present, so these methods alone never enable anything.
            mRename = Class.forName("com.zalrono.admin.territory.api.ClaimsApi").getMethod("adminRenameRegion",
                MinecraftServer.class, UUID.class, String.class);
        } catch (ReflectiveOperationException e) { mRename = null; }
        try {
            mResize = Class.forName("com.zalrono.admin.territory.api.ClaimsApi").getMethod("adminResizeRegionFromSelection",
                MinecraftServer.class, UUID.class, UUID.class);
        } catch (ReflectiveOperationException e) { mResize = null; }
        // Consulta espacial opcional; los límites en Y solo si el API los expone.
        try {
            Class<?> api = Class.forName("com.zalrono.admin.territory.api.ClaimsApi");
            Class<?> ri = Class.forName("com.zalrono.admin.territory.api.ClaimsApi$RegionInfo");
            // The query takes a dimension key, an XZ box as four ints and a player UUID, and
            // inOwnClaim passes the same point for both corners.
            mRegionsIn = api.getMethod("regionsIn", MinecraftServer.class,
                ResourceKey.class, int.class, int.class, int.class, int.class, UUID.class);
            riAccess = ri.getMethod("access");
            queryPresent = true;
        } catch (Throwable t) { queryPresent = false; }
        // Resolved in its own try so that a RegionInfo without minY and maxY still allows the
        // XZ-only check.
        try {
            Class<?> ri = Class.forName("com.zalrono.admin.territory.api.ClaimsApi$RegionInfo");
            riMinY = ri.getMethod("minY");
            riMaxY = ri.getMethod("maxY");
            yAware = true;
        } catch (Throwable t) { yAware = false; }
    }

    public static boolean available() { init(); return present; }

    public static List<Reg> allRegions(MinecraftServer server) {
        init();
        if (!present) return List.of();
        try {
            // An element that fails to adapt becomes null and is filtered out, so a malformed
            // record drops only itself; a failed invoke or cast returns an empty list.
            return ((List<?>) mAllRegions.invoke(null, server)).stream().map(ClaimsBridge::adapt).filter(Objects::nonNull)
                .toList();
        } catch (Throwable t) { return List.of(); }
    }

    /** Borra administrativamente una región de cualquier dueño. */
    public static boolean deleteRegion(MinecraftServer server, UUID regionId) {
        init();
        if (!present) return false;
        try { return (boolean) mDelete.invoke(null, server, regionId); } catch (Throwable t) { return false; }
    }

    // --- Renombrar / redimensionar (solo si el API los expone) ---

    public static boolean canRename() { init(); return present && mRename != null; }
    public static boolean canResize() { init(); return present && mResize != null; }

    public static boolean renameRegion(MinecraftServer server, UUID regionId, String newName) {
        // canRename already runs init. Only reflective and runtime exceptions are caught here,
        // unlike the Throwable catches in the other calls.
        if (!canRename()) return false;
        try { return (boolean) mRename.invoke(null, server, regionId, newName); }
        catch (ReflectiveOperationException | RuntimeException ex) { return false; }
    }

    /** Redimensiona la región a partir de una selección. */
    public static boolean resizeRegion(MinecraftServer server, UUID playerId, UUID regionId) {
        if (!canResize()) return false;
        // A null or non-boolean result fails the cast, is caught and is reported as false.
        try { return (boolean) mResize.invoke(null, server, playerId, regionId); }
        catch (ReflectiveOperationException | RuntimeException ex) { return false; }
    }

    /** Alterna el bypass de protección del jugador. */
    public static boolean toggleBypass(MinecraftServer server, UUID playerId) {
        init();
        if (!present) return false;
        try { return (boolean) mToggleBypass.invoke(null, server, playerId); } catch (Throwable t) { return false; }
    }

    public static boolean isBypass(MinecraftServer server, UUID playerId) {
        init();
        if (!present) return false;
        try { return (boolean) mIsBypass.invoke(null, server, playerId); } catch (Throwable t) { return false; }
    }

    private static Reg adapt(Object o) {
        if (o == null) return null;
        try {
            // Each accessor is invoked in turn, and any exception from an accessor or a cast makes
            // the record null so that allRegions drops it.
            return new Reg((UUID) rId.invoke(o), (String) rName.invoke(o), (String) rDim.invoke(o),
                (int) rMinX.invoke(o), (int) rMinZ.invoke(o), (int) rMaxX.invoke(o), (int) rMaxZ.invoke(o),
                (int) rKind.invoke(o), (String) rOwnerName.invoke(o));
        } catch (Throwable t) { return null; }
    }

    // --------- consulta espacial ---------
    private static Method mRegionsIn, riAccess, riMinY, riMaxY;
    /**
     * Declared below init but assigned there; static fields can be used regardless of where they
     * appear in the source.
     */
    private static boolean queryPresent, yAware;

    /**
     * ¿Tiene el jugador en su posición una región con nivel de acceso 0?
     * Si el módulo no está o falla, devuelve false.
     */
    public static boolean inOwnClaim(ServerPlayer player) {
        init();
        // queryPresent does not depend on present, so the spatial check can work even when the
        // core API did not resolve.
        if (!queryPresent || player == null) return false;
        try {
            ResourceKey<net.minecraft.world.level.Level> dim = player.level().dimension();
            int px = player.blockPosition().getX();
            int py = player.blockPosition().getY();
            int pz = player.blockPosition().getZ();
            @SuppressWarnings("unchecked")
            List<Object> hits = (List<Object>) mRegionsIn.invoke(null, player.server, dim, px, pz, px, pz, player.getUUID());
            for (Object hit : hits) {
                int access = (int) riAccess.invoke(hit);
                // Only hits with access 0 count. With overlapping regions the player qualifies if
                // any one of them has access 0 and, when Y bounds are known, also contains the
                // player's Y.
                if (access != 0) continue;
                if (!yAware) return true;  // sin límites en Y basta el solape en XZ
                int min = (int) riMinY.invoke(hit);
                int max = (int) riMaxY.invoke(hit);
                // Both Y bounds are inclusive: with minY 0 and maxY 64, a player at y 64 counts
                // and one at y 65 does not.
                if (py >= min && py <= max) return true;
                // dentro del XZ pero fuera del Y: no cuenta
            }
            // Reached when there were no hits, or when no hit had access 0 within its Y range.
            return false;
        } catch (Throwable t) { return false; }
    }
}

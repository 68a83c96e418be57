package com.zalrono.admin.territory.client;

import com.zalrono.admin.territory.platform.net.RegionDto;
import com.zalrono.admin.territory.platform.net.packet.S2CPlayerList;
import com.zalrono.admin.territory.platform.net.packet.S2CSelectionUpdate;
import com.zalrono.admin.territory.platform.net.packet.S2CSharedSelections;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Client-side mirror of the server's claim state. Every mutator bumps `revision`, so a reader can
 * compare revisions instead of diffing lists to spot a change.
 */
public final class ClientClaimData {

    private static volatile S2CSelectionUpdate selection;
    private static volatile List<RegionDto> regions = List.of();
    private static volatile List<S2CPlayerList.Entry> players = List.of();
    private static volatile List<S2CSharedSelections.Entry> sharedSelections = List.of();

    private static volatile boolean lastOk;
    private static volatile String lastCode = "";
    private static volatile long lastResultAt;
    private static volatile long revision;
    private static volatile boolean serverLicensed;
    // Per-region { shown, hidden } visuals: `shownAt` = when it began being wanted; `hiddenAt` =
    // when it began hiding (still drawn until the hide-fade completes).
    private static final long BORDER_FADE_MS = 260;
    private static final java.util.Map<UUID, Long> borderShownAt = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<UUID, Long> borderHiddenAt = new java.util.concurrent.ConcurrentHashMap<>();
    private ClientClaimData() {}

    // Server-dictated presentation, mirrored from every S2CSelectionUpdate. These must not be
    // frozen to their initial values: a selection update carries the server's current config.
    private static boolean showHud = true;
    private static boolean autoBorders = true;
    private static int renderDistance = 192;
    private static int borderColor = 0x7C5CFF;
    private static double opacity = 0.04;

    public static boolean showSelectionHud() { return showHud; }
    public static int borderRenderDistance() { return renderDistance; }
    public static int borderColor() { return borderColor; }
    public static double borderOpacity() { return opacity; }

    // Per-region overrides of the server's auto-border setting: regions the user switched on by
    // hand, and regions the user switched off while auto borders are enabled.
    private static final java.util.Set<UUID> manuallyShown = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final java.util.Set<UUID> autoSuppressed = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Drops overrides and timers for regions the server no longer lists. It then starts or stops
     * each live region's show timer. putIfAbsent keeps a fade-in already in progress from
     * restarting on every update.
     */
    private static void syncAutoBorders() {
        java.util.Set<UUID> live = new HashSet<>();
        for (RegionDto region : regions) live.add(region.id);
        manuallyShown.retainAll(live);
        autoSuppressed.retainAll(live);
        for (UUID id : live) {
            // A manual show always wins. With auto borders on, a region shows unless the user
            // suppressed it.
            boolean desired = manuallyShown.contains(id) || (autoBorders && !autoSuppressed.contains(id));
            if (desired) borderShownAt.putIfAbsent(id, System.currentTimeMillis());
            else borderShownAt.remove(id);
        }
        // A border that stops being wanted here loses its shownAt without getting a hiddenAt, so
        // it vanishes without a fade-out.
        borderShownAt.keySet().retainAll(live);
        borderHiddenAt.keySet().retainAll(live);
    }

    public static void onSelection(S2CSelectionUpdate sel) {
        // A null selection still bumps revision but keeps the last server presentation config.
        selection = sel;
        // Adopt the server's presentation config so a server-side change reaches open clients.
        if (sel != null) {
            showHud = sel.showSelectionHud;
            autoBorders = sel.showBorders;
            renderDistance = sel.borderRenderDistance;
            borderColor = sel.borderRgb;
            opacity = sel.borderOpacity;
            syncAutoBorders();
        }
        revision++;
    }

    public static void onRegions(List<RegionDto> list) {
        regions = list == null ? List.of() : list;
        syncAutoBorders();
        revision++;
    }

    public static void onResult(boolean ok, String code) {
        lastOk = ok; lastCode = code; lastResultAt = System.currentTimeMillis();
        revision++;
    }

    public static void onPlayers(List<S2CPlayerList.Entry> list) {
        players = list == null ? List.of() : list;
        revision++;
    }

    public static List<S2CPlayerList.Entry> players() { return players; }

    /** Friends' selections as the server last sent them; replaced whole, never null. */
    public static void onSharedSelections(List<S2CSharedSelections.Entry> list) {
        sharedSelections = list == null ? List.of() : list;
        revision++;
    }

    public static List<S2CSharedSelections.Entry> sharedSelections() { return sharedSelections; }

    public static void onLicense(boolean unlocked) {
        serverLicensed = unlocked;
        revision++;
    }

    /** Whether the connected server reported a valid licence. */
    public static boolean serverLicensed() { return serverLicensed; }

    public static S2CSelectionUpdate selection() { return selection; }
    public static List<RegionDto> regions() { return regions; }

    /**
     * Linear scan returning the first match, or null when the id is unknown or the list is empty.
     */
    public static RegionDto region(UUID id) {
        for (RegionDto r : regions) if (r.id.equals(id)) return r;
        return null;
    }

    public static boolean lastOk() { return lastOk; }
    public static String lastCode() { return lastCode; }
    public static long lastResultAt() { return lastResultAt; }
    public static long revision() { return revision; }

    /** Region ids with a live border to render — `shownAt` OR still fading out via `hiddenAt`. */
    public static java.util.Set<UUID> visibleBorders() {
        java.util.Set<UUID> ids = new HashSet<>(borderShownAt.keySet());
        ids.addAll(borderHiddenAt.keySet());
        return ids;
    }

    public static boolean isShown(UUID id) { return borderShownAt.containsKey(id); }

    /** Toggling retimes the effective alpha without jumping: a hide captures the current show-alpha
     *  (`hiddenAt` chosen so 1-ramp = that alpha), a re-show captures it inverted (`shownAt` chosen
     *  so ramp = 1-that) — so the direction flips smoothly mid-animation, no snap to full-on. */
    public static void toggleBorder(UUID id) {
        long now = System.currentTimeMillis();
        // Removing first means the branch chosen depends on whether the border was shown, not on
        // the auto or manual sets.
        Long shownAt = borderShownAt.remove(id);
        if (shownAt != null) {
            manuallyShown.remove(id);
            autoSuppressed.add(id);
            float current = ramp(shownAt, now);
            // Example: hiding at alpha 0.4 backdates hiddenAt by 0.6*260 = 156 ms, so 1 - ramp
            // starts at exactly 0.4.
            borderHiddenAt.put(id, now - (long) ((1f - current) * BORDER_FADE_MS));
        } else {
            manuallyShown.add(id);
            autoSuppressed.remove(id);
            Long hiddenAt = borderHiddenAt.remove(id);
            // With no fade-out in progress, the show starts from 0. Otherwise it resumes from
            // whatever alpha the fade-out had reached.
            float current = hiddenAt == null ? 0f : 1f - ramp(hiddenAt, now);
            borderShownAt.put(id, now - (long) (current * BORDER_FADE_MS));
        }
        revision++;
    }

    /** This frame's ramped reveal alpha: 0→1 from a show (linear to full-on), 1→0 from a hide. */
    public static float borderAlpha(UUID id) {
        long now = System.currentTimeMillis();
        Long shownAt = borderShownAt.get(id);
        if (shownAt != null) return ramp(shownAt, now);
        Long hiddenAt = borderHiddenAt.get(id);
        if (hiddenAt == null) return 0f;
        float a = 1f - ramp(hiddenAt, now);
        // Lazy cleanup: an id leaves visibleBorders only once a render pass sees its fade-out
        // finish.
        if (a <= 0f) { borderHiddenAt.remove(id); return 0f; }
        return a;
    }

    /** Clamped linear 0→1 over the fade duration. */
    private static float ramp(long startMs, long now) {
        // Clamped, so a start time in the future yields 0 and anything past 260 ms yields 1.
        // Example: 130 ms after start gives 130/260 = 0.5.
        return Math.min(1f, Math.max(0f, (now - startMs) / (float) BORDER_FADE_MS));
    }

    /**
     * Resets to the same defaults the fields start with. lastOk, lastResultAt and players are left
     * as they were.
     */
    public static void clear() {
        selection = null;
        regions = List.of();
        sharedSelections = List.of();
        lastCode = "";
        serverLicensed = false;
        showHud = true;
        autoBorders = true;
        renderDistance = 192;
        borderColor = 0x7C5CFF;
        opacity = 0.04;
        manuallyShown.clear();
        autoSuppressed.clear();
        borderShownAt.clear();
        borderHiddenAt.clear();
        revision++;
    }
}

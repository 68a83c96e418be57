/*
 * Draws the optimization page of the admin screen: a strip of four tabs, then a scrolled and
 * clipped list of cards built from the latest server snapshots held in ClientAdminData. render
 * picks what to show from the server protocol, whether a snapshot has arrived and its pro flag,
 * then hands off to one section method per tab. Each section method takes the running y position,
 * draws only the cards that overlap the list area, and returns the y below its last card, so the
 * sections stack cards one after another. Buttons and zones send optimization, performance or
 * server-action packets, in some cases after a confirm dialog.
 */
package com.zalrono.admin.client.screen;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.core.optimization.ChunkDensity;
import com.zalrono.admin.core.optimization.ProfileTotals;
import com.zalrono.admin.core.perm.Cap;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SOptimization;
import com.zalrono.admin.platform.net.packet.C2SPerformance;
import com.zalrono.admin.platform.net.packet.C2SServerAction;
import com.zalrono.admin.platform.net.packet.S2COptimization;
import com.zalrono.admin.platform.net.packet.S2CPerformance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/** Расширенная диагностика Pro: CPU, память, контроль скученности чанков и очистка. */
final class OptimizationView {
    /**
     * Selected tab index, 0 to 3 (overview, chunks, mods, settings). It also picks which feature
     * cards the locked page lists.
     */
    private int section;
    /**
     * Toggled by the sort button in the mods section; when true, profile rows are ordered by
     * allocated bytes instead of CPU samples.
     */
    private boolean allocationSort;

    private Font font() { return Minecraft.getInstance().font; }

    /**
     * Wraps screen.actionButton and picks the tooltip reason for a disabled button from its id.
     * The profile button gets profile_3 for an operator, because an operator sees it disabled only
     * in phase 3, and op_body otherwise. Return and visit buttons report a missing teleport
     * capability before the return or expiry reason. Cleanup stop reads as idle and the other
     * cleanup buttons read as busy. Any other disabled id gets a null reason.
     */
    private void button(AdminScreen screen, GuiGraphics graphics, int x, int y, int width, String id,
                        Ui.Icon icon, Component label, float alpha, boolean enabled, Runnable action) {
        Component reason = null;
        if (!enabled) {
            if (id.equals("opt_profile")) reason = text(ClientAdminData.isOp ? "profile_3" : "op_body");
            else if (id.equals("opt_return") || id.startsWith("opt_visit_")) reason = text(!ClientAdminData.hasCap(Cap.TELEPORT)
                    ? "teleport_permission" : id.equals("opt_return") ? "no_return" : "report_expired");
            else if (id.startsWith("opt_clean_")) reason = text(id.equals("opt_clean_stop") ? "cleanup_idle" : "cleanup_active");
        }
        screen.actionButton(graphics, x, y, width, id, icon, label, alpha, enabled, action, reason);
    }

    static Component text(String key, Object... args) { return Component.translatable("spixyadmin.opt." + key, args); }

    /**
     * Shortcut for operations that need no report id or chunk index.
     */
    static void request(C2SOptimization.Op op) { request(op, C2SOptimization.NONE, 0); }

    /**
     * Packets are only sent when the server protocol is 10 or newer. On an older server the
     * request is dropped without notice, and render shows the update card there instead.
     */
    static void request(C2SOptimization.Op op, UUID report, int chunk) {
        if (ClientAdminData.serverProtocol >= 10) Net.toServer(new C2SOptimization(op, report, chunk));
    }

    static void openPro(AdminScreen screen) {
        ConfirmLinkScreen.confirmLinkNow(screen, "https://vendor.example/dashboard/mods", true);
    }

    void render(AdminScreen screen, GuiGraphics graphics, int x, int y, int innerW, int innerH,
                float alpha, long now) {
        // Tab widths come from the title text plus 16 px of padding, and tabs sit 2 px apart.
        // Clicking a tab resets both scroll values to the top and asks the server for fresh state.
        int tabX = x;
        for (int tab = 0; tab < 4; tab++) {
            Component title = text(new String[]{"overview", "chunks", "mods", "settings"}[tab]);
            int width = font().width(title) + 16;
            final int selected = tab;
            Ui.label(graphics, font(), title, tabX + 8, y + 4, tab == section ? Theme.TEXT : Theme.TEXT_DIM, alpha);
            if (tab == section) graphics.fill(tabX, y + 16, tabX + width, y + 18, Theme.argb(alpha, Theme.ACCENT));
            screen.zone("opt_tab_" + tab, tabX, y, width, 19, () -> {
                section = selected;
                screen.scrollOf("optimization")[1] = 0;
                screen.scrollOf("optimization")[0] = 0;
                request(C2SOptimization.Op.STATE);
            }, true);
            tabX += width + 2;
        }

        // scroll holds three values: [0] the animated offset, [1] the target offset and [2] the
        // maximum offset. The offset eases toward the target capped at the maximum, so the list
        // cannot scroll past the end of its content.
        int listTop = y + 26, listBottom = y + innerH, w = innerW - 8;
        float[] scroll = screen.scrollOf("optimization");
        scroll[0] = Anim.approach(scroll[0], Math.min(scroll[1], scroll[2]), now, 0.02f);
        // The zone count is taken before the list draws anything. clipActionZones then receives
        // it, so clipping to the list area applies to the zones added after this point and leaves
        // the tab zones above untouched.
        int cy = listTop - Math.round(scroll[0]), zones = screen.zoneCount();
        graphics.enableScissor(x, listTop, x + innerW, listBottom);
        S2COptimization data = ClientAdminData.optimization;

        // The checks run in this order: a server older than protocol 10 gets an update notice, no
        // snapshot yet gets a loading card, and a snapshot without the pro flag gets the locked
        // page. Only pro data reaches the section switch.
        if (ClientAdminData.serverProtocol < 10) {
            cy += card(screen, graphics, x, cy, w, listTop, listBottom, alpha, "update_title", "update_body");
        } else if (data == null) {
            cy += card(screen, graphics, x, cy, w, listTop, listBottom, alpha, "loading", "loading_body");
        } else if (!data.pro()) {
            cy = locked(screen, graphics, x, cy, w, listTop, listBottom, alpha);
        } else switch (section) {
            case 0 -> cy = overview(screen, graphics, x, cy, w, listTop, listBottom, alpha, data);
            case 1 -> cy = chunks(screen, graphics, x, cy, w, listTop, listBottom, alpha, data);
            case 2 -> cy = mods(screen, graphics, x, cy, w, listTop, listBottom, alpha, data);
            case 3 -> {
                cy += card(screen, graphics, x, cy, w, listTop, listBottom, alpha, "settings_title", "settings_body");
                // The settings tab also needs the separate performance snapshot. Without it, or
                // without its pro flag, only the settings and memory cards are drawn.
                S2CPerformance performance = ClientAdminData.performance;
                if (performance != null && performance.pro()) {
                    if (ClientAdminData.isOp) {
                        // The card is 82 px plus 12 px per wrapped line of the body text. Its two
                        // buttons split the width left after 12 px margins and an 8 px gap.
                        int presetH = 82 + font().split(text("presets_body"), w - 24).size() * 12;
                        if (visible(cy, presetH, listTop, listBottom)) {
                            Ui.card(graphics, x, cy, w, presetH, alpha, false);
                            Ui.label(graphics, font(), text("presets"), x + 12, cy + 9, Theme.TEXT, alpha);
                            screen.performanceText(graphics, text("presets_body"), x + 12, cy + 25, w - 24, alpha);
                            int buttonY = cy + presetH - 28, half = (w - 32) / 2;
                            // The memory preset caps view distance at 6 and simulation at 4. The
                            // CPU preset caps them at 8 and 3. For example, with view 12 and
                            // simulation 10, memory sends 6/4; with view 5 it keeps 5 and sends
                            // 5/4.
                            button(screen, graphics, x + 12, buttonY, half, "opt_memory", Ui.Icon.LAYERS,
                                    text("memory_preset"), alpha, true, () -> preset(screen, Math.min(performance.view(), 6),
                                            Math.min(performance.simulation(), 4)));
                            button(screen, graphics, x + 20 + half, buttonY, half, "opt_cpu", Ui.Icon.CPU,
                                    text("cpu_preset"), alpha, true, () -> preset(screen, Math.min(performance.view(), 8),
                                            Math.min(performance.simulation(), 3)));
                        }
                        cy += presetH + 6;
                        cy += screen.renderPerformanceTuning(graphics, x, cy, w, listTop, listBottom, alpha, performance) + 6;
                    } else cy += card(screen, graphics, x, cy, w, listTop, listBottom, alpha, "op_title", "op_body");
                    cy += screen.renderCleanupPolicy(graphics, x, cy, w, listTop, listBottom, alpha, now,
                            performance, ClientAdminData.isOp) + 6;
                    cy += cleanup(screen, graphics, x, cy, w, listTop, listBottom, alpha, performance);
                }
                cy += card(screen, graphics, x, cy, w, listTop, listBottom, alpha, "memory_title", "memory_body");
            }
        }
        graphics.disableScissor();
        screen.clipActionZones(zones, x, listTop, innerW, listBottom - listTop);
        // cy + scroll[0] is where the content would end without scrolling. The maximum scroll is
        // how far that end runs past listBottom plus 4 px, and never below 0.
        scroll[2] = Math.max(0, cy + Math.round(scroll[0]) - listBottom + 4);
        screen.listChrome(graphics, "optimization", x, listTop, innerW, listBottom, alpha, scroll);
    }

    /**
     * Simulation distance is clamped to the view distance both in the confirm text and in the
     * packet, so the dialog shows exactly what will be sent. Nothing is sent until the user
     * confirms.
     */
    private void preset(AdminScreen screen, int view, int simulation) {
        screen.confirm(text("presets"), Component.translatable("spixyadmin.performance.distance_confirm",
                        view, Math.min(view, simulation)), Component.translatable("spixyadmin.performance.apply"),
                () -> Net.toServer(new C2SPerformance(C2SPerformance.Op.DISTANCES, view, Math.min(view, simulation))));
    }

    /**
     * Draws the upsell card followed by one card per feature the current tab would offer; the
     * overview tab lists all six. The whole body of each feature card is a zone that opens the
     * same link as the main button.
     */
    private int locked(AdminScreen screen, GuiGraphics graphics, int x, int y, int w,
                       int top, int bottom, float alpha) {
        Component liteBody = text("lite_body");
        // 69 px of fixed chrome plus 12 px per wrapped body line. The feature cards below use 58
        // px of chrome.
        int h = 69 + font().split(liteBody, w - 24).size() * 12;
        if (visible(y, h, top, bottom)) {
            Ui.card(graphics, x, y, w, h, alpha, true);
            Ui.label(graphics, font(), text("lite_title"), x + 12, y + 10, Theme.TEXT, alpha);
            screen.performanceText(graphics, liteBody, x + 12, y + 28, w - 24, alpha);
            button(screen, graphics, x + 12, y + h - 28, w - 24, "opt_get_pro", Ui.Icon.BOLT, text("get_pro"), alpha, true,
                    () -> openPro(screen));
        }
        y += h + 8;
        String[] features = switch (section) {
            case 1 -> new String[]{"feature_chunks", "feature_teleport"};
            case 2 -> new String[]{"feature_cpu", "feature_alloc"};
            case 3 -> new String[]{"feature_presets", "feature_cleanup"};
            default -> new String[]{"feature_cpu", "feature_alloc", "feature_chunks", "feature_teleport",
                    "feature_presets", "feature_cleanup"};
        };
        for (String feature : features) {
            Component body = text(feature + "_body");
            h = 58 + font().split(body, w - 24).size() * 12;
            if (visible(y, h, top, bottom)) {
                Ui.card(graphics, x, y, w, h, alpha, false);
                Ui.label(graphics, font(), text(feature), x + 12, y + 10, Theme.TEXT, alpha);
                screen.performanceText(graphics, body, x + 12, y + 28, w - 24, alpha);
                Ui.label(graphics, font(), text("only_pro"), x + 12, y + h - 17, Theme.ACCENT2, alpha);
                screen.zone("opt_locked_" + feature, x + 5, y + 4, w - 10, h - 8, () -> openPro(screen), true);
            }
            y += h + 6;
        }
        return y;
    }

    private int overview(AdminScreen screen, GuiGraphics graphics, int x, int y, int w,
                         int top, int bottom, float alpha, S2COptimization data) {
        // The health card has a fixed height of 91 px and the code advances 99, leaving an 8 px
        // gap. It is highlighted and the tick time turns to the warning colour when mspt is 45 or
        // more.
        if (visible(y, 91, top, bottom)) {
            Ui.card(graphics, x, y, w, 91, alpha, data.mspt() >= 45f);
            Ui.label(graphics, font(), text("health"), x + 12, y + 9, Theme.TEXT, alpha);
            Ui.label(graphics, font(), text("tick", String.format(Locale.ROOT, "%.1f", data.mspt())), x + 12, y + 28,
                    data.mspt() >= 45f ? Theme.WARN : Theme.SUCCESS, alpha);
            // When heapMax is 0 or less, a dash stands in for the maximum heap.
            Ui.label(graphics, font(), text("heap", size(data.heapUsed()),
                            data.heapMax() > 0 ? size(data.heapMax()) : "—"), x + 12, y + 44, Theme.TEXT, alpha);
            Ui.label(graphics, font(), text("loaded", data.loadedChunks()), x + 12, y + 59, Theme.TEXT_DIM, alpha);
            // GC time is shown over its window in whole seconds. For example, 1200 ms over a 60000
            // ms window shows 1200 and 60. A window of 0 shows a waiting message instead.
            Ui.label(graphics, font(), data.gcWindowMillis() > 0
                    ? text("gc", data.gcMillis(), data.gcWindowMillis() / 1000) : text("gc_wait"),
                    x + 12, y + 74, Theme.TEXT_DIM, alpha);
        }
        y += 99;
        y += card(screen, graphics, x, y, w, top, bottom, alpha, "advice",
                data.mspt() >= 45f ? "advice_cpu" : "advice_healthy");
        // Heap pressure shows once used heap exceeds 85% of max; with a 4 GiB max that is just
        // over 3.4 GiB. GC pressure shows once GC time exceeds 5% of the window, for example over
        // 3000 ms in a 60000 ms window. A zero max or window skips the check.
        if (data.heapMax() > 0 && data.heapUsed() > data.heapMax() * 0.85)
            y += card(screen, graphics, x, y, w, top, bottom, alpha, "heap_pressure", "heap_pressure_body");
        if (data.gcWindowMillis() > 0 && data.gcMillis() > data.gcWindowMillis() * 0.05)
            y += card(screen, graphics, x, y, w, top, bottom, alpha, "gc_pressure", "gc_pressure_body");
        return y + card(screen, graphics, x, y, w, top, bottom, alpha, "workflow", "workflow_body");
    }

    private int chunks(AdminScreen screen, GuiGraphics graphics, int x, int y, int w,
                       int top, int bottom, float alpha, S2COptimization data) {
        y += card(screen, graphics, x, y, w, top, bottom, alpha, "chunks_title", "chunks_body");
        // The scan button switches between start and stop from data.scanning(). The status line
        // below shows either the chunks checked so far, the report age in seconds clamped at zero,
        // or a prompt when no report exists yet.
        if (visible(y, 57, top, bottom)) {
            int half = (w - 8) / 2;
            button(screen, graphics, x, y, half, "opt_scan", Ui.Icon.SCAN,
                    text(data.scanning() ? "stop_scan" : "scan"), alpha, true,
                    () -> request(data.scanning() ? C2SOptimization.Op.STOP_SCAN : C2SOptimization.Op.SCAN));
            button(screen, graphics, x + half + 8, y, half, "opt_return", Ui.Icon.COMPASS,
                    text("return"), alpha, data.canReturn() && ClientAdminData.hasCap(Cap.TELEPORT),
                    () -> request(C2SOptimization.Op.RETURN));
            screen.performanceText(graphics, data.scanning()
                            ? text("scanning", data.checked())
                            : data.reportAt() > 0 ? text("report_age", Math.max(0, (data.at() - data.reportAt()) / 1000))
                            : text("scan_empty"),
                    x + 2, y + 27, w - 4, alpha);
        }
        y += 59;
        if (data.truncated())
            y += card(screen, graphics, x, y, w, top, bottom, alpha, "partial", "partial_body");
        // A report that exists but has no chunks gets an explicit no-hotspots card, which keeps
        // this apart from a scan that has never run.
        if (data.reportAt() > 0 && data.chunks().isEmpty())
            y += card(screen, graphics, x, y, w, top, bottom, alpha, "no_hotspots", "no_hotspots_body");

        for (int index = 0; index < data.chunks().size(); index++) {
            ChunkDensity chunk = data.chunks().get(index);
            final int selected = index;
            Component location = Component.literal(chunk.dimension() + " · " + chunk.x() + ", " + chunk.z());
            Component counts = text("chunk_counts", chunk.entities(), chunk.items(), chunk.mobs(), chunk.blockEntities());
            int field = w - 24;
            int locationH = font().split(location, field).size() * 12;
            int countsH = font().split(counts, field).size() * 12;
            // Card height is 60 px of chrome plus the wrapped location and count lines, so long
            // dimension names grow the card instead of overflowing it.
            int h = 60 + locationH + countsH;
            if (visible(y, h, top, bottom)) {
                Ui.card(graphics, x, y, w, h, alpha, false);
                screen.performanceText(graphics, location, x + 12, y + 10, w - 24, alpha);
                screen.performanceText(graphics, counts, x + 12, y + 14 + locationH, w - 24, alpha);
                if (chunk.forced())
                    Ui.label(graphics, font(), text("forced"), x + 12, y + 20 + locationH + countsH, Theme.WARN, alpha);
                // Visiting requires the teleport capability and a report at most 120000 ms old by
                // the snapshot's own clock. The packet carries the report id and the row index, so
                // the index must match the order of data.chunks().
                button(screen, graphics, x + 12, y + h - 27, w - 24, "opt_visit_" + index, Ui.Icon.COMPASS,
                        text("visit"), alpha, ClientAdminData.hasCap(Cap.TELEPORT)
                                && (data.at() - data.reportAt()) <= 120_000L,
                        () -> request(C2SOptimization.Op.TELEPORT, data.reportId(), selected));
            }
            y += h + 6;
        }
        return y;
    }

    private int mods(AdminScreen screen, GuiGraphics graphics, int x, int y, int w,
                     int top, int bottom, float alpha, S2COptimization data) {
        y += card(screen, graphics, x, y, w, top, bottom, alpha, "mods_title", "mods_body");
        // Phases 1 to 3 count as an active profile, and 4 means a result is available. The state
        // text key is profile_ plus the phase number, with the seconds shown capped at 30. The
        // start/stop button is disabled in phase 3 and for non-operators.
        boolean profiling = data.profilePhase() >= 1 && data.profilePhase() <= 3;
        Component profileState = text("profile_" + data.profilePhase(), Math.min(30, data.profileSeconds()));
        int stateH = 56 + font().split(profileState, w - 24).size() * 12;
        if (visible(y, stateH, top, bottom)) {
            Ui.card(graphics, x, y, w, stateH, alpha, profiling);
            screen.performanceText(graphics, profileState, x + 12, y + 10, w - 24, alpha);
            button(screen, graphics, x + 12, y + stateH - 28, w - 24, "opt_profile", Ui.Icon.CPU,
                    text(profiling ? "stop_profile" : "start_profile"), alpha,
                    ClientAdminData.isOp && data.profilePhase() != 3,
                    () -> request(profiling ? C2SOptimization.Op.STOP_PROFILE : C2SOptimization.Op.PROFILE));
        }
        y += stateH + 6;

        if (data.profilePhase() == 4) {
            Component sample = text("sample_counts", data.samples(), size(data.allocatedBytes()));
            y += card(screen, graphics, x, y, w, top, bottom, alpha, text("profile_result"), sample);
            // Fewer than 30 samples adds a warning card about low accuracy.
            if (data.samples() < 30)
                y += card(screen, graphics, x, y, w, top, bottom, alpha, "few_samples", "few_samples_body");

            if (visible(y, 23, top, bottom))
                button(screen, graphics, x, y, w, "opt_sort", Ui.Icon.LAYERS,
                        text(allocationSort ? "sort_alloc" : "sort_cpu"), alpha, true,
                        () -> allocationSort = !allocationSort);
            y += 30;
            // Sorting works on a copy, so the order of data.costs() itself is left unchanged. Both
            // orders are descending, largest first.
            ArrayList<ProfileTotals.Cost> sorted = new ArrayList<>(data.costs());
            sorted.sort(allocationSort
                    ? Comparator.comparingLong(ProfileTotals.Cost::allocatedBytes).reversed()
                    : Comparator.comparingInt(ProfileTotals.Cost::samples).reversed());
            for (ProfileTotals.Cost cost : sorted) {
                Component owner = Component.literal(cost.owner());
                int ownerH = font().split(owner, w - 24).size() * 12;
                int h = 46 + ownerH;
                if (visible(y, h, top, bottom)) {
                    Ui.card(graphics, x, y, w, h, alpha, false);
                    screen.performanceText(graphics, owner, x + 12, y + 9, w - 24, alpha);
                    // The CPU share is this owner's samples over all samples, for example 25 of
                    // 200 gives 12.5%. When the total is 0 a dash is shown, which avoids dividing
                    // by zero.
                    Ui.label(graphics, font(), text("cpu_samples",
                                    data.samples() == 0 ? "—" : String.format(Locale.ROOT, "%.1f%%",
                                            100D * cost.samples() / data.samples()), cost.samples()),
                            x + 12, y + 14 + ownerH, Theme.TEXT, alpha);
                    Ui.label(graphics, font(), text("allocated", size(cost.allocatedBytes())),
                            x + 12, y + 29 + ownerH, Theme.TEXT_DIM, alpha);
                }
                y += h + 5;
            }
        }
        return y + card(screen, graphics, x, y, w, top, bottom, alpha, "accuracy", "accuracy_body");
    }

    private int card(AdminScreen screen, GuiGraphics graphics, int x, int y, int w, int top, int bottom,
                     float alpha, String title, String body) {
        return card(screen, graphics, x, y, w, top, bottom, alpha, text(title), text(body));
    }

    private int cleanup(AdminScreen screen, GuiGraphics graphics, int x, int y, int w,
                        int top, int bottom, float alpha, S2CPerformance data) {
        // Status is chosen in this order: running, with a preview variant; then cancelled; then
        // finished, when elapsedMs is above 0, with a preview variant; otherwise ready.
        Component status = Component.translatable("spixyadmin.performance." + (data.running()
                ? data.preview() ? "preview_running" : "running" : data.cancelled() ? "stopped"
                : data.elapsedMs() > 0 ? data.preview() ? "preview_done" : "done" : "ready"));
        Component counts = Component.translatable("spixyadmin.performance.counts", data.items(), data.mobs());
        Component measured = Component.translatable("spixyadmin.performance.checked",
                data.checked(), String.format(Locale.ROOT, "%.1f", data.elapsedMs() / 1000D));
        // The height is 96 px of fixed rows plus 12 px per wrapped line of the three status texts,
        // which are stacked using the heights performanceText returns.
        int h = 96 + 12 * (font().split(status, w - 24).size() + font().split(counts, w - 24).size()
                + font().split(measured, w - 24).size());
        if (visible(y, h, top, bottom)) {
            Ui.card(graphics, x, y, w, h, alpha, data.running());
            Ui.label(graphics, font(), Component.translatable("spixyadmin.server.cleanup"), x + 12, y + 9, Theme.TEXT, alpha);
            int half = (w - 32) / 2;
            // Clearing items or mobs, and the preview, are enabled only while no cleanup is
            // running; stop is enabled only while one is. Clearing items and clearing mobs each
            // ask for confirmation before sending the server action.
            button(screen, graphics, x + 12, y + 27, half, "opt_clean_items", Ui.Icon.TRASH,
                    Component.translatable("spixyadmin.server.clear_items"), alpha, !data.running(),
                    () -> screen.confirm(Component.translatable("spixyadmin.server.clear_items"),
                            Component.translatable("spixyadmin.performance.clear_confirm"),
                            Component.translatable("spixyadmin.server.clear_items"),
                            () -> Net.toServer(new C2SServerAction(C2SServerAction.Op.CLEAR_ITEMS, "", 0))));
            button(screen, graphics, x + 20 + half, y + 27, half, "opt_clean_mobs", Ui.Icon.SCAN,
                    Component.translatable("spixyadmin.server.clear_mobs"), alpha, !data.running(),
                    () -> screen.confirm(Component.translatable("spixyadmin.server.clear_mobs_title"),
                            Component.translatable("spixyadmin.server.clear_mobs_text"),
                            Component.translatable("spixyadmin.server.clear_mobs"),
                            () -> Net.toServer(new C2SServerAction(C2SServerAction.Op.CLEAR_MOBS, "", 0))));
            button(screen, graphics, x + 12, y + 53, half, "opt_clean_preview", Ui.Icon.SCAN,
                    Component.translatable("spixyadmin.performance.preview"), alpha, !data.running(),
                    () -> Net.toServer(new C2SPerformance(C2SPerformance.Op.PREVIEW_ITEMS, 0, 0)));
            button(screen, graphics, x + 20 + half, y + 53, half, "opt_clean_stop", Ui.Icon.POWER,
                    Component.translatable("spixyadmin.performance.stop"), alpha, data.running(),
                    () -> Net.toServer(new C2SPerformance(C2SPerformance.Op.CANCEL, 0, 0)));
            int textY = y + 81;
            textY += screen.performanceText(graphics, status, x + 12, textY, w - 24, alpha);
            textY += screen.performanceText(graphics, counts, x + 12, textY, w - 24, alpha);
            screen.performanceText(graphics, measured, x + 12, textY, w - 24, alpha);
        }
        // Returns the card height plus a 6 px gap, like card, so the caller can add it straight to
        // its running y.
        return h + 6;
    }

    private int card(AdminScreen screen, GuiGraphics graphics, int x, int y, int w, int top, int bottom,
                     float alpha, Component title, Component body) {
        // The height is 26 px plus 12 px per wrapped line of the title and of the body. For one
        // title line and two body lines that is 62, returned as 68 with the gap. The height is
        // worked out and returned even when the card is off-screen, so later cards keep their
        // positions.
        int h = 26 + font().split(title, w - 24).size() * 12 + font().split(body, w - 24).size() * 12;
        if (visible(y, h, top, bottom)) {
            Ui.card(graphics, x, y, w, h, alpha, false);
            int textY = y + 10;
            for (FormattedCharSequence line : font().split(title, w - 24)) {
                graphics.drawString(font(), line, x + 12, textY, Theme.argb(alpha, Theme.TEXT), false);
                textY += 12;
            }
            screen.performanceText(graphics, body, x + 12, textY + 6, w - 24, alpha);
        }
        return h + 6;
    }

    /**
     * True when the span from y to y+h overlaps top to bottom. For example, y=-50, h=60, top=0 is
     * visible because its last 10 px reach into the list.
     */
    private static boolean visible(int y, int h, int top, int bottom) { return y + h > top && y < bottom; }

    /**
     * Values of 1 GiB and above are shown in GiB, and everything smaller in MiB with one decimal.
     * For example, 1610612736 bytes gives "1.5 GiB" and 524288 bytes gives "0.5 MiB".
     */
    private static String size(long bytes) {
        double value = bytes >= 1024L * 1024 * 1024 ? bytes / (1024d * 1024 * 1024)
                : bytes / (1024d * 1024);
        return String.format(Locale.ROOT, "%.1f %s", value,
                bytes >= 1024L * 1024 * 1024 ? "GiB" : "MiB");
    }
}

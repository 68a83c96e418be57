/*
 * Draws the player's self-service panel as a Minecraft Screen that rebuilds its whole layout every
 * frame. render lays out the header, the sidebar and the active tab, and while drawing it records
 * clickable rectangles (zones) and scrollbar strips; the mouse handlers read these until the next
 * frame replaces them. Player data is read fresh each frame from client caches such as
 * ClientPlayerData, ClientRankData and ClientKitData. The screen asks the server to refresh them
 * on first open, on tab switches and every five seconds, and home, friend, group, kit and teleport
 * actions are sent as C2S packets. Scroll offsets live in per-list float triples and hover fades
 * in a map keyed by zone id. An open confirm or invite modal replaces the zone list so only its
 * own controls respond, and closing runs a fade that ends with render dismissing the screen.
 */
package com.zalrono.admin.client.screen;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.client.ClientKitData;
import com.zalrono.admin.client.ClientPlayerData;
import com.zalrono.admin.client.ClientPrefs;
import com.zalrono.admin.client.ClientRankData;
import com.zalrono.admin.client.adventure.AdventureScreen;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SDeathBack;
import com.zalrono.admin.platform.net.packet.C2SFriend;
import com.zalrono.admin.platform.net.packet.C2SGroup;
import com.zalrono.admin.platform.net.packet.C2SHome;
import com.zalrono.admin.platform.net.packet.C2SKitClaim;
import com.zalrono.admin.platform.net.packet.C2SPlayerRefresh;
import com.zalrono.admin.platform.net.packet.C2STpa;
import com.zalrono.admin.platform.net.packet.S2CKitsAvail;
import com.zalrono.admin.platform.net.packet.S2CPlayerState;
import com.zalrono.admin.platform.net.packet.S2CPlayerStats;
import com.zalrono.admin.platform.net.packet.S2CRankDefs;
import com.zalrono.admin.platform.net.packet.S2CRankPerks;
import com.zalrono.admin.platform.perk.Perks;
import com.zalrono.admin.territory.client.screen.ClaimScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Keeps no copy of the player state: every frame reads the latest cached server data, so a refresh
 * that lands between frames shows up with no invalidation step. Most fields are either per-frame
 * scratch (zones, bars, pendingTooltip) or animation memory keyed by stable string ids.
 */
public final class PlayerScreen extends Screen {

    /**
     * Header height in pixels. The sidebar starts 1 px below it, the content area 10 px below it
     * and the result toast 6 px below it, so changing it shifts all three.
     */
    private static final int HEADER_H = 34;
    /**
     * Sidebar width. The content x is px0 + SIDEBAR_W + 14 and the content width is pw - SIDEBAR_W
     * - 28, so a 400 px panel leaves the tabs 254 px.
     */
    private static final int SIDEBAR_W = 118;

    /* ─── geometry ─── */
    private int pw, ph, px0, py0;
    /**
     * Timestamps from Anim.now(), in the same unit as the millisecond durations passed to
     * Anim.progress. lastFrame is used only to derive the per-frame dtMs in render.
     */
    private long openedAt, closeStartedAt, lastFrame;
    /**
     * Once startClose sets this, render drives a 110 ms fade and shrink and then dismisses the
     * screen itself. Nothing resets it, so a screen that is closing cannot be brought back in
     * place.
     */
    private boolean closing;
    /**
     * Guards the first refresh request in init. Minecraft calls init again when the window is
     * resized, and this flag stops a resize from sending another refresh.
     */
    private boolean requested;

    /* ─── tabs ─── */
    private enum Tab { OVERVIEW, ADVENTURES, TERRITORIES, PERKS, KITS, HOMES, FRIENDS, GROUPS, SETTINGS }

    /**
     * The tab the user selected. It may name a tab that visibleTabs no longer offers; visibleTab()
     * then shows OVERVIEW but keeps this value, so the choice comes back if the module reappears.
     */
    private Tab tab = Tab.OVERVIEW;
    /**
     * Start time of the content entry animation. enter() staggers rows from it and render slides
     * the content from it, and switching the friends sub-tab resets it so the wave replays.
     */
    private long tabSwitchedAt;
    /* маркер активного пункта в сайдбаре — едет единым элементом между
       пунктами */
    private float sideIndY = -1f;

    /* ─── scroll ─── */
    private long lastAutoAsk;
    /**
     * Scroll memory per list id, each entry a three-slot array from scrollOf: [0] is the offset
     * actually drawn, [1] the target set by wheel or drag, and [2] the maximum offset derived from
     * content height. Drawing eases [0] toward min([1], [2]), so a target left past the end of a
     * list that has since shrunk is pulled back in range.
     */
    private final Map<String, float[]> scroll = new HashMap<>();

    /**
     * Scrollbar strip registered by listChrome or the invite modal. mouseClicked hit-tests a strip
     * 8 px wide that starts 3 px left of x and runs from top to bottom.
     */
    private record Bar(String listId, int x, int top, int bottom) {}

    /**
     * Rebuilt every frame along with zones, so a drag only continues while the list that owns the
     * bar is still being drawn.
     */
    private final java.util.List<Bar> bars = new ArrayList<>();
    /**
     * List id of the scrollbar being dragged. It is set on press and cleared on any mouse release,
     * and mouseDragged matches it against the current frame's bars.
     */
    private String draggingBar;



    /* ─── click zones + hover ─── */
    private record Zone(String id, int x, int y, int w, int h, Runnable action, boolean enabled,
            Supplier<java.util.List<Component>> tip) {}

    /**
     * Clickable rectangles for the current frame, in insertion order. mouseClicked runs the first
     * enabled zone under the cursor, so a zone added earlier wins over a later one it overlaps;
     * the modal relies on this to put its buttons ahead of its backdrop.
     */
    private final List<Zone> zones = new ArrayList<>();
    /**
     * Hover amount per zone id, kept across frames and eased in render. Most ids are built from
     * names or UUIDs rather than list positions, so the fade stays on the same row while a list
     * scrolls or reorders. Entries are never removed.
     */
    private final Map<String, Float> hover = new HashMap<>();
    /** id зоны, нажатой курсором; держится, пока кнопка мыши не отпущена. */
    private String pressedZone;
    /**
     * Tooltip for this frame: the first zone in list order that is under the cursor and whose
     * supplier returns a non-empty list. It is drawn last in render so it sits above everything
     * else.
     */
    private java.util.List<Component> pendingTooltip;

    /**
     * Drives the pressed look of buttons. pressedZone is set on click and cleared on release, or
     * earlier once the cursor leaves that zone.
     */
    private boolean isPressed(String id) {
        return id.equals(pressedZone);
    }

    /* ─── modal ─── */
    private enum Modal { NONE, CONFIRM, INVITE }

    /**
     * Which overlay is open. While it is not NONE, render throws away the tab's zones and bars
     * after drawing the tab, so only modal controls react and the edit boxes stay hidden.
     */
    private Modal modal = Modal.NONE;
    /**
     * Open timestamp used for the modal's back-eased pop-in over 150 ms.
     */
    private long modalOpenedAt;
    /**
     * True during the 100 ms fade-out. renderModal sets modal back to NONE when the fade finishes,
     * and closeModal ignores repeat calls while this is set.
     */
    private boolean modalClosing;
    private long modalCloseStartedAt;
    /**
     * Texts for the confirm modal, filled by confirm() just before it opens. The body text is
     * wrapped to the card width and only its first two lines are drawn.
     */
    private Component confirmTitle = Component.empty();
    private Component confirmText = Component.empty();
    private Component confirmCta = Component.empty();
    /**
     * Deferred server call for the confirm modal. The confirm button runs it once and clears it;
     * Cancel or a backdrop click close the modal without running it.
     */
    private Runnable confirmAction;
    /**
     * Group targeted by the invite modal, stored as an id and looked up in the latest state every
     * frame. If the group has disappeared, the modal simply shows that nobody can be invited.
     */
    private UUID inviteGroup;
    /**
     * Name captured when the invite modal opens; it is used only for the modal's title.
     */
    private String inviteGroupName = "";

    /* ─── results ─── */
    private long toastSeenAt = -1L;
    /**
     * The last ClientAdminData.lastResultAt value seen. A different value means a new server
     * result, which restarts the toast timer and plays its sound exactly once.
     */
    private long lastResultAt;

    /* ─── friends sub-tab: 0 = друзья, 1 = запросы ─── */
    private int friendsSub;

    /* ─── groups ─── */
    private UUID expandedGroup;

    /* ─── toggle knobs for animation ─── */
    private final Map<String, Float> knob = new HashMap<>();

    /* ─── home cooldown ─── */
    /** Пик кулдауна — максимум для шкалы прогресса. */
    private int homeCdSeenMax;
    /**
     * Highest remaining teleport-request cooldown seen since the cooldown last reached zero. Like
     * homeCdSeenMax, it is the full-length reference for the cooldown bar.
     */
    private int tpaCdSeenMax;

    /* ─── inputs ─── */
    private EditBox homeNameField;
    /**
     * Search filter for the add-friend list; candidates reads its text every frame, so results
     * update as the user types.
     */
    private EditBox friendField;
    /**
     * Name input for creating a group. It is submitted by the create button, or by a submit key
     * while it is focused and visible.
     */
    private EditBox groupNameField;

    /**
     * The title is a translation key, so the header text comes from the language files.
     */
    public PlayerScreen() {
        super(Component.translatable("spixyadmin.player.title"));
    }

    /**
     * Background effect owned by this screen; removed() closes it when the screen goes away.
     */
    private final PanelBackdrop backdrop = new PanelBackdrop();

    /**
     * Minecraft calls this when the screen is replaced or closed, including the switch to
     * AdminScreen; the backdrop is closed before delegating to the superclass.
     */
    @Override
    public void removed() {
        backdrop.close();
        super.removed();
    }

    /**
     * Returning false keeps a single-player game running behind the panel instead of pausing it.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /* ─────────────────────────────────────────────── init ─── */

    @Override
    protected void init() {
        // Every init resets the open and tab timestamps, so a window resize replays the open
        // animation. Panel geometry is recomputed here by PanelLayout.fit from the new width and
        // height.
        openedAt = Anim.now();
        lastFrame = openedAt;
        tabSwitchedAt = openedAt;
        var panel = PanelLayout.fit(width, height);
        pw = panel.width();
        ph = panel.height();
        px0 = panel.x();
        py0 = panel.y();

        // All three edit boxes are created at the origin and hidden. Each frame hideFields hides
        // them again, and only the active tab's renderer moves and shows its own box, so inputs
        // belonging to other tabs never stay visible or clickable.
        homeNameField = new EditBox(font, 0, 0, 130, 15, Component.translatable("spixyadmin.player.homes.name_hint"));
        homeNameField.setMaxLength(16);
        homeNameField.setHint(Component.translatable("spixyadmin.player.homes.name_hint"));
        homeNameField.setVisible(false);

        friendField = new EditBox(font, 0, 0, 110, 14, Component.translatable("spixyadmin.player.friends.search_hint"));
        friendField.setMaxLength(16);
        friendField.setHint(Component.translatable("spixyadmin.player.friends.search_hint"));
        friendField.setVisible(false);

        groupNameField = new EditBox(font, 0, 0, 130, 15, Component.translatable("spixyadmin.player.groups.create_hint"));
        groupNameField.setMaxLength(16);
        groupNameField.setHint(Component.translatable("spixyadmin.player.groups.create_hint"));
        groupNameField.setVisible(false);

        // Registering them as renderable widgets puts them in renderables and children. render
        // draws them itself after the panel, and the vanilla Screen routes focus and typing to
        // them.
        addRenderableWidget(homeNameField);
        addRenderableWidget(friendField);
        addRenderableWidget(groupNameField);

        if (!requested) {
            requested = true;
            refresh();
        }
    }

    /**
     * Sends a refresh request only when ClientAdminData.serverV3() is true; otherwise the screen
     * keeps showing whatever state is cached.
     */
    private void refresh() {
        if (ClientAdminData.serverV3()) {
            Net.toServer(new C2SPlayerRefresh());
        }
    }

    /* ─────────────────────────────────────────── render ─── */

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // Frame delta for all eased values. Capping it at 50 ms means a stall or a long gap
        // between frames advances animations by at most one normal step instead of jumping ahead.
        long now = Anim.now();
        long dtMs = Math.min(50L, now - lastFrame);
        lastFrame = now;

        // Copied from ClientPrefs every frame, so toggles in the settings tab take effect on the
        // next frame without any callback.
        Theme.FX_ANIMATIONS = ClientPrefs.animations();
        Theme.FX_GLOW = ClientPrefs.glow();
        Theme.FX_SOUNDS = ClientPrefs.sounds();
        Theme.apply("zalrono_neon", 0x8A4DFF, 0x35C8FF);

        // Checked before anything is drawn; the request itself is throttled inside autoRefresh.
        autoRefresh(now);

        // openP is the overall opacity factor and openS the scale. When closing, k runs from 0 to
        // 1 over 110 ms, so at k = 0.5 the opacity is 0.5 and the scale 0.97. Opening eases over
        // 180 ms with a back-eased scale starting from 0.94, and with animations off both values
        // are 1 at once.
        float openP, openS;
        if (closing) {
            float k = Anim.progress(closeStartedAt, 110f);
            openP = 1f - k;
            openS = 1f - 0.06f * k;
            if (k >= 1f) {
                // Dismissing the screen from inside render ends the frame immediately; nothing
                // after this point is drawn or registered.
                Minecraft.getInstance().setScreen(null);
                return;
            }
        } else if (Theme.FX_ANIMATIONS) {
            float k = Anim.progress(openedAt, 180f);
            openP = Anim.easeOutCubic(k);
            openS = 0.94f + 0.06f * Anim.easeOutBack(k);
        } else {
            openP = 1f;
            openS = 1f;
        }

        renderBackground(g, mx, my, partialTick);
        backdrop.render(g, partialTick);
        // Full-screen dim, up to 38 percent black, that follows the open progress.
        g.fill(0, 0, width, height, Theme.argb(openP * 0.38f, 0x000000));

        // Per-frame reset. Every drawing method below re-adds the zones, bars and tooltip it
        // needs, so anything not drawn this frame cannot be clicked.
        zones.clear();
        bars.clear();
        pendingTooltip = null;
        hideFields();

        var pose = g.pose();
        // Scales the panel about the screen centre for the open and close animation. The edit
        // boxes are drawn after popPose, so they are not scaled.
        pose.pushPose();
        pose.translate(width / 2f, height / 2f, 0f);
        pose.scale(openS, openS, 1f);
        pose.translate(-width / 2f, -height / 2f, 0f);

        Ui.panel(g, px0, py0, pw, ph, openP);
        renderHeader(g, openP);
        renderSidebar(g, openP, dtMs, now);

        // Tab entry animation: tabP eases from 0 to 1 over 140 ms after a switch. Content alpha
        // starts at 30 percent of openP and content slides up from 8 px below; at tabP = 0.5 the
        // alpha is 0.65 of openP and the offset rounds to 4.
        float tabP = Theme.FX_ANIMATIONS ? Anim.easeOutCubic(Anim.progress(tabSwitchedAt, 140f)) : 1f;
        float tabA = openP * (0.3f + 0.7f * tabP);
        int tabOff = Math.round((1f - tabP) * 8f);

        // Content rectangle inside the panel, pushed down by tabOff during the slide. ch subtracts
        // the header plus a 10 px margin at the top and at the bottom.
        int cx0 = px0 + SIDEBAR_W + 14;
        int cy0 = py0 + HEADER_H + 10 + tabOff;
        int cw = pw - SIDEBAR_W - 28;
        int ch = ph - HEADER_H - 20;
        // Renderers place and show their edit boxes only when this is true, so text fields never
        // appear on top of a modal.
        boolean noModal = modal == Modal.NONE;

        var data = ClientPlayerData.state();
        Tab cur = visibleTab();
        /* настройки, перки и киты рисуются и без состояния игрока; прочим
           табам нужны данные — пока их нет, показываем скелет */
        boolean standalone = cur == Tab.SETTINGS || cur == Tab.PERKS || cur == Tab.KITS;
        // Settings, perks and kits read other caches and take no data parameter, so they are drawn
        // even when the state is null. The other tabs get data only on the branch where it is
        // non-null and carries F_PANEL.
        if (data == null && !standalone) {
            Ui.skeleton(g, cx0 + 8, cy0 + 16, cw - 30, now, tabA);
        } else if (data != null && !data.has(S2CPlayerState.F_PANEL) && !standalone) {
            Ui.emptyState(g, font, Ui.Icon.USERS, cx0, cy0, cw, ch,
                    Component.translatable("spixyadmin.player.disabled"),
                    Component.translatable("spixyadmin.player.disabled_hint"), tabA);
        } else {
            // ADVENTURES and TERRITORIES never reach this switch as the selected tab, because
            // switchTab opens separate screens for them instead of storing them.
            switch (cur) {
                case OVERVIEW -> renderOverview(g, cx0, cy0, cw, ch, tabA, dtMs, now, data);
                case PERKS -> renderPerks(g, cx0, cy0, cw, ch, tabA, dtMs, now);
                case KITS -> renderKits(g, cx0, cy0, cw, ch, tabA, dtMs, now);
                case HOMES -> renderHomes(g, cx0, cy0, cw, ch, tabA, dtMs, now, data, noModal);
                case FRIENDS -> renderFriends(g, cx0, cy0, cw, ch, tabA, dtMs, now, data, noModal);
                case GROUPS -> renderGroups(g, cx0, cy0, cw, ch, tabA, dtMs, now, data, noModal);
                case SETTINGS -> renderSettings(g, cx0, cy0, cw, ch, tabA, dtMs);
                default -> { }
            }
        }

        // The tab was already drawn, so it shows beneath the dimmed modal. Its zones, bars and
        // fields are dropped here so that clicks, wheel and drags cannot reach it.
        if (modal != Modal.NONE) {
            zones.clear();
            bars.clear();
            hideFields();
            renderModal(g, openP, dtMs, now);
        }

        // Drawn after the modal so results stay visible above it.
        renderToast(g, openP, cw);

        pose.popPose();

        // Hover easing runs after drawing, against this frame's zones. A zone's hover moves toward
        // 1 only while the zone is enabled and under the cursor, so disabled buttons never light
        // up. Their tooltips can still appear, which is how disabled buttons explain cooldowns and
        // limits.
        for (Zone zn : zones) {
            boolean inside = Ui.inside(mx, my, zn.x(), zn.y(), zn.w(), zn.h());
            float target = zn.enabled() && inside ? 1f : 0f;
            // merge with a replacing remapper just stores the new eased value, and inserts it the
            // first time the id is seen.
            hover.merge(zn.id(),
                    Anim.approach(hover.getOrDefault(zn.id(), 0f), target, dtMs, 0.018f),
                    (a, b) -> b);
            // The pendingTooltip == null check keeps the first zone in list order that offers a
            // tooltip. Suppliers are evaluated only for zones under the cursor.
            if (inside && zn.tip() != null && pendingTooltip == null) {
                java.util.List<Component> tt = zn.tip().get();
                if (tt != null && !tt.isEmpty()) {
                    pendingTooltip = tt;
                }
            }
        }

        /* отпущено вне зоны — сбрасываем нажатие */
        if (pressedZone != null) {
            // Looks for the pressed id in the new zone list. If its zone is gone or no longer
            // under the cursor, the pressed look is dropped even though the mouse button is still
            // held.
            boolean stillHere = false;
            for (Zone zn : zones) {
                if (zn.id().equals(pressedZone) && Ui.inside(mx, my, zn.x(), zn.y(), zn.w(), zn.h())) {
                    stillHere = true;
                }
            }
            if (!stillHere) {
                pressedZone = null;
            }
        }

        // Widgets are drawn by hand here rather than through super.render, after popPose, so they
        // appear unscaled and above the panel. Hidden boxes draw nothing.
        for (Renderable r : renderables) {
            r.render(g, mx, my, partialTick);
        }

        // The tooltip is drawn last so no other element covers it.
        if (pendingTooltip != null) {
            Ui.tooltip(g, font, pendingTooltip, mx, my, width, height);
        }
    }

    /**
     * Called once per frame. lastAutoAsk records the time of the last request, so at most one
     * refresh is sent per 5000 ms while the screen is rendering.
     */
    private void autoRefresh(long now) {
        /* пока экран открыт — освежаем состояние раз в 5 секунд */
        if (now - lastAutoAsk >= 5000L) {
            lastAutoAsk = now;
            refresh();
        }
    }

    /**
     * Header: accent strip, icon and title, close button, an optional jump to AdminScreen and an
     * online counter. The chips on the right are laid out from right to left, starting at the
     * close button.
     */
    private void renderHeader(GuiGraphics g, float openP) {
        /* градиентная полоса акцента по верхнему краю */
        int segments = 8;
        for (int i = 0; i < segments; i++) {
            // Each of the 8 segments covers an equal share of pw - 12 using integer division, and
            // the colour blend runs at i/7, so segment 0 is pure ACCENT and segment 7 pure
            // ACCENT2. With pw = 400 each segment is 48 or 49 px wide.
            int sx0 = px0 + 6 + (pw - 12) * i / segments;
            int sx1 = px0 + 6 + (pw - 12) * (i + 1) / segments;
            int color = Theme.mix(Theme.ACCENT, Theme.ACCENT2, (float) i / (segments - 1));
            g.fill(sx0, py0 + 1, sx1, py0 + 2, Theme.argb(openP * 0.85f, color));
        }
        Ui.icon(g, Ui.Icon.COMPASS, px0 + 12, py0 + 10, 13, Theme.ACCENT, openP);
        Ui.label(g, font, title, px0 + 31, py0 + 13, Theme.TEXT, openP);

        // The close glyph turns to the danger colour once its hover passes 0.3; its zone is a 16
        // px square around the glyph.
        int closeX = px0 + pw - 20;
        Ui.icon(g, Ui.Icon.CROSS, closeX, py0 + 12, 10,
                hoverOf("close") > 0.3f ? Theme.DANGER : Theme.TEXT_DIM, openP);
        zone("close", closeX - 3, py0 + 8, 16, 16, this::startClose, true);

        /* кнопка перехода в админ-панель — только тем, кому она доступна */
        int chipX = closeX - 10;
        // When the admin panel is available, its chip takes 20 px plus 6 px of spacing to the left
        // of the close button, and the online chip below is aligned against the reduced chipX.
        if (ClientAdminData.canOpen()) {
            chipX -= 20;
            float ah = hoverOf("to_admin");
            Ui.fillRounded(g, chipX - 3, py0 + 9, 20, 16, 4,
                    Theme.argb(openP * (0.25f + 0.35f * ah), Theme.BTN));
            Ui.icon(g, Ui.Icon.SHIELD, chipX + 1, py0 + 11, 12,
                    Theme.mix(Theme.TEXT_DIM, Theme.ACCENT, ah), openP);
            // Opens AdminScreen directly, which replaces this screen so that removed() runs; the
            // click sound plays first.
            zone("to_admin", chipX - 3, py0 + 8, 20, 18, () -> {
                click(1.1f);
                Minecraft.getInstance().setScreen(new AdminScreen());
            }, true, () -> java.util.List.of(Component.translatable("spixyadmin.player.to_admin")));
            chipX -= 6;
        }

        /* онлайн (вместе с тобой) */
        var st = ClientPlayerData.state();
        // Online counter, shown only when the panel feature is on. ow is the chip width plus a 14
        // px icon slot, so the chip's right edge lines up at chipX and the users icon sits 12 px
        // before the chip.
        if (st != null && st.has(S2CPlayerState.F_PANEL)) {
            Component online = Component.literal(String.valueOf(st.online().size() + 1));
            int ow = Ui.chipWidth(font, online) + 14;
            Ui.chip(g, font, online, chipX - ow + 14, py0 + 11, Theme.ACCENT2, openP);
            Ui.icon(g, Ui.Icon.USERS, chipX - ow + 2, py0 + 12, 10, Theme.ACCENT2, openP);
        }

        // Hairline under the header that closes off the header band.
        g.fill(px0 + 1, py0 + HEADER_H - 1, px0 + pw - 1, py0 + HEADER_H,
                Theme.argb(openP * 0.5f, Theme.BORDER));
    }

    /* ─────────────────────────────────────────── sidebar ─── */

    private void renderSidebar(GuiGraphics g, float openP, long dtMs, long now) {
        // The sidebar band starts under the header and stops 1 px short of the panel edges; a 1 px
        // border line fills its last column.
        int sx0 = px0 + 1;
        int sy0 = py0 + HEADER_H + 1;
        int sh = ph - HEADER_H - 2;
        g.fill(sx0, sy0, sx0 + SIDEBAR_W - 1, sy0 + sh,
                Theme.argb(openP * (Theme.LIGHT ? 0.35f : 0.3f), Theme.FIELD));
        g.fill(sx0 + SIDEBAR_W - 1, sy0, sx0 + SIDEBAR_W, sy0 + sh, Theme.argb(openP * 0.5f, Theme.BORDER));

        // Both the list and the active tab are recomputed from the current state each frame, so a
        // tab leaves the sidebar as soon as the server stops sending its feature flag.
        java.util.List<Tab> tabs = visibleTabs();
        Tab active = visibleTab();
        // The pending request count drives the dot on the Friends entry, which pulses only when
        // animations are enabled.
        int pending = ClientPlayerData.pendingCount();
        int y = sy0 + SidebarBounds.PADDING;
        // Row y of the active entry, captured during the loop for the sliding marker; it stays
        // null only if no row matched.
        Integer activeY = null;
        for (Tab t : tabs) {
            boolean on = t == active;
            float hv = hoverOf("tab:" + t);
            if (on) {
                activeY = y;
            }
            /* фон — только у наведённого/выбранного пункта */
            if (on || hv > 0.02f) {
                // The hover fill alpha scales with hv and reaches 7 percent of the accent colour
                // at full hover; the selected row uses a fixed 14 percent.
                Ui.fillRounded(g, sx0 + 5, y, SIDEBAR_W - 11, SidebarBounds.ROW_HEIGHT, 5,
                        Theme.argb(openP * (on ? 0.14f : 0.07f * hv), Theme.ACCENT));
            }
            int col = on ? Theme.TEXT : Theme.mix(Theme.TEXT_FAINT, Theme.TEXT_DIM, hv);
            Ui.icon(g, iconOf(t), sx0 + 11, y + 4, 12, on ? Theme.ACCENT : col, openP);
            // The label key is built from the lower-cased enum name; for example Tab.HOMES reads
            // spixyadmin.player.tab.homes. Renaming a constant therefore needs a matching language
            // entry.
            g.drawString(font, Component.translatable("spixyadmin.player.tab." + t.name().toLowerCase(Locale.ROOT)),
                    sx0 + 28, y + 6, Theme.argb(openP, col), false);
            if (t == Tab.FRIENDS && pending > 0) {
                float np = Theme.FX_ANIMATIONS ? 0.65f + 0.35f * (float) Math.sin(now / 260.0) : 1f;
                Ui.fillRounded(g, sx0 + SIDEBAR_W - 14, y + 8, 5, 5, 2, Theme.argb(openP * np, Theme.ACCENT));
            }
            // The zone id contains the enum name, so hover state stays with the right entry when
            // the tab list changes.
            zone("tab:" + t, sx0 + 4, y - 1, SIDEBAR_W - 9, 22, () -> switchTab(t), true);
            y += SidebarBounds.ROW_STEP;
        }
        /* единый маркер: скользит к активному пункту */
        if (activeY != null) {
            // A negative value means the marker has not been placed yet. On the first frame it
            // snaps to the active row instead of sliding in from the top.
            if (sideIndY < 0f) {
                sideIndY = activeY;
            }
            // After that the marker eases toward the active row each frame, so switching tabs
            // slides it across the rows in between.
            sideIndY = Anim.approach(sideIndY, activeY, dtMs, 0.020f);
            Ui.fillRounded(g, sx0 + 2, Math.round(sideIndY) + 3, 3, 14, 1, Theme.argb(openP, Theme.ACCENT));
        }
        /* маленький знак Zalrono внизу */
        Ui.label(g, font, Component.literal("Zalrono"), sx0 + 10, sy0 + sh - 12, Theme.TEXT_FAINT, openP * 0.5f);
    }

    /**
     * Territories and groups share the flag icon.
     */
    private Ui.Icon iconOf(Tab t) {
        return switch (t) {
            case OVERVIEW -> Ui.Icon.COMPASS;
            case ADVENTURES -> Ui.Icon.SCROLL;
            case TERRITORIES -> Ui.Icon.FLAG;
            case PERKS -> Ui.Icon.BOLT;
            case KITS -> Ui.Icon.CHEST;
            case HOMES -> Ui.Icon.HOME;
            case FRIENDS -> Ui.Icon.USERS;
            case GROUPS -> Ui.Icon.FLAG;
            case SETTINGS -> Ui.Icon.SETTINGS;
        };
    }

    /**
     * Only reads state. The stored tab is left untouched, so it shows as selected again if its
     * module comes back.
     */
    private Tab visibleTab() {
        /* фолбэк на обзор, если активный таб больше не виден */
        var tabs = visibleTabs();
        return tabs.contains(tab) ? tab : Tab.OVERVIEW;
    }

    /**
     * Сборка таб-бара: только под модули, которые сервер реально отдаёт.
     */
    private java.util.List<Tab> visibleTabs() {
        // The order here is the sidebar order: OVERVIEW always first and SETTINGS always last,
        // with the optional modules in between. It is called several times per frame, and each
        // call rebuilds the list from the current caches.
        java.util.List<Tab> tabs = new java.util.ArrayList<>();
        tabs.add(Tab.OVERVIEW);
        /* приключения и территории — с протокола сервера 13 */
        if (ClientAdminData.serverProtocol >= 13) {
            tabs.add(Tab.ADVENTURES);
            tabs.add(Tab.TERRITORIES);
        }
        /* перки — при фиче перков и известном ранге; киты — если сервер прислал хоть один */
        var st = ClientPlayerData.state();
        // Perks need both the F_RANKS flag and a known rank. Kits need only a non-empty kit cache
        // and do not depend on the player state, so they can show before the first state arrives.
        if (st != null && st.has(S2CPlayerState.F_RANKS) && ClientRankData.myRank() != null) {
            tabs.add(Tab.PERKS);
        }
        if (!ClientKitData.get().isEmpty()) {
            tabs.add(Tab.KITS);
        }
        // Homes, friends and groups are each gated twice: by F_PANEL and by their own flag.
        if (st != null && st.has(S2CPlayerState.F_PANEL)) {
            if (st.has(S2CPlayerState.F_HOMES)) {
                tabs.add(Tab.HOMES);
            }
            if (st.has(S2CPlayerState.F_FRIENDS)) {
                tabs.add(Tab.FRIENDS);
            }
            if (st.has(S2CPlayerState.F_GROUPS)) {
                tabs.add(Tab.GROUPS);
            }
        }
        tabs.add(Tab.SETTINGS);
        return tabs;
    }

    /**
     * Selecting a tab. The two external modules replace this screen without changing tab, and the
     * adventure screen is given this one as its parent. Re-selecting the current tab does nothing,
     * not even the sound. Otherwise the entry animation restarts and a fresh state is requested.
     */
    private void switchTab(Tab t) {
        /* территории и приключения — отдельные экраны */
        if (t == Tab.TERRITORIES) {
            Minecraft.getInstance().setScreen(new ClaimScreen());
            return;
        }
        if (t == Tab.ADVENTURES) {
            Minecraft.getInstance().setScreen(new AdventureScreen(this, AdventureScreen.Page.QUESTS));
            return;
        }
        if (tab == t) {
            return;
        }
        tab = t;
        tabSwitchedAt = Anim.now();
        click(1.05f);
        refresh();
    }

    /** Открыть таб «Друзья» сразу на нужной вкладке (0 = список, 1 = запросы). */
    private void openFriends(int sub) {
        // Sets the sub-tab and zeroes both the offset and the target of that sub-tab's list, then
        // switches tab. If FRIENDS is already selected, switchTab returns early but the new
        // sub-tab still applies. If FRIENDS is hidden, only the stored sub-tab changes.
        friendsSub = sub;
        float[] browse = scrollOf(sub == 0 ? "friends" : "reqs");
        browse[1] = 0;
        browse[0] = 0;
        if (visibleTabs().contains(Tab.FRIENDS)) {
            switchTab(Tab.FRIENDS);
        }
    }

    /* ─────────────────────────────────────────── overview ─── */

    /** Вход строки: 0..1 с таймингом по индексу — строки «подбираются» волной. */
    private float enter(int idx) {
        if (!Theme.FX_ANIMATIONS) {
            return 1f;
        }
        // Row entry progress: each row starts 40 ms after the previous one and eases over 220 ms.
        // Row 3 begins 120 ms after tabSwitchedAt and is fully in at 340 ms.
        return Anim.easeOutCubic(Anim.progress(tabSwitchedAt + idx * 40L, 220f));
    }

    /** Множитель прозрачности строки по индексу; индекс ограничен 12. */
    private float en(int idx) {
        // The alpha factor never drops below 0.25, so rows are faintly visible before their turn.
        // The index cap of 12 makes row 12 and every later row start at 480 ms, so long lists do
        // not take seconds to appear.
        return 0.25f + 0.75f * enter(Math.min(idx, 12));
    }

    /** Строка видима во вьюпорте — остальные не рисуются вовсе. */
    private static boolean visible(int rowY, int rowH, int viewTop, int viewBottom) {
        // Inclusive overlap test: a row whose bottom edge exactly touches viewTop still counts,
        // e.g. rowY = 70, rowH = 30, viewTop = 100 is visible. Callers still advance y for skipped
        // rows, so layout never depends on what gets drawn.
        return rowY + rowH >= viewTop && rowY <= viewBottom;
    }

    /** Пружинка тоггла: плавно едет ручка. */
    private float knobOf(String key, boolean on, long dtMs) {
        // Knob position per toggle key. The first call snaps to the current state so toggles do
        // not animate when the screen opens; after that the knob eases toward 0 or 1, or jumps
        // there when animations are off.
        float cur = knob.getOrDefault(key, on ? 1f : 0f);
        float next = Theme.FX_ANIMATIONS ? Anim.approach(cur, on ? 1f : 0f, dtMs, 0.020f) : (on ? 1f : 0f);
        knob.put(key, next);
        return next;
    }

    /** Цвет аватарки/чипа по имени: стабильный, но разный для разных игроков. */
    private static int nameColor(String name) {
        int[] p = {0x8A4DFF, 0x35C8FF, 0x3DDC84, 0xFFB454, 0xFF5C7A, 0x00D4FF, 0xD4AF37, 0x3B82F6};
        // Picks one of 8 fixed colours from the name's hashCode. floorMod keeps negative hashes in
        // 0..7, and null maps to slot 0. String.hashCode is fixed by the Java specification, so a
        // name keeps its colour across sessions.
        return p[Math.floorMod(name == null ? 0 : name.hashCode(), p.length)];
    }

    /**
     * Null before the local player exists. In that case no group counts as owned, and candidates
     * skips nobody as self.
     */
    private UUID selfId() {
        var p = Minecraft.getInstance().player;
        return p == null ? null : p.getUUID();
    }

    /**
     * Perks page: a rank card, bonus rows for each non-default value, then one row per command
     * bit. It follows the scroll pattern most tabs share: ease the drawn offset, clip to the
     * content rectangle, lay rows out from cy minus the offset, then derive the maximum offset
     * from where layout ended.
     */
    private void renderPerks(GuiGraphics g, int cx, int cy, int cw, int ch, float openP, long dtMs, long now) {
        var my = ClientRankData.myRank();
        if (my == null) {
            Ui.emptyState(g, font, Ui.Icon.BOLT, cx, cy, cw, ch,
                    Component.translatable("spixyadmin.perks.none"),
                    Component.translatable("spixyadmin.perks.none_hint"), openP);
            return;
        }
        // Perk details may be null for this rank. Then only the rank card and the bonus rows taken
        // from the rank itself are listed.
        var perk = ClientRankData.perksOf(my.id());
        float[] browse = scrollOf("perks");
        browse[0] = Anim.approach(browse[0], Math.min(browse[1], browse[2]), dtMs, 0.020f);
        g.enableScissor(cx, cy, cx + cw, cy + ch);
        // Top of the content in screen space after scrolling. Rows above cy are skipped by
        // visible() and clipped by the scissor.
        int y = cy - Math.round(browse[0]);
        int vTop = cy;
        int vBot = cy + ch;
        int i = 0;

        /* карточка ранга */
        if (visible(y, 46, vTop, vBot)) {
            float a = openP * en(i);
            Ui.card(g, cx, y, cw - 8, 46, a, true);
            Ui.fillRounded(g, cx, y, 3, 46, 1, Theme.argb(a * 0.95f, my.color()));
            int px = cx + 12;
            // Optional prefix chip in the rank colour. The name label starts after the chip and is
            // clipped so it ends 20 px short of the card's right side.
            if (my.prefix() != null && !my.prefix().isBlank()) {
                Component pre = Component.literal("[" + my.prefix() + "]");
                Ui.chip(g, font, pre, px, y + 10, my.color(), a);
                px += Ui.chipWidth(font, pre) + 6;
            }
            Ui.label(g, font, Component.literal(clip(my.name(), cx + cw - 20 - px)),
                    px, y + 12, Theme.TEXT, a);
            Ui.label(g, font, Component.translatable("spixyadmin.perks.your_rank"), cx + 12, y + 29, Theme.TEXT_DIM, a * 0.8f);
        }
        // The card is 46 px high plus a 6 px gap. i counts rows for the entry stagger whether or
        // not they were drawn.
        y += 52;
        i++;

        /* бонусы */
        if (visible(y, 14, vTop, vBot)) {
            Ui.sectionHeader(g, font, Component.translatable("spixyadmin.perks.bonuses"), cx, y, cw - 10, openP * en(i));
        }
        i++;
        y += 16;
        // Each bonus row appears only when it differs from the default: extra homes above 0, a
        // cooldown factor below 100 percent, and multipliers above 100 percent.
        if (my.bonusHomes() > 0) {
            y = perkRow(g, cx, cw, y, i++, Ui.Icon.HOME, Theme.SUCCESS,
                    Component.translatable("spixyadmin.perks.homes"), Component.literal("+" + my.bonusHomes()),
                    openP, vTop, vBot);
        }
        // Shows the reduction, not the factor: a cdFactorPct of 75 is displayed as 25 with a
        // percent sign, after a leading sign glyph.
        if (my.cdFactorPct() < 100) {
            y = perkRow(g, cx, cw, y, i++, Ui.Icon.CLOCK, Theme.ACCENT2,
                    Component.translatable("spixyadmin.perks.cooldown"),
                    Component.literal("\u2212" + (100 - my.cdFactorPct()) + "%"), openP, vTop, vBot);
        }
        if (perk != null) {
            if (perk.keepInv()) {
                y = perkRow(g, cx, cw, y, i++, Ui.Icon.SHIELD, Theme.WARN,
                        Component.translatable("spixyadmin.perks.keepinv"), Component.translatable("spixyadmin.perks.on"), openP, vTop, vBot);
            }
            if (perk.flyInClaim()) {
                y = perkRow(g, cx, cw, y, i++, Ui.Icon.BOLT, Theme.ACCENT,
                        Component.translatable("spixyadmin.perks.fly"), Component.translatable("spixyadmin.perks.on"), openP, vTop, vBot);
            }
            if (perk.priorityJoin()) {
                y = perkRow(g, cx, cw, y, i++, Ui.Icon.USERS, Theme.ACCENT2,
                        Component.translatable("spixyadmin.perks.priority"), Component.translatable("spixyadmin.perks.on"), openP, vTop, vBot);
            }
            // Multipliers are stored as percentages and shown through fmtMult, so 150 becomes 1.5
            // and 200 becomes 2.
            if (perk.xpMultPct() > 100) {
                y = perkRow(g, cx, cw, y, i++, Ui.Icon.BOLT, Theme.SUCCESS,
                        Component.translatable("spixyadmin.perks.xp"), Component.literal("\u00d7" + fmtMult(perk.xpMultPct())), openP, vTop, vBot);
            }
            if (perk.dropMultPct() > 100) {
                y = perkRow(g, cx, cw, y, i++, Ui.Icon.CHEST, Theme.SUCCESS,
                        Component.translatable("spixyadmin.perks.drop"), Component.literal("\u00d7" + fmtMult(perk.dropMultPct())), openP, vTop, vBot);
            }
            // Command permissions arrive as a bit mask. Each Perks constant is tested separately,
            // and the section header is added only when at least one bit is set.
            int cmds = perk.cmdFlags();
            if (cmds != 0) {
                if (visible(y, 14, vTop, vBot)) {
                    Ui.sectionHeader(g, font, Component.translatable("spixyadmin.perks.commands"), cx, y, cw - 10, openP * en(i));
                }
                i++;
                y += 16;
                if ((cmds & Perks.HEAL) != 0) {
                    y = cmdRow(g, cx, cw, y, i++, "/heal", "spixyadmin.perks.cmd_heal", openP, vTop, vBot);
                }
                if ((cmds & Perks.FEED) != 0) {
                    y = cmdRow(g, cx, cw, y, i++, "/feed", "spixyadmin.perks.cmd_feed", openP, vTop, vBot);
                }
                if ((cmds & Perks.HAT) != 0) {
                    y = cmdRow(g, cx, cw, y, i++, "/hat", "spixyadmin.perks.cmd_hat", openP, vTop, vBot);
                }
                if ((cmds & Perks.EC) != 0) {
                    y = cmdRow(g, cx, cw, y, i++, "/ec", "spixyadmin.perks.cmd_ec", openP, vTop, vBot);
                }
                if ((cmds & Perks.CRAFT) != 0) {
                    y = cmdRow(g, cx, cw, y, i++, "/craft", "spixyadmin.perks.cmd_craft", openP, vTop, vBot);
                }
                if ((cmds & Perks.BACK) != 0) {
                    y = cmdRow(g, cx, cw, y, i++, "/back", "spixyadmin.perks.cmd_back", openP, vTop, vBot);
                }
                if ((cmds & Perks.FLY) != 0) {
                    y = cmdRow(g, cx, cw, y, i++, "/fly", "spixyadmin.perks.cmd_fly", openP, vTop, vBot);
                }
            }
        }

        // The scissor must be released before the fade masks and scrollbar, which sit on the edges
        // of the view.
        g.disableScissor();
        // Maximum offset is the unscrolled content bottom minus the view bottom plus 4 px of
        // padding, floored at 0. With cy = 50, ch = 200 and content ending at 300 unscrolled, the
        // list can scroll 54 px. The value bounds the offset on the next frame.
        browse[2] = Math.max(0, y + Math.round(browse[0]) - (cy + ch) + 4);
        listChrome(g, "perks", cx, cy, cw, cy + ch, openP, browse);
    }

    /** Строка бонуса: иконка, название и справа чип со значением. */
    private int perkRow(GuiGraphics g, int cx, int cw, int y, int i, Ui.Icon icon, int accent,
            Component label, Component value, float openP, int vTop, int vBot) {
        // Draws only when visible but always returns y + 26 (a 22 px card plus the gap), so
        // skipped rows and drawn rows take the same space.
        if (visible(y, 22, vTop, vBot)) {
            float a = openP * en(i);
            Ui.card(g, cx, y, cw - 8, 22, a, false);
            Ui.icon(g, icon, cx + 8, y + 6, 11, accent, a);
            Ui.label(g, font, label, cx + 26, y + 7, Theme.TEXT, a);
            int vw = Ui.chipWidth(font, value);
            Ui.chip(g, font, value, cx + cw - 16 - vw, y + 5, accent, a);
        }
        return y + 26;
    }

    /** Строка команды: /cmd и описание, что она делает. */
    private int cmdRow(GuiGraphics g, int cx, int cw, int y, int i, String cmd, String descKey,
            float openP, int vTop, int vBot) {
        if (visible(y, 22, vTop, vBot)) {
            float a = openP * en(i);
            Ui.card(g, cx, y, cw - 8, 22, a, false);
            Ui.icon(g, Ui.Icon.BOLT, cx + 8, y + 6, 10, Theme.ACCENT, a);
            Component c = Component.literal(cmd);
            Ui.label(g, font, c, cx + 26, y + 7, Theme.ACCENT, a);
            // The description follows the command text after an 8 px gap, measured with the font.
            Ui.label(g, font, Component.translatable(descKey), cx + 26 + font.width(c) + 8, y + 7, Theme.TEXT_DIM, a);
        }
        return y + 26;
    }

    /**
     * Shows whole multipliers without decimals, e.g. 200 gives 2 and 150 gives 1.5. Locale.ROOT
     * keeps the decimal point independent of the user's language.
     */
    private static String fmtMult(int pct) {
        float m = pct / 100f;
        return m == Math.floor(m) ? String.valueOf((int) m) : String.format(Locale.ROOT, "%.1f", m);
    }

    /**
     * Kit list from ClientKitData. Each 40 px card (on a 46 px step) shows the icon, the clipped
     * name, a state line and a claim button, which gets a zone only while the kit is ready.
     */
    private void renderKits(GuiGraphics g, int cx, int cy, int cw, int ch, float openP, long dtMs, long now) {
        var kits = ClientKitData.get();
        if (kits.isEmpty()) {
            Ui.emptyState(g, font, Ui.Icon.CHEST, cx, cy, cw, ch,
                    Component.translatable("spixyadmin.kits.none"),
                    Component.translatable("spixyadmin.kits.none_hint"), openP);
            return;
        }
        float[] browse = scrollOf("kits");
        browse[0] = Anim.approach(browse[0], Math.min(browse[1], browse[2]), dtMs, 0.020f);
        g.enableScissor(cx, cy, cx + cw, cy + ch);
        int y = cy - Math.round(browse[0]);
        int vTop = cy;
        int vBot = cy + ch;
        int i = 0;
        int btnW = 90;
        // Rows outside the view still use up their index and height, so the stagger index and the
        // computed content height match the full list.
        for (S2CKitsAvail.KitAvailDto k : kits) {
            if (!visible(y, 40, vTop, vBot)) {
                i++;
                y += 46;
                continue;
            }
            float a = openP * en(i++);
            Ui.card(g, cx, y, cw - 8, 40, a, false);
            itemIcon(g, cx + 10, y + 12, k.iconItem());
            Ui.label(g, font, Component.literal(clip(k.name(), cx + cw - btnW - 22 - (cx + 34))), cx + 34, y + 9, Theme.TEXT, a);
            // Cooldown left for this kit, as computed by ClientKitData; any positive value blocks
            // claiming.
            long rem = ClientKitData.remainingMs(k);
            Component state;
            boolean ready;
            // State precedence: a claimed one-time kit reads as claimed even if a cooldown is also
            // pending, then comes the cooldown, and otherwise the kit is ready.
            if (k.oneTime() && k.claimed()) {
                state = Component.translatable("spixyadmin.kits.claimed");
                ready = false;
            } else if (rem > 0) {
                state = Component.translatable("spixyadmin.kits.cd_left", kitDur(rem));
                ready = false;
            } else {
                state = Component.translatable("spixyadmin.kits.ready");
                ready = true;
            }
            Ui.label(g, font, state, cx + 34, y + 23, ready ? Theme.SUCCESS : Theme.TEXT_DIM, a);

            // Building the zone id from the kit id keeps hover and pressed state on the same kit
            // across refreshes.
            String zid = "kit_" + k.id();
            Ui.button(g, font, cx + cw - btnW - 16, y + 10, btnW, 20,
                    Component.translatable("spixyadmin.kits.claim"), hoverOf(zid), a, ready, true, isPressed(zid));
            // Kits that are not ready get no zone at all, so they neither react nor fade on hover;
            // the button is still drawn in its disabled form.
            if (ready) {
                zone(zid, cx + cw - btnW - 16, y + 10, btnW, 20, () -> {
                    // Only sends the claim. Nothing changes locally, so the card keeps its state
                    // until the kit cache changes.
                    Net.toServer(new C2SKitClaim(k.id()));
                    click(1.15f);
                }, true);
            }
            y += 46;
        }
        g.disableScissor();
        browse[2] = Math.max(0, y + Math.round(browse[0]) - (cy + ch) + 4);
        listChrome(g, "kits", cx, cy, cw, cy + ch, openP, browse);
    }

    /**
     * Resolves the kit's icon id through the item registry. A malformed id that makes
     * ResourceLocation.parse throw, and an id that yields an empty stack, both fall back to a
     * chest.
     */
    private void itemIcon(GuiGraphics g, int x, int y, String id) {
        ItemStack s;
        try {
            s = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)));
            if (s.isEmpty()) {
                s = new ItemStack(Items.CHEST);
            }
        } catch (Exception e) {
            s = new ItemStack(Items.CHEST);
        }
        g.renderItem(s, x, y);
    }

    /**
     * Rounds up to whole seconds, so any time left shows at least 1 second. Under a minute shows
     * seconds, under an hour whole minutes, otherwise hours plus leftover minutes. 3,725,000 ms
     * becomes 3725 s, which is 62 minutes, shown as 1 hour 2 minutes; 59,001 ms rounds to 60 s and
     * shows as 1 minute.
     */
    private static String kitDur(long ms) {
        long sec = (ms + 999) / 1000;
        if (sec < 60) {
            return sec + "с";
        }
        long min = sec / 60;
        if (min < 60) {
            return min + "м";
        }
        return (min / 60) + "ч " + (min % 60) + "м";
    }

    /* ─────────────────────────────────────────── overview ─── */

    private void renderOverview(GuiGraphics g, int cx, int cy, int cw, int ch, float openP, long dtMs, long now,
            S2CPlayerState data) {
        // Three-column grid. c3 is the tile width after two 6 px gaps and an 8 px right margin;
        // with cw = 254 each tile is 78 px and the tiles start at cx, cx + 84 and cx + 168.
        final int g3 = 6;
        final int c3 = (cw - g3 * 2 - 8) / 3;
        int i = 0;

        float[] browse = scrollOf("ov");
        browse[0] = Anim.approach(browse[0], Math.min(browse[1], browse[2]), dtMs, 0.020f);
        g.enableScissor(cx, cy, cx + cw, cy + ch);
        int y = cy - Math.round(browse[0]);
        int vTop = cy;
        int vBot = cy + ch;

        /* ранг игрока, если фича перков включена */
        var rank = data.has(S2CPlayerState.F_RANKS) ? ClientRankData.myRank() : null;
        // The rank card appears only when the state carries F_RANKS and the rank is known; it then
        // takes 46 px and one stagger index.
        if (rank != null) {
            if (visible(y, 40, vTop, vBot)) {
                float a = openP * en(i);
                Ui.card(g, cx, y, cw - 8, 40, a, false);
                Ui.fillRounded(g, cx, y, 3, 40, 1, Theme.argb(a * 0.9f, rank.color()));
                int px = cx + 12;
                if (rank.prefix() != null && !rank.prefix().isBlank()) {
                    Component pre = Component.literal("[" + rank.prefix() + "]");
                    Ui.chip(g, font, pre, px, y + 13, rank.color(), a);
                    px += Ui.chipWidth(font, pre) + 6;
                }
                Ui.label(g, font, Component.literal(clip(rank.name(), cx + cw - 20 - px)),
                        px, y + 15, Theme.TEXT, a);
            }
            i++;
            y += 46;
        }

        /* статы */
        boolean hasStats = data.has(S2CPlayerState.F_STATS);
        // Stats come from a separate cache. When F_STATS is set but no stats have arrived, a 48 px
        // skeleton row stands in for them.
        var st = ClientPlayerData.stats;
        if (hasStats && st != null) {
            if (visible(y, 36, vTop, vBot)) {
                statTileAt(g, cx, y, c3, i, "spixyadmin.player.overview.kills", String.valueOf(st.playerKills()), Theme.DANGER, openP, null);
                statTileAt(g, cx + c3 + g3, y, c3, i + 1, "spixyadmin.player.overview.deaths", String.valueOf(st.deaths()), Theme.TEXT_DIM, openP, null);
                // The kill/death ratio divides by at least 1, so 7 kills and 0 deaths shows 7.00
                // instead of dividing by zero.
                statTileAt(g, cx + (c3 + g3) * 2, y, c3, i + 2, "spixyadmin.player.overview.kd",
                        String.format(Locale.ROOT, "%.2f", (float) st.playerKills() / Math.max(1, st.deaths())), Theme.ACCENT, openP, null);
            }
            y += 36 + g3;
            i += 3;
            if (visible(y, 36, vTop, vBot)) {
                statTileAt(g, cx, y, c3, i, "spixyadmin.player.overview.mob_kills", String.valueOf(st.mobKills()), Theme.ACCENT2, openP, null);
                // Playtime splits milliseconds into whole hours and leftover minutes: 5,430,000 ms
                // is 1 hour and 90 % 60 = 30 minutes.
                long hours = st.playMs() / 3_600_000L;
                long mins = (st.playMs() / 60_000L) % 60;
                statTileAt(g, cx + c3 + g3, y, c3, i + 1, "spixyadmin.player.overview.playtime",
                        String.format(Locale.ROOT, "%d\u0447 %02d\u043c", hours, mins), Theme.TEXT, openP, null);
                // Days on the server count the first day as day 1, so 36 hours after firstSeenAt
                // shows 2. A firstSeenAt of zero means unknown and shows a question mark. The
                // local system clock is used.
                String days = st.firstSeenAt() == 0 ? "?" : String.valueOf((System.currentTimeMillis() - st.firstSeenAt()) / 86_400_000L + 1);
                statTileAt(g, cx + (c3 + g3) * 2, y, c3, i + 2, "spixyadmin.player.overview.days", days, Theme.TEXT, openP, null);
            }
            y += 36 + g3;
            i += 3;

            /* серия входов: от 3 подряд — подсвечиваем */
            if (visible(y, 24, vTop, vBot)) {
                float a = openP * en(i);
                // A streak of 3 or more is treated as hot: warning-coloured text and icon, a
                // highlighted card, and a pulsing glow when glow is enabled.
                boolean hot = st.streak() >= 3;
                if (hot && Theme.FX_GLOW) {
                    Ui.fillRounded(g, cx - 1, y - 1, cw - 6, 26, 6, Theme.argb(
                            a * 0.14f * (Theme.FX_ANIMATIONS ? 0.55f + 0.45f * (float) Math.sin(now / 420.0) : 1f),
                            Theme.WARN));
                }
                Ui.card(g, cx, y, cw - 8, 24, a, hot);
                Ui.icon(g, Ui.Icon.BOLT, cx + 8, y + 6, 11, hot ? Theme.WARN : Theme.TEXT_DIM, a);
                Component sk = Component.translatable("spixyadmin.player.overview.streak",
                        st.streak(), st.bestStreak());
                Ui.label(g, font, sk, cx + 24, y + 8, hot ? Theme.WARN : Theme.TEXT, a);
                /* полоса прогресса серии к рекорду */
                float sf = st.bestStreak() <= 0 ? 0f
                        : (float) st.streak() / Math.max(1, st.bestStreak());
                // The bar fill is streak divided by best, so a best of 4 and a streak of 3 fills
                // 75 percent, and a best of 0 gives an empty bar. The bar uses the space right of
                // the label and is skipped when that space is under 40 px.
                int bx = cx + 24 + font.width(sk) + 10;
                int bw = cx + cw - 14 - bx;
                if (bw >= 40) {
                    Ui.progressBar(g, bx, y + 10, bw, 4, sf, a, Theme.WARN,
                            Theme.FX_ANIMATIONS ? now : -1L);
                }
            }
            i++;
            y += 30;
        } else if (hasStats) {
            if (visible(y, 44, vTop, vBot)) {
                Ui.skeleton(g, cx + 4, y + 4, cw - 20, now, openP * en(i));
            }
            i++;
            y += 48;
        }

        /* сводка по друзьям/домам/группам */
        int onlineFriends = 0;
        // Online friends are counted from the friend list itself and shown as online/total.
        for (var f : data.friends()) {
            if (f.online()) {
                onlineFriends++;
            }
        }
        // Summary tiles become links only when their feature flag is set. Without it, onClick is
        // null and statTileAt adds no zone and shows no hover.
        if (visible(y, 36, vTop, vBot)) {
            statTileAt(g, cx, y, c3, i, "spixyadmin.player.overview.friends_online",
                    onlineFriends + "/" + data.friends().size(),
                    onlineFriends > 0 ? Theme.SUCCESS : Theme.TEXT_DIM, openP,
                    data.has(S2CPlayerState.F_FRIENDS) ? () -> openFriends(0) : null);
            statTileAt(g, cx + c3 + g3, y, c3, i + 1, "spixyadmin.player.overview.homes",
                    data.homes().size() + "/" + data.maxHomes(), Theme.ACCENT2, openP,
                    data.has(S2CPlayerState.F_HOMES) ? () -> switchIfVisible(Tab.HOMES) : null);
            statTileAt(g, cx + (c3 + g3) * 2, y, c3, i + 2, "spixyadmin.player.overview.groups",
                    String.valueOf(data.groups().size()), Theme.ACCENT, openP,
                    data.has(S2CPlayerState.F_GROUPS) ? () -> switchIfVisible(Tab.GROUPS) : null);
        }
        y += 36 + g3;
        i += 3;

        /* баннер возврата к месту смерти */
        if (data.hasDeath() && data.has(S2CPlayerState.F_DEATH)) {
            // The death-return banner needs both a recorded death and the F_DEATH flag. Its button
            // sends C2SDeathBack and changes nothing locally.
            if (visible(y, 52, vTop, vBot)) {
                float a = openP * en(i);
                if (Theme.FX_GLOW) {
                    float p = Theme.FX_ANIMATIONS ? 0.55f + 0.45f * (float) Math.sin(now / 520.0) : 1f;
                    Ui.fillRounded(g, cx - 1, y - 1, cw - 6, 52, 6, Theme.argb(a * 0.14f * p, Theme.ACCENT));
                }
                Ui.card(g, cx, y, cw - 8, 50, a, true);
                Ui.fillRounded(g, cx, y, 3, 50, 1, Theme.argb(a * 0.9f, Theme.ACCENT));
                Ui.icon(g, Ui.Icon.DEATH, cx + 10, y + 8, 12, Theme.ACCENT, a);
                Ui.label(g, font, Component.translatable("spixyadmin.player.overview.death"), cx + 28, y + 7, Theme.TEXT, a);
                Ui.chip(g, font, dimName(data.deathDim()), cx + 28, y + 19, Theme.ACCENT2, a);
                Ui.label(g, font, Component.translatable("spixyadmin.player.overview.death_once"), cx + 10, y + 38, Theme.TEXT_FAINT, a * 0.85f);

                String zid = "ov_death";
                // The button is half the content width, capped at 150 px.
                int bw = Math.min(150, cw / 2);
                Ui.button(g, font, cx + cw - bw - 16, y + 9, bw, 20,
                        Component.translatable("spixyadmin.player.overview.death_btn"), hoverOf(zid), a, true, true, isPressed(zid));
                zone(zid, cx + cw - bw - 16, y + 9, bw, 20, () -> {
                    Net.toServer(new C2SDeathBack());
                    click(1.15f);
                }, true);
            }
            i++;
            y += 52 + 4;
        }

        /* входящие — чипами в одну строку */
        int friendIn = data.friendReqsIn().size();
        int tpaIn = data.tpaIn().size();
        int invIn = data.groupInvites().size();
        // Incoming friend requests, teleport requests and group invites are shown as one row of
        // chips. The friend and teleport chips open the requests sub-tab, and the invite chip
        // opens the groups tab.
        if (friendIn + tpaIn + invIn > 0) {
            if (visible(y, 14, vTop, vBot)) {
                Ui.sectionHeader(g, font, Component.translatable("spixyadmin.player.overview.pending"), cx, y, cw - 10, openP * en(i));
            }
            i++;
            y += 16;
            if (visible(y, 18, vTop, vBot)) {
                float a = openP * en(i);
                int x = cx;
                if (friendIn > 0) {
                    x = pendingChip(g, x, y, "ovp_f",
                            Component.translatable("spixyadmin.player.overview.pending_friends", friendIn), Theme.ACCENT, a, () -> openFriends(1));
                }
                if (tpaIn > 0) {
                    x = pendingChip(g, x, y, "ovp_t",
                            Component.translatable("spixyadmin.player.overview.pending_tpa", tpaIn), Theme.ACCENT2, a, () -> openFriends(1));
                }
                if (invIn > 0) {
                    pendingChip(g, x, y, "ovp_g",
                            Component.translatable("spixyadmin.player.overview.pending_groups", invIn), Theme.WARN, a, () -> switchIfVisible(Tab.GROUPS));
                }
            }
            i++;
            y += 24;
        } else if (!data.hasDeath() || !data.has(S2CPlayerState.F_DEATH)) {
            // The quiet message appears only when nothing is pending and no death banner is shown,
            // which is the negation of the banner's own condition.
            if (visible(y, 12, vTop, vBot)) {
                Ui.label(g, font, Component.translatable("spixyadmin.player.overview.all_quiet"), cx + 2, y + 4, Theme.TEXT_FAINT, openP * en(i) * 0.8f);
            }
            i++;
            y += 20;
        }

        g.disableScissor();
        browse[2] = Math.max(0, y + Math.round(browse[0]) - (cy + ch) + 4);
        listChrome(g, "ov", cx, cy, cw, cy + ch, openP, browse);
    }

    /**
     * Stat tile with an entry slide: off starts at 6 px and shrinks to 0 as the tile enters, while
     * the zone is registered at the final y. The zone id comes from the stagger index, e.g. ovs6,
     * so hover belongs to a grid position rather than to a particular stat.
     */
    private void statTileAt(GuiGraphics g, int x, int y, int w, int idx, String labelKey,
            String value, int color, float openP, Runnable onClick) {
        float a = openP * en(Math.min(idx, 12));
        int off = Math.round((1f - enter(Math.min(idx, 12))) * 6f);
        String zid = "ovs" + idx;
        Ui.statTile(g, font, x, y + off, w, 34, Component.translatable(labelKey), value, color,
                onClick == null ? 0f : hoverOf(zid), a);
        if (onClick != null) {
            zone(zid, x, y, w, 34, onClick, true);
        }
    }

    /**
     * Returns the x for the next chip, 6 px after this one, so chips flow left to right. The zone
     * reaches 1 px above the chip and is 14 px tall.
     */
    private int pendingChip(GuiGraphics g, int x, int y, String id, Component label, int color,
            float openP, Runnable go) {
        int w = Ui.chipWidth(font, label);
        float hv = hoverOf(id);
        if (hv > 0.02f) {
            Ui.fillRounded(g, x - 1, y - 1, w + 2, 14, 7, Theme.argb(openP * 0.2f * hv, color));
        }
        Ui.chip(g, font, label, x, y, color, openP);
        zone(id, x, y - 1, w, 14, go, true);
        return x + w + 6;
    }

    /**
     * Guard used by the overview links, so a tile or chip for a hidden module does nothing.
     */
    private void switchIfVisible(Tab t) {
        if (visibleTabs().contains(t)) {
            switchTab(t);
        }
    }

    /* ─────────────────────────────────────────── homes ─── */

    private void renderHomes(GuiGraphics g, int cx, int cy, int cw, int ch, float openP, long dtMs, long now,
            S2CPlayerState data, boolean noModal) {
        // ClientPlayerData converts the cooldown seconds to seconds remaining now. homeCdSeenMax
        // keeps the peak so the bar shrinks from full: if first seen at 30 s, the bar is half full
        // at 15 s. Once remain reaches 0, the peak resets for the next cooldown.
        int remain = ClientPlayerData.remainNow(data.homeCdRemainSec());
        if (remain > homeCdSeenMax) {
            homeCdSeenMax = remain;
        }
        if (remain <= 0) {
            homeCdSeenMax = 0;
        }

        /* заголовок списка */
        Ui.sectionHeader(g, font,
                Component.translatable("spixyadmin.player.homes.list", data.homes().size(), data.maxHomes()),
                cx, cy + 3, cw - 10, openP);

        // Layout: a list header row, then a list area that leaves 42 px at the bottom for the
        // create row; listTop + listH is the list's bottom edge.
        int listTop = cy + 18;
        int listH = ch - 18 - 42;
        int y = listTop;

        /* баннер кулдауна */
        if (remain > 0) {
            // The cooldown banner uses en(0) and pushes the list start down by 30 px, shrinking
            // the scrollable area instead of scrolling with the list.
            float a = openP * en(0);
            Ui.card(g, cx, y, cw - 8, 24, a, false);
            Ui.icon(g, Ui.Icon.CLOCK, cx + 8, y + 6, 11, Theme.WARN, a);
            Component cd = Component.translatable("spixyadmin.player.homes.cooldown", fmtCd(remain));
            Ui.label(g, font, cd, cx + 24, y + 8, Theme.WARN, a);
            float f = homeCdSeenMax <= 0 ? 0f : (float) remain / homeCdSeenMax;
            int bx = cx + 24 + font.width(cd) + 10;
            int bw = cx + cw - 14 - bx;
            if (bw >= 40) {
                Ui.progressBar(g, bx, y + 10, bw, 4, f, a, Theme.WARN,
                        Theme.FX_ANIMATIONS ? now : -1L);
            }
            y += 30;
        }

        /* список точек — в скролл-области */
        java.util.List<S2CPlayerState.HomeDto> homes = data.homes();
        final int homeRowH = 30;
        // With no homes, the empty state fills the space between the banner and the create row.
        if (homes.isEmpty()) {
            Ui.emptyState(g, font, Ui.Icon.HOME, cx, y, cw, listTop + listH - y,
                    Component.translatable("spixyadmin.player.homes.empty"),
                    Component.translatable("spixyadmin.player.homes.empty_hint"), openP);
        } else {
            float[] browse = scrollOf("homes");
            // Rows have a fixed height here, so the maximum offset is known before drawing: 8
            // homes of 30 px in a 180 px area scroll at most 60 px.
            browse[2] = Math.max(0, homes.size() * homeRowH - (listTop + listH - y));
            browse[0] = Anim.approach(browse[0], Math.min(browse[1], browse[2]), dtMs, 0.020f);
            g.enableScissor(cx, y, cx + cw, listTop + listH);
            int ry = y - Math.round(browse[0]);
            for (int n = 0; n < homes.size(); n++) {
                var h = homes.get(n);
                if (!visible(ry, homeRowH, y, listTop + listH)) {
                    ry += homeRowH;
                    continue;
                }
                float a = openP * en(Math.min(n, 8));
                // Home names are the row identity for zone ids, hover keys and the teleport and
                // delete packets.
                boolean hv = hoverOf("hm:" + h.name()) > 0.3f;
                Ui.card(g, cx, ry, cw - 8, 27, a, hv);
                Ui.icon(g, Ui.Icon.HOME, cx + 8, ry + 8, 12, Theme.ACCENT2, a);
                Ui.label(g, font, Component.literal(clip(h.name(), 90)), cx + 26, ry + 5, Theme.TEXT, a);
                /* название мира + координаты вместо сырого id — узнаваемо */
                Component here = dimName(h.dim()).copy()
                        .append(" " + h.x() + ", " + h.y() + ", " + h.z());
                // The location chip shows the dimension name plus block coordinates, clipped to
                // leave room for the buttons (cw - 220 px).
                Ui.chip(g, font, Component.literal(clip(here.getString(), cw - 220)), cx + 26, ry + 15, Theme.TEXT_DIM, a * 0.9f);

                // Teleport is blocked for every home while the shared cooldown runs. The zone is
                // still added, disabled, so its tooltip can show the time left; the supplier
                // returns null when teleport is possible, which shows no tooltip.
                boolean canTp = remain <= 0;
                String tpId = "hm_tp:" + h.name();
                Ui.button(g, font, cx + cw - 92, ry + 4, 44, 18, Component.translatable("spixyadmin.player.homes.tp"),
                        hoverOf(tpId), a, true, canTp, isPressed(tpId));
                zone(tpId, cx + cw - 92, ry + 4, 44, 18, () -> {
                    Net.toServer(new C2SHome(C2SHome.Op.TELEPORT, h.name()));
                    click(1.15f);
                }, canTp, () -> canTp ? null : java.util.List.<Component>of(
                        Component.translatable("spixyadmin.player.homes.cooldown", fmtCd(remain))));

                // Delete never sends directly: the trash zone opens the confirm modal with a
                // deferred DELETE packet for this home.
                String delId = "hm_x:" + h.name();
                float d = hoverOf(delId);
                Ui.fillRounded(g, cx + cw - 42, ry + 4, 18, 18, 4,
                        Theme.argb(a * (0.4f + 0.3f * d), d > 0.3f ? Theme.mix(Theme.BTN, Theme.DANGER, 0.35f) : Theme.BTN));
                Ui.icon(g, Ui.Icon.TRASH, cx + cw - 39, ry + 7, 12,
                        d > 0.3f ? Theme.DANGER : Theme.TEXT_DIM, a);
                zone(delId, cx + cw - 42, ry + 4, 18, 18, () -> confirm(
                        Component.translatable("spixyadmin.player.homes.delete_title", h.name()),
                        Component.translatable("spixyadmin.player.homes.delete_text"),
                        Component.translatable("spixyadmin.player.homes.delete"),
                        () -> Net.toServer(new C2SHome(C2SHome.Op.DELETE, h.name()))), true,
                        () -> java.util.List.of(Component.translatable("spixyadmin.player.homes.delete")));

                /* зона строки — только для подсветки при наведении */
                zone("hm:" + h.name(), cx, ry, cw - 100, 27, () -> {}, false);
                ry += homeRowH;
            }
            g.disableScissor();
            listChrome(g, "homes", cx, y, cw, listTop + listH, openP, browse);
        }

        /* строка создания */
        int fy = cy + ch - 42 + 6;
        // The create row sits in the 42 px reserved at the bottom: 6 px below the list and 34 px
        // tall. Setting a home is allowed only below maxHomes; at the limit the button is disabled
        // and its tooltip explains why.
        boolean canSet = homes.size() < data.maxHomes();
        Ui.card(g, cx, fy, cw - 8, 34, openP, false);
        Ui.icon(g, Ui.Icon.PLUS, cx + 9, fy + 11, 11, canSet ? Theme.SUCCESS : Theme.TEXT_FAINT, openP);
        if (noModal) {
            homeNameField.setX(cx + 26);
            homeNameField.setY(fy + 9);
            // The field grows with the panel but never below 90 px; the button takes the rightmost
            // 130 px.
            homeNameField.setWidth(Math.max(90, cw - 210));
            homeNameField.setVisible(true);
        }
        String setId = "hm_set";
        int bw = 130;
        Ui.button(g, font, cx + cw - bw - 14, fy + 7, bw, 20, Component.translatable("spixyadmin.player.homes.set_here"),
                hoverOf(setId), openP, true, canSet, isPressed(setId));
        zone(setId, cx + cw - bw - 14, fy + 7, bw, 20, this::submitHome, canSet,
                () -> canSet ? null : java.util.List.<Component>of(
                        Component.translatable("spixyadmin.player.homes.limit")));
    }

    /**
     * Shared by the set button and the submit keys: it trims the name, ignores an empty one, sends
     * SET and clears the field.
     */
    private void submitHome() {
        if (homeNameField == null) {
            return;
        }
        String name = homeNameField.getValue().trim();
        if (name.isEmpty()) {
            return;
        }
        Net.toServer(new C2SHome(C2SHome.Op.SET, name));
        homeNameField.setValue("");
        click(1.1f);
    }

    /* ─────────────────────────────────────────── friends ─── */

    private void renderFriends(GuiGraphics g, int cx, int cy, int cw, int ch, float openP, long dtMs, long now,
            S2CPlayerState data, boolean noModal) {
        /* под-вкладки: друзья / запросы (входящие+tpa+исходящие в счёт) */
        int reqCount = data.friendReqsIn().size() + data.tpaIn().size();
        // reqCount covers incoming friend and teleport requests and drives the attention dot. The
        // sub-tab label also adds outgoing requests, so 2 incoming and 1 outgoing show a count of
        // 3, but only the incoming ones light the dot.
        String[] subs = {"friends", "requests"};
        int[] counts = {data.friends().size(), reqCount + data.friendReqsOut().size()};
        int sx = cx;
        // Two pill-shaped sub-tabs laid out left to right, each as wide as its label plus 8 px;
        // the selected one is filled with the accent colour.
        for (int s = 0; s < 2; s++) {
            Component seg = Component.translatable("spixyadmin.player.friends.sub_" + subs[s])
                    .copy().append(" " + counts[s]);
            int w = Ui.chipWidth(font, seg) + 8;
            boolean on = friendsSub == s;
            float hv = hoverOf("fsub:" + s);
            Ui.fillRounded(g, sx, cy, w, 16, 8,
                    Theme.argb(openP * (on ? 0.9f : 0.45f + 0.25f * hv), on ? Theme.ACCENT : Theme.BTN));
            int tw = font.width(seg);
            /* подпись — по центру плашки */
            g.drawString(font, seg, sx + (w - tw) / 2, cy + 4, Theme.argb(openP, on ? 0xFFFFFF : Theme.TEXT_DIM), false);
            /* точка-сигнал: во вкладке запросов есть, а сейчас не там */
            if (s == 1 && reqCount > 0 && !on) {
                float pp = Theme.FX_ANIMATIONS ? 0.65f + 0.35f * (float) Math.sin(now / 260.0) : 1f;
                Ui.fillRounded(g, sx + w - 3, cy - 1, 5, 5, 2, Theme.argb(openP * pp, Theme.ACCENT));
            }
            final int idx = s;
            // Switching sub-tab restarts the entry wave and resets the target list's scroll to the
            // top; clicking the current sub-tab does nothing.
            zone("fsub:" + s, sx, cy, w, 16, () -> {
                if (friendsSub != idx) {
                    friendsSub = idx;
                    tabSwitchedAt = Anim.now();
                    float[] browse = scrollOf(idx == 0 ? "friends" : "reqs");
                    browse[1] = 0;
                    browse[0] = 0;
                    click(1.05f);
                }
            }, true);
            sx += w + 6;
        }

        // The body starts 24 px below the pills, and both sub-renderers receive its bottom edge as
        // vBot.
        int bodyY = cy + 24;
        int bodyH = ch - 24;
        if (friendsSub == 0) {
            if (noModal) {
                // The search field sits right-aligned in the pill row and appears only on the
                // friends sub-tab.
                friendField.setX(cx + cw - 112);
                friendField.setY(cy + 1);
                friendField.setWidth(110);
                friendField.setVisible(true);
            }
            renderFriendList(g, cx, bodyY, cw, bodyY + bodyH, openP, dtMs, now, data);
        } else {
            renderRequests(g, cx, bodyY, cw, bodyY + bodyH, openP, dtMs, data);
        }
    }

    private void renderFriendList(GuiGraphics g, int cx, int y, int cw, int vBot, float openP, long dtMs, long now,
            S2CPlayerState data) {
        // Same peak tracking as for homes, but for the teleport-request cooldown, which applies to
        // the whole list rather than to one friend.
        int remain = ClientPlayerData.remainNow(data.tpaCdRemainSec());
        if (remain > tpaCdSeenMax) {
            tpaCdSeenMax = remain;
        }
        if (remain <= 0) {
            tpaCdSeenMax = 0;
        }
        /* при режиме tpa 2 кнопок телепорта нет */
        boolean tpMode = data.tpaMode() != S2CPlayerState.TPA_OFF;

        if (remain > 0) {
            /* общий кулдаун, не привязанный к игроку — одна шкала на весь список */
            float a = openP * en(0);
            Ui.card(g, cx, y, cw - 8, 24, a, false);
            Ui.icon(g, Ui.Icon.CLOCK, cx + 8, y + 6, 11, Theme.WARN, a);
            Component cd = Component.translatable("spixyadmin.player.friends.tp_cd_strip", fmtCd(remain));
            Ui.label(g, font, cd, cx + 24, y + 8, Theme.WARN, a);
            float f = tpaCdSeenMax <= 0 ? 0f : (float) remain / tpaCdSeenMax;
            int bx = cx + 24 + font.width(cd) + 10;
            int bw = cx + cw - 14 - bx;
            if (bw >= 40) {
                Ui.progressBar(g, bx, y + 10, bw, 4, f, a, Theme.WARN,
                        Theme.FX_ANIMATIONS ? now : -1L);
            }
            y += 30;
        }

        /* скроллируем друзей + блок добавления единым списком */
        var results = candidates(data, friendField == null ? "" : friendField.getValue().trim().toLowerCase(Locale.ROOT));
        // The add candidates come from candidates filtered by the field text, trimmed and
        // lower-cased, read straight from the field each frame.
        int friendRowH = 30;
        int pickRowH = 24;
        // Total scroll height of both blocks; an empty list still reserves one row for its
        // placeholder text. 3 friends and 2 candidates give 3*30 + 10 + 16 + 2*24 = 164 px.
        int totalH = Math.max(1, data.friends().size()) * friendRowH + 10 + 16 + Math.max(1, results.size()) * pickRowH;
        float[] browse = scrollOf("friends");
        browse[2] = Math.max(0, totalH - (vBot - y));
        browse[0] = Anim.approach(browse[0], Math.min(browse[1], browse[2]), dtMs, 0.020f);

        g.enableScissor(cx, y, cx + cw, vBot);
        int ry = y - Math.round(browse[0]);
        int n = 0;

        // The placeholder uses the first row slot and advances ry, so the add section lands where
        // it would with one friend.
        if (data.friends().isEmpty()) {
            if (visible(ry, 24, y, vBot)) {
                Ui.label(g, font, Component.translatable("spixyadmin.player.friends.empty"), cx + 4, ry + 4, Theme.TEXT_DIM, openP);
                Ui.label(g, font, Component.translatable("spixyadmin.player.friends.empty_hint"), cx + 4, ry + 16, Theme.TEXT_FAINT, openP * 0.8f);
            }
            ry += friendRowH;
        }
        for (var f : data.friends()) {
            if (!visible(ry, friendRowH, y, vBot)) {
                ry += friendRowH;
                n++;
                continue;
            }
            // The stagger index is capped at 8 here, so every friend row begins entering no later
            // than 320 ms.
            float a = openP * en(Math.min(n, 8));
            boolean hv = hoverOf("fr:" + f.id()) > 0.3f;
            Ui.card(g, cx, ry, cw - 8, 27, a, hv);
            // Offline friends are drawn at 65 percent alpha with a faint status dot. The live dot
            // is passed the current time only when the friend is online, and -1 otherwise.
            Ui.playerHead(g, font, f.id(), f.name(), cx + 7, ry + 5, 17, nameColor(f.name()), a * (f.online() ? 1f : 0.65f));
            Ui.liveDot(g, cx + 20, ry + 17, f.online() ? Theme.SUCCESS : Theme.TEXT_FAINT,
                    f.online() ? now : -1L, a);
            Ui.label(g, font, Component.literal(clip(f.name(), 96)), cx + 31, ry + 5, f.online() ? Theme.TEXT : Theme.TEXT_DIM, a);
            Ui.label(g, font, Component.translatable(f.online() ? "spixyadmin.player.friends.online" : "spixyadmin.player.friends.offline"),
                    cx + 31, ry + 16, f.online() ? Theme.SUCCESS : Theme.TEXT_FAINT, a * 0.85f);

            int xx = cx + cw - 42;
            String delId = "fr_x:" + f.id();
            float d = hoverOf(delId);
            Ui.fillRounded(g, xx, ry + 4, 18, 18, 4,
                    Theme.argb(a * (0.4f + 0.3f * d), d > 0.3f ? Theme.mix(Theme.BTN, Theme.DANGER, 0.35f) : Theme.BTN));
            Ui.icon(g, Ui.Icon.CROSS, xx + 3, ry + 7, 12, d > 0.3f ? Theme.DANGER : Theme.TEXT_DIM, a);
            // Removal goes through the confirm modal; the REMOVE packet is sent only when the
            // modal's confirm button runs it.
            zone(delId, xx, ry + 4, 18, 18, () -> confirm(
                    Component.translatable("spixyadmin.player.friends.remove_title", f.name()),
                    Component.translatable("spixyadmin.player.friends.remove_text"),
                    Component.translatable("spixyadmin.player.friends.remove"),
                    () -> Net.toServer(new C2SFriend(C2SFriend.Op.REMOVE, f.id()))), true,
                    () -> java.util.List.of(Component.translatable("spixyadmin.player.friends.remove")));

            if (tpMode) {
                // Teleport buttons exist only when tpaMode is not TPA_OFF. A request needs the
                // friend online and no shared cooldown; otherwise the zone is registered disabled
                // and its tooltip explains why, checking offline before cooldown.
                boolean canTp = f.online() && remain <= 0;
                String tpId = "fr_tp:" + f.id();
                Ui.button(g, font, xx - 50, ry + 4, 44, 18, Component.translatable("spixyadmin.player.friends.tp"),
                        hoverOf(tpId), a, true, canTp, isPressed(tpId));
                zone(tpId, xx - 50, ry + 4, 44, 18, () -> {
                    Net.toServer(new C2STpa(C2STpa.Op.ASK, f.id()));
                    click(1.1f);
                }, canTp, () -> {
                    if (canTp) {
                        return java.util.List.<Component>of(Component.translatable("spixyadmin.player.friends.tp_ask"));
                    }
                    if (!f.online()) {
                        return java.util.List.<Component>of(Component.translatable("spixyadmin.player.friends.tp_offline"));
                    }
                    return java.util.List.<Component>of(Component.translatable("spixyadmin.player.friends.tp_cd", fmtCd(remain)));
                });
            }
            zone("fr:" + f.id(), cx, ry, cw - 100, 27, () -> {}, false);
            ry += friendRowH;
            n++;
        }

        /* блок добавления друга: фильтр — поле поиска вверху */
        ry += 10;
        // The add section follows the friend rows after a 10 px gap, and its header counts as one
        // stagger row.
        if (visible(ry, 14, y, vBot)) {
            Ui.sectionHeader(g, font, Component.translatable("spixyadmin.player.friends.add_section"),
                    cx, ry, cw - 10, openP * en(Math.min(n, 10)));
        }
        ry += 16;
        n++;
        // No candidates still takes one 24 px row for the nobody note, matching the height counted
        // in totalH.
        if (results.isEmpty()) {
            if (visible(ry, 12, y, vBot)) {
                Ui.label(g, font, Component.translatable("spixyadmin.player.friends.nobody"), cx + 4, ry + 4, Theme.TEXT_FAINT, openP * 0.8f);
            }
            ry += pickRowH;
        }
        for (var p : results) {
            if (!visible(ry, pickRowH, y, vBot)) {
                ry += pickRowH;
                n++;
                continue;
            }
            float a = openP * en(Math.min(n, 11));
            boolean hv = hoverOf("fc:" + p.id()) > 0.3f;
            Ui.card(g, cx, ry, cw - 8, 21, a, hv);
            Ui.playerHead(g, font, p.id(), p.name(), cx + 6, ry + 3, 15, nameColor(p.name()), a * 0.9f);
            Ui.label(g, font, Component.literal(clip(p.name(), cw - 90)), cx + 27, ry + 7, Theme.TEXT, a);
            Ui.icon(g, Ui.Icon.PLUS, cx + cw - 28, ry + 5, 11, hv ? Theme.ACCENT : Theme.TEXT_FAINT, a);
            // The whole candidate card is the click target, and a click sends a friend REQUEST at
            // once with no confirmation. Once the request appears in friendReqsOut, candidates
            // drops the row.
            zone("fc:" + p.id(), cx, ry, cw - 8, 21, () -> {
                Net.toServer(new C2SFriend(C2SFriend.Op.REQUEST, p.id()));
                click(1.1f);
            }, true, () -> java.util.List.of(Component.translatable("spixyadmin.player.friends.add_tip")));
            ry += pickRowH;
            n++;
        }

        g.disableScissor();
        listChrome(g, "friends", cx, y, cw, vBot, openP, browse);
    }

    /** Кандидаты "добавить": онлайн, ещё не друг, не ты, под фильтр поиска. */
    private java.util.List<S2CPlayerState.PickDto> candidates(S2CPlayerState data, String query) {
        // Walks the online list in order and drops yourself, current friends, players with an
        // outgoing request, and names that do not contain the query, compared in lower case. An
        // empty query keeps everyone else. The nested loops cost online times friends plus
        // outgoing comparisons each frame.
        java.util.List<S2CPlayerState.PickDto> out = new java.util.ArrayList<>();
        UUID self = selfId();
        for (var p : data.online()) {
            if (p.id().equals(self)) {
                continue;
            }
            boolean alreadyFriend = false;
            for (var f : data.friends()) {
                if (f.id().equals(p.id())) {
                    alreadyFriend = true;
                    break;
                }
            }
            if (alreadyFriend) {
                continue;
            }
            boolean pending = false;
            for (var o : data.friendReqsOut()) {
                if (o.id().equals(p.id())) {
                    pending = true;
                    break;
                }
            }
            if (pending) {
                continue;
            }
            if (!query.isEmpty() && !p.name().toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            out.add(p);
        }
        return out;
    }

    /**
     * Requests sub-tab: incoming friend requests, incoming teleport requests and outgoing friend
     * requests, each an optional section. When all three are empty, a single empty state is shown
     * instead.
     */
    private void renderRequests(GuiGraphics g, int cx, int y, int cw, int vBot, float openP, long dtMs, S2CPlayerState data) {
        java.util.List<S2CPlayerState.ReqDto> friendsIn = data.friendReqsIn();
        java.util.List<S2CPlayerState.ReqDto> tpaIn = data.tpaIn();
        java.util.List<S2CPlayerState.PickDto> out = data.friendReqsOut();

        /* полностью пустые запросы — единый приветливый текст */
        if (friendsIn.isEmpty() && tpaIn.isEmpty() && out.isEmpty()) {
            Ui.emptyState(g, font, Ui.Icon.CHECK, cx, y, cw, vBot - y,
                    Component.translatable("spixyadmin.player.friends.no_requests"),
                    Component.translatable("spixyadmin.player.friends.no_requests_hint"), openP);
            return;
        }

        // The content height mirrors the draw loop: each present section adds a 16 px header and
        // 30 px per row, and the first two sections add a 6 px gap. 2 incoming and 1 outgoing give
        // 16 + 60 + 6 + 16 + 30 = 128 px.
        int rowH = 30;
        int contentH = 0;
        if (!friendsIn.isEmpty()) {
            contentH += 16 + friendsIn.size() * rowH + 6;
        }
        if (!tpaIn.isEmpty()) {
            contentH += 16 + tpaIn.size() * rowH + 6;
        }
        if (!out.isEmpty()) {
            contentH += 16 + out.size() * rowH;
        }
        float[] browse = scrollOf("reqs");
        browse[2] = Math.max(0, contentH - (vBot - y));
        browse[0] = Anim.approach(browse[0], Math.min(browse[1], browse[2]), dtMs, 0.020f);

        g.enableScissor(cx, y, cx + cw, vBot);
        int ry = y - Math.round(browse[0]);
        int n = 0;
        if (!friendsIn.isEmpty()) {
            if (visible(ry, 16, y, vBot)) {
                Ui.sectionHeader(g, font, Component.translatable("spixyadmin.player.friends.in_section"),
                        cx, ry, cw - 10, openP * en(n));
            }
            ry += 16;
            n++;
            for (var r : friendsIn) {
                // Rows are drawn through requestRow only when visible, and n advances only then,
                // so here the stagger counts drawn rows. The remaining seconds are converted to
                // time remaining now before being passed in.
                if (visible(ry, rowH, y, vBot)) {
                    n = requestRow(g, cx, ry, cw, openP, n, r.name(), ClientPlayerData.remainNow(r.remainSec()),
                            null, "fa:" + r.id(), () -> Net.toServer(new C2SFriend(C2SFriend.Op.ACCEPT, r.id())),
                            "fd:" + r.id(), () -> Net.toServer(new C2SFriend(C2SFriend.Op.DECLINE, r.id())));
                }
                ry += rowH;
            }
            ry += 6;
        }
        if (!tpaIn.isEmpty()) {
            if (visible(ry, 16, y, vBot)) {
                Ui.sectionHeader(g, font, Component.translatable("spixyadmin.player.friends.tpa_section"),
                        cx, ry, cw - 10, openP * en(Math.min(n, 10)));
            }
            ry += 16;
            n++;
            for (var r : tpaIn) {
                if (visible(ry, rowH, y, vBot)) {
                    // Teleport request rows reuse requestRow with a sub-line; accept and decline
                    // send TPA packets keyed by the requester id.
                    n = requestRow(g, cx, ry, cw, openP, n, r.name(), ClientPlayerData.remainNow(r.remainSec()),
                            Component.translatable("spixyadmin.player.friends.tpa_wants"), "ta:" + r.id(),
                            () -> Net.toServer(new C2STpa(C2STpa.Op.ACCEPT, r.id())), "td:" + r.id(),
                            () -> Net.toServer(new C2STpa(C2STpa.Op.DECLINE, r.id())));
                }
                ry += rowH;
            }
            ry += 6;
        }
        if (!out.isEmpty()) {
            if (visible(ry, 16, y, vBot)) {
                Ui.sectionHeader(g, font, Component.translatable("spixyadmin.player.friends.out_section"),
                        cx, ry, cw - 10, openP * en(Math.min(n, 10)));
            }
            ry += 16;
            n++;
            for (var o : out) {
                // Outgoing requests offer only cancel, which sends at once without confirmation.
                if (!visible(ry, rowH, y, vBot)) {
                    ry += rowH;
                    continue;
                }
                float a = openP * en(Math.min(n, 11));
                Ui.card(g, cx, ry, cw - 8, 27, a, false);
                Ui.playerHead(g, font, o.id(), o.name(), cx + 7, ry + 5, 17, nameColor(o.name()), a * 0.85f);
                Ui.label(g, font, Component.literal(clip(o.name(), cw - 150)), cx + 31, ry + 9, Theme.TEXT, a);
                String zid = "fo:" + o.id();
                Ui.button(g, font, cx + cw - 84, ry + 4, 72, 18, Component.translatable("spixyadmin.player.friends.cancel"),
                        hoverOf(zid), a, false, true, isPressed(zid));
                zone(zid, cx + cw - 84, ry + 4, 72, 18, () -> {
                    Net.toServer(new C2SFriend(C2SFriend.Op.CANCEL, o.id()));
                    click(0.95f);
                }, true);
                ry += rowH;
                n++;
            }
        }
        g.disableScissor();
        listChrome(g, "reqs", cx, y, cw, vBot, openP, browse);
    }

    /** Строка входящего запроса с двумя действиями. */
    private int requestRow(GuiGraphics g, int cx, int y, int cw, float openP, int n, String name, int remain,
            Component sub, String acceptId, Runnable accept, String declineId, Runnable decline) {
        // One incoming request: avatar, name (raised when a sub-line is present), an expiry chip,
        // and accept and decline zones that run the given action and then play a click. Returns n
        // + 1 for the caller's stagger counter.
        float a = openP * en(Math.min(n, 11));
        Ui.card(g, cx, y, cw - 8, 27, a, false);
        Ui.avatar(g, font, name, cx + 7, y + 5, 17, nameColor(name), a);
        Ui.label(g, font, Component.literal(clip(name, 90)), cx + 31, y + (sub == null ? 9 : 4), Theme.TEXT, a);
        if (sub != null) {
            Ui.label(g, font, sub, cx + 31, y + 15, Theme.TEXT_FAINT, a * 0.85f);
        }
        if (remain > 0) {
            Component left = Component.literal(fmtCd(remain));
            // The expiry chip ends 152 px from the right edge, just left of the accept button at
            // cw - 148, and turns red at 10 seconds or less.
            Ui.chip(g, font, left, cx + cw - 152 - Ui.chipWidth(font, left), y + 7, remain <= 10 ? Theme.DANGER : Theme.WARN, a);
        }
        Ui.button(g, font, cx + cw - 148, y + 4, 66, 18, Component.translatable("spixyadmin.player.friends.accept"),
                hoverOf(acceptId), a, true, true, isPressed(acceptId));
        zone(acceptId, cx + cw - 148, y + 4, 66, 18, () -> {
            accept.run();
            click(1.15f);
        }, true);
        Ui.buttonDanger(g, font, cx + cw - 78, y + 4, 66, 18, Component.translatable("spixyadmin.player.friends.decline"),
                hoverOf(declineId), a, true);
        zone(declineId, cx + cw - 78, y + 4, 66, 18, () -> {
            decline.run();
            click(0.9f);
        }, true);
        return n + 1;
    }

    /* ─────────────────────────────────────────── groups ─── */

    private void renderGroups(GuiGraphics g, int cx, int cy, int cw, int ch, float openP, long dtMs, long now,
            S2CPlayerState data, boolean noModal) {
        // Groups tab: an optional invites section, then the group list where at most one group is
        // expanded to show members and actions. All of it scrolls above a fixed create row in the
        // bottom 42 px.
        UUID me = selfId();
        int zoneH = ch - 42;
        int zoneY = cy;
        java.util.List<S2CPlayerState.ReqDto> invites = data.groupInvites();
        java.util.List<S2CPlayerState.GroupDto> groups = data.groups();

        int rowH = 30;
        int inviteH = 30;
        int headH = 16;

        /* высота всего контента — приглашения + группы; раскрытые группы
           добавляют строки участников */
        int contentH = 0;
        // The content height mirrors the drawing below. An expanded group adds 24 px per member
        // plus 26 px for the action row and 4 px of padding, so a 3-member group expands by 102
        // px.
        if (!invites.isEmpty()) {
            contentH += headH + invites.size() * inviteH + 6;
        }
        // The list header is always counted, and with no groups a 30 px placeholder follows it.
        contentH += headH + (groups.isEmpty() ? 30 : 0);
        for (var grp : groups) {
            contentH += rowH;
            if (grp.id().equals(expandedGroup)) {
                contentH += grp.members().size() * 24 + 26 + 4;
            }
        }

        float[] browse = scrollOf("groups");
        browse[2] = Math.max(0, contentH - zoneH);
        browse[0] = Anim.approach(browse[0], Math.min(browse[1], browse[2]), dtMs, 0.020f);
        g.enableScissor(cx, zoneY, cx + cw, zoneY + zoneH);
        int ry = zoneY - Math.round(browse[0]);
        int n = 0;

        if (!invites.isEmpty()) {
            if (visible(ry, headH, zoneY, zoneY + zoneH)) {
                Ui.sectionHeader(g, font, Component.translatable("spixyadmin.player.groups.invites"), cx, ry, cw - 10, openP * en(n));
            }
            ry += headH;
            n++;
            for (var inv : invites) {
                if (visible(ry, inviteH, zoneY, zoneY + zoneH)) {
                    n = requestRow(g, cx, ry, cw, openP, n, inv.name(), ClientPlayerData.remainNow(inv.remainSec()),
                            null, "ga:" + inv.id(), () -> Net.toServer(new C2SGroup(C2SGroup.Op.ACCEPT, inv.id(), null, "")),
                            "gd:" + inv.id(), () -> Net.toServer(new C2SGroup(C2SGroup.Op.DECLINE, inv.id(), null, "")));
                }
                ry += inviteH;
            }
            ry += 6;
        }

        if (visible(ry, headH, zoneY, zoneY + zoneH)) {
            Ui.sectionHeader(g, font, Component.translatable("spixyadmin.player.groups.list", groups.size()),
                    cx, ry, cw - 10, openP * en(Math.min(n, 10)));
        }
        ry += headH;
        n++;
        if (groups.isEmpty()) {
            if (visible(ry, 24, zoneY, zoneY + zoneH)) {
                Ui.label(g, font, Component.translatable("spixyadmin.player.groups.empty"), cx + 4, ry + 2, Theme.TEXT_DIM, openP);
                Ui.label(g, font, Component.translatable("spixyadmin.player.groups.empty_hint"), cx + 4, ry + 14, Theme.TEXT_FAINT, openP * 0.8f);
            }
            ry += 30;
        }

        for (var grp : groups) {
            boolean expanded = grp.id().equals(expandedGroup);
            // Ownership compares the local player id with the group's owner; it decides whether
            // kick buttons appear and whether the action is disband or leave.
            boolean owner = me != null && me.equals(grp.owner());
            // Card height is 27 px collapsed, plus the expansion block when expanded. Rows advance
            // by grpH + 3, i.e. 30 px when collapsed, matching rowH in contentH.
            int grpH = rowH - 3 + (expanded ? grp.members().size() * 24 + 26 + 4 : 0);

            // Visibility is tested on the whole card including its members, so a partly visible
            // expanded group is drawn in full and clipped by the scissor.
            if (!visible(ry, grpH + 3, zoneY, zoneY + zoneH)) {
                ry += grpH + 3;
                n++;
                continue;
            }

            float a = openP * en(Math.min(n, 8));
            boolean hv = hoverOf("gr:" + grp.id()) > 0.3f;
            Ui.card(g, cx, ry, cw - 8, grpH, a, expanded || hv);

            Ui.avatar(g, font, grp.name(), cx + 7, ry + 4, 17, nameColor(grp.name()), a);
            Ui.label(g, font, Component.literal(clip(grp.name(), 96)), cx + 31, ry + 5, Theme.TEXT, a);
            // The chip x uses the name width capped at 96, the same limit clip() applied, so the
            // chip follows the clipped label.
            int chipX = cx + 31 + Math.min(font.width(grp.name()), 96) + 6;
            Component cnt = Component.translatable("spixyadmin.player.groups.members", grp.members().size());
            Ui.chip(g, font, cnt, chipX, ry + 4, Theme.ACCENT2, a);
            chipX += Ui.chipWidth(font, cnt) + 4;
            if (owner) {
                Ui.chip(g, font, Component.translatable("spixyadmin.player.groups.owner"), chipX, ry + 4, Theme.ACCENT, a);
            }
            Ui.icon(g, expanded ? Ui.Icon.CROSS : Ui.Icon.PLUS, cx + cw - 28, ry + 8, 11,
                    hoverOf("gr:" + grp.id()) > 0.3f ? Theme.ACCENT : Theme.TEXT_FAINT, a);
            // The header zone toggles expansion. expandedGroup holds a single id, so expanding one
            // group collapses any other. The expanded flag is captured at draw time, so a click
            // acts on the state that was shown.
            zone("gr:" + grp.id(), cx, ry, cw - 8, rowH - 3, () -> {
                expandedGroup = expanded ? null : grp.id();
                click(expanded ? 0.95f : 1.08f);
            }, true);

            if (expanded) {
                // Member rows start below the header after a 1 px divider and a 3 px gap; each
                // member takes 24 px.
                int my = ry + rowH - 3;
                g.fill(cx + 8, my, cx + cw - 16, my + 1, Theme.argb(a * 0.4f, Theme.BORDER));
                my += 3;
                for (var m : grp.members()) {
                    boolean isOwner = m.id().equals(grp.owner());
                    Ui.playerHead(g, font, m.id(), m.name(), cx + 12, my + 3, 15, nameColor(m.name()),
                            a * (m.online() ? 1f : 0.65f));
                    Ui.liveDot(g, cx + 23, my + 13, m.online() ? Theme.SUCCESS : Theme.TEXT_FAINT,
                            m.online() ? now : -1L, a);
                    Ui.label(g, font, Component.literal(clip(m.name(), cw - 160)),
                            cx + 33, my + 7, m.online() ? Theme.TEXT : Theme.TEXT_DIM, a);
                    int mx2 = cx + 33 + Math.min(font.width(m.name()), cw - 160) + 6;
                    if (isOwner) {
                        Ui.chip(g, font, Component.translatable("spixyadmin.player.groups.owner"), mx2, my + 5, Theme.ACCENT, a);
                        /* у главы нет кнопки исключения — поясняем подсказкой */
                        zone("gm:" + grp.id() + m.id(), cx + 10, my, cw - 60, 24 - 2, () -> {}, false,
                                () -> java.util.List.<Component>of(
                                        Component.translatable("spixyadmin.player.groups.owner_tip")));
                    }
                    // Kick buttons appear only for the owner and never on the owner's own row;
                    // kicking goes through the confirm modal.
                    if (owner && !isOwner) {
                        String kid = "gk:" + grp.id() + m.id();
                        float d = hoverOf(kid);
                        Ui.fillRounded(g, cx + cw - 38, my + 3, 18, 16, 4,
                                Theme.argb(a * (0.4f + 0.3f * d), d > 0.3f ? Theme.mix(Theme.BTN, Theme.DANGER, 0.35f) : Theme.BTN));
                        Ui.icon(g, Ui.Icon.CROSS, cx + cw - 35, my + 5, 12, d > 0.3f ? Theme.DANGER : Theme.TEXT_DIM, a);
                        zone(kid, cx + cw - 38, my + 3, 18, 16, () -> confirm(
                                        Component.translatable("spixyadmin.player.groups.kick_title", m.name()),
                                        Component.translatable("spixyadmin.player.groups.kick_text"),
                                        Component.translatable("spixyadmin.player.groups.kick"),
                                        () -> Net.toServer(new C2SGroup(C2SGroup.Op.KICK, grp.id(), m.id(), ""))), true,
                                () -> java.util.List.of(Component.translatable("spixyadmin.player.groups.kick")));
                    }
                    my += 24;
                }

                /* действия группы */
                java.util.List<S2CPlayerState.FriendDto> invitable = invitableFriends(data, grp);
                boolean canInvite = !invitable.isEmpty();
                String invId = "gi:" + grp.id();
                Ui.button(g, font, cx + 12, my + 2, 92, 18, Component.translatable("spixyadmin.player.groups.invite"),
                        hoverOf(invId), a, true, canInvite, isPressed(invId));
                // Opening the invite modal stores the group id and name; the modal then lists
                // invitable friends from the fresh state on every frame.
                zone(invId, cx + 12, my + 2, 92, 18, () -> {
                    inviteGroup = grp.id();
                    inviteGroupName = grp.name();
                    openModal(Modal.INVITE);
                }, canInvite, () -> canInvite
                        ? java.util.List.of(
                        Component.translatable("spixyadmin.player.groups.invite_only_friends"))
                        : java.util.List.of(Component.translatable("spixyadmin.player.groups.invite_nobody")));

                /* роспуск — только главе, остальным — выход */
                if (owner) {
                    // Owners get disband instead of leave; both are confirmed through the modal
                    // before the packet is sent.
                    String disbandId = "gx:" + grp.id();
                    Ui.buttonDanger(g, font, cx + cw - 106, my + 2, 92, 18,
                            Component.translatable("spixyadmin.player.groups.disband"), hoverOf(disbandId), a, true);
                    zone(disbandId, cx + cw - 106, my + 2, 92, 18, () -> confirm(
                                    Component.translatable("spixyadmin.player.groups.disband_title", grp.name()),
                                    Component.translatable("spixyadmin.player.groups.disband_text"),
                                    Component.translatable("spixyadmin.player.groups.disband"),
                                    () -> Net.toServer(new C2SGroup(C2SGroup.Op.DISBAND, grp.id(), null, ""))), true,
                            () -> java.util.List.of(Component.translatable("spixyadmin.player.groups.owner_tip")));
                } else {
                    String leaveId = "gl:" + grp.id();
                    Ui.buttonDanger(g, font, cx + cw - 106, my + 2, 92, 18,
                            Component.translatable("spixyadmin.player.groups.leave"), hoverOf(leaveId), a, true);
                    zone(leaveId, cx + cw - 106, my + 2, 92, 18, () -> confirm(
                            Component.translatable("spixyadmin.player.groups.leave_title", grp.name()),
                            Component.translatable("spixyadmin.player.groups.leave_text"),
                            Component.translatable("spixyadmin.player.groups.leave"),
                            () -> Net.toServer(new C2SGroup(C2SGroup.Op.LEAVE, grp.id(), null, ""))), true);
                }
            }

            ry += grpH + 3;
            n++;
        }
        g.disableScissor();
        listChrome(g, "groups", cx, zoneY, cw, zoneY + zoneH, openP, browse);

        /* нижняя строка — создание */
        int fy = zoneY + zoneH + 6;
        // Counts the groups owned by the local player, shown next to the create button.
        int ownCount = 0;
        for (var grp : groups) {
            if (me != null && me.equals(grp.owner())) {
                ownCount++;
            }
        }
        Ui.card(g, cx, fy, cw - 8, 34, openP, false);
        Ui.icon(g, Ui.Icon.PLUS, cx + 9, fy + 11, 11, Theme.SUCCESS, openP);
        if (noModal) {
            groupNameField.setX(cx + 26);
            groupNameField.setY(fy + 9);
            groupNameField.setWidth(Math.max(80, cw - 240));
            groupNameField.setVisible(true);
        }
        Ui.labelRight(g, font, Component.translatable("spixyadmin.player.groups.owned", ownCount),
                cx + cw - 108, fy + 13, Theme.TEXT_FAINT, openP * 0.85f);
        String crId = "grp_new";
        Ui.button(g, font, cx + cw - 100, fy + 7, 86, 20, Component.translatable("spixyadmin.player.groups.create"),
                hoverOf(crId), openP, true, true, isPressed(crId));
        // Create is always enabled; submitGroup itself ignores an empty name.
        zone(crId, cx + cw - 100, fy + 7, 86, 20, this::submitGroup, true);
    }

    /**
     * Friends who are not yet members, in friend-list order; offline friends are included.
     */
    private java.util.List<S2CPlayerState.FriendDto> invitableFriends(S2CPlayerState data, S2CPlayerState.GroupDto grp) {
        java.util.List<S2CPlayerState.FriendDto> out = new java.util.ArrayList<>();
        for (var f : data.friends()) {
            boolean in = false;
            for (var m : grp.members()) {
                if (m.id().equals(f.id())) {
                    in = true;
                    break;
                }
            }
            if (!in) {
                out.add(f);
            }
        }
        return out;
    }

    /**
     * Sends CREATE with a trimmed, non-empty name and clears the field; empty input sends nothing
     * and plays no sound.
     */
    private void submitGroup() {
        if (groupNameField == null) {
            return;
        }
        String name = groupNameField.getValue().trim();
        if (name.isEmpty()) {
            return;
        }
        Net.toServer(new C2SGroup(C2SGroup.Op.CREATE, null, null, name));
        groupNameField.setValue("");
        click(1.1f);
    }

    /* ─────────────────────────────────────────── settings ─── */

    private void renderSettings(GuiGraphics g, int cx, int cy, int cw, int ch, float openP, long dtMs) {
        /* настройки скроллятся, если не влезают в панель */
        float[] cfgBrowse = scrollOf("set");
        // Settings scroll the same way as the perks page: the height is known only after layout,
        // so the maximum computed at the end bounds the next frame.
        cfgBrowse[0] = Anim.approach(cfgBrowse[0], Math.min(cfgBrowse[1], cfgBrowse[2]), dtMs, 0.020f);
        g.enableScissor(cx, cy, cx + cw, cy + ch);
        int y = cy - Math.round(cfgBrowse[0]);
        int vTop = cy;
        int vBot = cy + ch;
        int i = 0;

        if (visible(y, 14, vTop, vBot)) {
            Ui.sectionHeader(g, font, Component.translatable("spixyadmin.player.settings.chat_section"),
                    cx, y, cw - 10, openP * en(i));
        }
        i++;
        y += 16;
        // Each toggle writes its new value to ClientPrefs when clicked, and the getter is read
        // again on the next frame to draw it.
        y = toggleCard(g, cx, y, cw, "set_vc", i++, openP, dtMs,
                Component.translatable("spixyadmin.player.settings.vanilla_chat"),
                Component.translatable("spixyadmin.player.settings.vanilla_chat_sub"),
                ClientPrefs.useVanillaChat(), ClientPrefs::setUseVanillaChat, vTop, vBot);

        /* степперы прозрачности и ширины чата */
        if (visible(y, 26, vTop, vBot)) {
            float a = openP * en(i);
            Ui.card(g, cx, y, cw - 8, 24, a, false);
            Ui.label(g, font, Component.translatable("spixyadmin.player.settings.chat_opacity"), cx + 10, y + 8, Theme.TEXT, a);
            // Opacity steps by 0.05, with minus enabled only above 0.301 and plus only below
            // 0.999. The slack absorbs floating-point drift: 0.35 minus 0.05 lands near 0.30, and
            // since 0.30 > 0.301 is false, the minus button disables there instead of allowing
            // 0.25.
            double op = ClientPrefs.chatOpacity();
            stepper(g, cx + cw - 118, y + 4, "set_op",
                    Math.round(op * 100) + "%", a, op > 0.301, op < 0.999,
                    () -> ClientPrefs.setChatOpacity(ClientPrefs.chatOpacity() - 0.05),
                    () -> ClientPrefs.setChatOpacity(ClientPrefs.chatOpacity() + 0.05));
        }
        i++;
        y += 28;

        if (visible(y, 26, vTop, vBot)) {
            float a = openP * en(i);
            Ui.card(g, cx, y, cw - 8, 24, a, false);
            Ui.label(g, font, Component.translatable("spixyadmin.player.settings.chat_width"), cx + 10, y + 8, Theme.TEXT, a);
            // Width steps by 10 between 140 and 260. At 150, minus gives 140, after which w > 140
            // is false and minus is disabled.
            int w = ClientPrefs.chatWidth();
            stepper(g, cx + cw - 118, y + 4, "set_cw", String.valueOf(w), a, w > 140, w < 260,
                    () -> ClientPrefs.setChatWidth(ClientPrefs.chatWidth() - 10),
                    () -> ClientPrefs.setChatWidth(ClientPrefs.chatWidth() + 10));
        }
        i++;
        y += 32;

        if (visible(y, 14, vTop, vBot)) {
            Ui.sectionHeader(g, font, Component.translatable("spixyadmin.player.settings.fx_section"),
                    cx, y, cw - 10, openP * en(i));
        }
        i++;
        y += 16;
        // Effect toggles change ClientPrefs, and render copies those values into Theme at the
        // start of every frame, so the panel reacts on the next frame.
        y = toggleCard(g, cx, y, cw, "set_anim", i++, openP, dtMs,
                Component.translatable("spixyadmin.player.settings.animations"), null,
                ClientPrefs.animations(), ClientPrefs::setAnimations, vTop, vBot);
        y = toggleCard(g, cx, y, cw, "set_glow", i++, openP, dtMs,
                Component.translatable("spixyadmin.player.settings.glow"), null,
                ClientPrefs.glow(), ClientPrefs::setGlow, vTop, vBot);
        y = toggleCard(g, cx, y, cw, "set_snd", i++, openP, dtMs,
                Component.translatable("spixyadmin.player.settings.sounds"), null,
                ClientPrefs.sounds(), ClientPrefs::setSounds, vTop, vBot);

        if (visible(y, 14, vTop, vBot)) {
            Ui.sectionHeader(g, font, Component.translatable("spixyadmin.player.settings.tab_section"),
                    cx, y, cw - 10, openP * en(i));
        }
        i++;
        y += 16;
        y = toggleCard(g, cx, y, cw, "set_vt", i++, openP, dtMs,
                Component.translatable("spixyadmin.player.settings.vanilla_tab"),
                Component.translatable("spixyadmin.player.settings.vanilla_tab_sub"),
                ClientPrefs.useVanillaTab(), ClientPrefs::setUseVanillaTab, vTop, vBot);

        g.disableScissor();
        cfgBrowse[2] = Math.max(0, y + Math.round(cfgBrowse[0]) - (cy + ch) + 4);
        listChrome(g, "set", cx, cy, cw, cy + ch, openP, cfgBrowse);
    }

    /**
     * The card is 24 px tall, or 32 px with a sub-line, plus a 4 px gap; off-screen cards return
     * the same step without drawing. The toggle is centred vertically and its zone pads 3 px
     * around it. A click flips the value captured at draw time and plays a lower pitch when
     * switching off.
     */
    private int toggleCard(GuiGraphics g, int cx, int y, int cw, String id, int idx, float openP, long dtMs,
            Component title, Component sub, boolean on, Consumer<Boolean> setter,
            int vTop, int vBot) {
        int h = sub == null ? 24 : 32;
        if (!visible(y, h + 2, vTop, vBot)) {
            return y + h + 4;
        }
        float a = openP * en(idx);
        Ui.card(g, cx, y, cw - 8, h, a, false);
        Ui.label(g, font, title, cx + 10, y + 8, Theme.TEXT, a);
        if (sub != null) {
            Ui.label(g, font, sub, cx + 10, y + 19, Theme.TEXT_FAINT, a * 0.85f);
        }
        Ui.toggle(g, cx + cw - 44, y + (h - 13) / 2, knobOf(id, on, dtMs), on, hoverOf(id), a);
        zone(id, cx + cw - 48, y + (h - 13) / 2 - 3, 34, 19, () -> {
            setter.accept(!on);
            click(on ? 0.9f : 1.15f);
        }, true);
        return y + h + 4;
    }

    /**
     * Layout: a 16 px minus button at x, then a value slot at least 46 px wide (text width plus
     * 12) starting at x + 20 with the text centred, then the plus button after the slot.
     */
    private void stepper(GuiGraphics g, int x, int y, String id, String value, float a,
            boolean canMinus, boolean canPlus, Runnable minus, Runnable plus) {
        smallBtn(g, x, y, id + "-", "\u2212", a, canMinus, minus);
        int w = Math.max(46, font.width(value) + 12);
        /* значение — по центру между кнопками */
        int vx = x + 20 + (w - font.width(value)) / 2;
        g.drawString(font, value, vx, y + 4, Theme.argb(a, Theme.TEXT), false);
        smallBtn(g, x + 20 + w, y, id + "+", "+", a, canPlus, plus);
    }

    /**
     * Square 16 px button. A disabled one stays faint and registers a disabled zone, so it neither
     * reacts to clicks nor brightens on hover.
     */
    private void smallBtn(GuiGraphics g, int x, int y, String id, String glyph, float a, boolean enabled, Runnable act) {
        float hv = hoverOf(id);
        Ui.fillRounded(g, x, y, 16, 16, 4,
                Theme.argb(a * (enabled ? 0.6f + 0.3f * hv : 0.25f), enabled && hv > 0.3f ? Theme.BTN_HOT : Theme.BTN));
        g.drawString(font, glyph, x + (16 - font.width(glyph)) / 2, y + 4, Theme.argb(a, enabled ? Theme.TEXT : Theme.TEXT_FAINT), false);
        zone(id, x, y, 16, 16, () -> {
            act.run();
            click(1.05f);
        }, enabled);
    }

    /* ─────────────────────────────────────────── modal ─── */

    private void openModal(Modal m) {
        // Opening resets the modal list's scroll and cancels any fade-out in progress; render
        // drops the tab's zones while a modal is open.
        modal = m;
        modalOpenedAt = Anim.now();
        modalClosing = false;
        float[] s = scrollOf("modal");
        s[1] = 0;
        s[0] = 0;
        click(0.95f);
    }

    /**
     * Does nothing when no modal is open or it is already closing; renderModal finishes the close
     * after 100 ms.
     */
    private void closeModal() {
        if (modal == Modal.NONE || modalClosing) {
            return;
        }
        modalClosing = true;
        modalCloseStartedAt = Anim.now();
    }

    /**
     * Confirmation flow: store the texts and the deferred action, then open the modal. The action
     * runs only from the confirm button.
     */
    private void confirm(Component title, Component text, Component cta, Runnable action) {
        confirmTitle = title;
        confirmText = text;
        confirmCta = cta;
        confirmAction = action;
        openModal(Modal.CONFIRM);
    }

    /**
     * When closing, p runs from 1 to 0 over 100 ms. At 0 the modal is cleared and nothing is drawn
     * or registered, so for that frame the panel has no zones. Opening uses a back-eased progress
     * over 150 ms, clamped before it is used for alpha.
     */
    private void renderModal(GuiGraphics g, float openP, long dtMs, long now) {
        float p;
        if (modalClosing) {
            float k = Anim.progress(modalCloseStartedAt, 100f);
            p = 1f - k;
            if (p <= 0f) {
                modal = Modal.NONE;
                modalClosing = false;
                return;
            }
        } else {
            p = Theme.FX_ANIMATIONS ? Anim.easeOutBack(Anim.progress(modalOpenedAt, 150f)) : 1f;
        }
        float a = openP * Anim.clamp01(p);

        /* затемнение всей панели */
        Ui.fillRounded(g, px0, py0, pw, ph, Theme.RADIUS, Theme.argb(a * 0.45f, 0x000000));

        int mw = 252;
        // The invite modal is up to 210 px tall and at least 40 px shorter than the panel; the
        // confirm modal is a fixed 96 px. Both are 252 px wide and centred in the panel.
        int mh = modal == Modal.INVITE ? Math.min(ph - 40, 210) : 96;
        int mx = px0 + (pw - mw) / 2;
        int my = py0 + (ph - mh) / 2;

        var pose = g.pose();
        pose.pushPose();
        // Scales from 0.94 up to 1 around the modal centre as it opens.
        float ms = 0.94f + 0.06f * Anim.clamp01(p);
        pose.translate(mx + mw / 2f, my + mh / 2f, 0f);
        pose.scale(ms, ms, 1f);
        pose.translate(-(mx + mw / 2f), -(my + mh / 2f), 0f);

        Ui.panel(g, mx, my, mw, mh, a);
        if (modal == Modal.CONFIRM) {
            renderConfirmModal(g, mx, my, mw, mh, a);
        } else if (modal == Modal.INVITE) {
            renderInviteModal(g, mx, my, mw, mh, a, dtMs, now);
        }
        pose.popPose();

        /* карточка глотает клики, клик по затемнению закрывает модалку */
        zones.add(new Zone("modal_card", mx, my, mw, mh, () -> {}, true, null));
        // Added after the buttons that renderConfirmModal or renderInviteModal already registered.
        // Clicks on those buttons hit them first, clicks elsewhere on the card hit the no-op card
        // zone, and only clicks outside the card reach the backdrop, which closes the modal.
        zones.add(new Zone("modal_dim", px0, py0, pw, ph, this::closeModal, true, null));
    }

    /**
     * The body text is wrapped to the card width minus 24 px of margins and cut to two lines of 11
     * px.
     */
    private void renderConfirmModal(GuiGraphics g, int mx, int my, int mw, int mh, float a) {
        Ui.label(g, font, confirmTitle, mx + 12, my + 11, Theme.TEXT, a);
        java.util.List<FormattedCharSequence> lines = font.split(confirmText, mw - 24);
        int ly = my + 27;
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            g.drawString(font, lines.get(i), mx + 12, ly, Theme.argb(a, Theme.TEXT_DIM), false);
            ly += 11;
        }

        // The buttons sit 26 px above the card bottom, each (252 - 30) / 2 = 111 px wide with a 6
        // px gap between them.
        int by = my + mh - 26;
        Ui.button(g, font, mx + 12, by, (mw - 30) / 2, 18, Component.translatable("spixyadmin.cancel"),
                hoverOf("m_cancel"), a, false, true, isPressed("m_cancel"));
        zones.add(new Zone("m_cancel", mx + 12, by, (mw - 30) / 2, 18, this::closeModal, true, null));
        Ui.buttonDanger(g, font, mx + mw / 2 + 3, by, (mw - 30) / 2, 18, confirmCta,
                hoverOf("m_ok"), a, true);
        // Runs the stored action once and clears it so a repeated click cannot send it again, then
        // starts the fade.
        zones.add(new Zone("m_ok", mx + mw / 2 + 3, by, (mw - 30) / 2, 18, () -> {
            if (confirmAction != null) {
                confirmAction.run();
            }
            confirmAction = null;
            closeModal();
            click(1.1f);
        }, true, null));
    }

    /**
     * Invite picker: a title with the clipped group name, a close cross, and a scrolling list of
     * invitable friends where a single click sends INVITE and closes the modal.
     */
    private void renderInviteModal(GuiGraphics g, int mx, int my, int mw, int mh, float a, long dtMs, long now) {
        Ui.label(g, font, Component.translatable("spixyadmin.player.groups.invite_title",
                clip(inviteGroupName, mw - 60)), mx + 12, my + 11, Theme.TEXT, a);
        Ui.icon(g, Ui.Icon.CROSS, mx + mw - 18, my + 10, 9, Theme.TEXT_FAINT, a);
        zones.add(new Zone("inv_close", mx + mw - 22, my + 6, 18, 18, this::closeModal, true, null));

        var data = ClientPlayerData.state();
        // Looks the group up by id in the current state. If it has vanished or the state is
        // missing, the list is empty and the nobody notice is shown.
        S2CPlayerState.GroupDto grp = null;
        if (data != null) {
            for (var gg : data.groups()) {
                if (gg.id().equals(inviteGroup)) {
                    grp = gg;
                    break;
                }
            }
        }
        var invitable = data == null || grp == null ? java.util.List.<S2CPlayerState.FriendDto>of()
                : invitableFriends(data, grp);

        int lt = my + 28;
        int lb = my + mh - 10;
        if (invitable.isEmpty()) {
            Ui.label(g, font, Component.translatable("spixyadmin.player.groups.invite_nobody"), mx + 12, lt + 8, Theme.TEXT_FAINT, a * 0.85f);
            return;
        }
        int rowH = 24;
        float[] browse = scrollOf("modal");
        // The list area runs from 28 px below the card top to 10 px above its bottom, with 24 px
        // rows; in a 210 px modal that is 172 px, so 10 friends scroll up to 68 px.
        browse[2] = Math.max(0, invitable.size() * rowH - (lb - lt));
        browse[0] = Anim.approach(browse[0], Math.min(browse[1], browse[2]), dtMs, 0.020f);

        g.enableScissor(mx + 8, lt, mx + mw - 8, lb);
        int ry = lt - Math.round(browse[0]);
        for (var f : invitable) {
            if (!visible(ry, rowH, lt, lb)) {
                ry += rowH;
                continue;
            }
            boolean hv = hoverOf("gp:" + f.id()) > 0.3f;
            Ui.card(g, mx + 10, ry, mw - 22, 21, a, hv);
            Ui.playerHead(g, font, f.id(), f.name(), mx + 15, ry + 3, 15, nameColor(f.name()),
                    a * (f.online() ? 1f : 0.65f));
            Ui.liveDot(g, mx + 26, ry + 13, f.online() ? Theme.SUCCESS : Theme.TEXT_FAINT,
                    f.online() ? now : -1L, a);
            Ui.label(g, font, Component.literal(clip(f.name(), mw - 90)), mx + 37, ry + 7, Theme.TEXT, a);
            Ui.icon(g, Ui.Icon.PLUS, mx + mw - 30, ry + 5, 11, hv ? Theme.ACCENT : Theme.TEXT_FAINT, a);
            // The ids are copied into locals so the zone sends the group and friend shown in this
            // frame.
            final UUID gid = inviteGroup;
            final UUID fid = f.id();
            zones.add(new Zone("gp:" + f.id(), mx + 10, ry, mw - 22, 21, () -> {
                Net.toServer(new C2SGroup(C2SGroup.Op.INVITE, gid, fid, ""));
                closeModal();
                click(1.1f);
            }, true, null));
            ry += rowH;
        }
        g.disableScissor();
        // The modal draws its own scrollbar instead of calling listChrome and registers it under
        // the modal id, which mouseScrolled also uses while the invite modal is open.
        if (browse[2] > 0) {
            Ui.scrollbar(g, mx + mw - 13, lt, lb, browse[0], browse[2], a);
            bars.add(new Bar("modal", mx + mw - 13, lt, lb));
        }
    }

    /* ─────────────────────────────────────────── toast ─── */

    private void renderToast(GuiGraphics g, float openP, int cw) {
        // Result toast. ClientAdminData holds the last server result, and a changed timestamp
        // starts a 2.6 s toast and, with sounds on, plays one sound. A timestamp of zero or below
        // means there is no result yet.
        long at = ClientAdminData.lastResultAt;
        if (at <= 0) {
            return;
        }
        if (at != lastResultAt) {
            lastResultAt = at;
            toastSeenAt = Anim.now();
            if (Theme.FX_SOUNDS) {
                boolean ok = ClientAdminData.lastResultOk;
                // A successful result with code tp_ok gets the level-up sound at high pitch and
                // low volume; every other result gets a click, pitched higher for success.
                if (ok && "tp_ok".equals(ClientAdminData.lastResultCode)) {
                    /* успешный тп — тихий высокий звук level-up */
                    Minecraft.getInstance().getSoundManager().play(
                            SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.8f, 0.35f));
                } else {
                    Minecraft.getInstance().getSoundManager().play(
                            SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, ok ? 1.3f : 0.7f));
                }
            }
        }
        long dt = Anim.now() - toastSeenAt;
        if (dt > 2600) {
            return;
        }
        // Fades in over 160 ms, holds, then fades out between 2300 and 2600 ms; at dt = 2450 the
        // fade-out factor is 1 - 150/300 = 0.5.
        float in = Anim.easeOutCubic(Anim.clamp01(dt / 160f));
        float out = dt > 2300 ? 1f - Anim.clamp01((dt - 2300) / 300f) : 1f;
        float a = openP * in * out;
        boolean ok = ClientAdminData.lastResultOk;
        // The message is looked up from the result code, e.g. spixyadmin.result.tp_ok.
        Component msg = Component.translatable("spixyadmin.result." + ClientAdminData.lastResultCode);
        // Toast width is the message width capped at cw + 40, plus 30 px for the colour bar and
        // icon. The toast is right-aligned 12 px inside the panel and slides down 8 px as it
        // appears.
        int tw = Math.min(font.width(msg), cw + 40) + 30;
        int tx = px0 + pw - tw - 12;
        int ty = py0 + HEADER_H + 6 - Math.round(8f * (1f - in));
        Ui.shadow(g, tx, ty, tw, 20, a * 0.7f);
        Ui.fillRounded(g, tx, ty, tw, 20, 5, Theme.argb(a * 0.96f, ok ? 0x14351F : 0x3A1520));
        Ui.fillRounded(g, tx, ty, 3, 20, 1, Theme.argb(a, ok ? Theme.SUCCESS : Theme.DANGER));
        Ui.icon(g, ok ? Ui.Icon.CHECK : Ui.Icon.CROSS, tx + 7, ty + 5, 10, ok ? Theme.SUCCESS : Theme.DANGER, a);
        g.drawString(font, Component.literal(clip(msg.getString(), tw - 28)), tx + 21, ty + 6, Theme.argb(a, 0xE6E8EF), false);
    }

    /* ─────────────────────────────────────────── input ─── */

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Handles left clicks only. Scrollbar strips take priority and start a drag that jumps
        // straight to the click position. Otherwise the first enabled zone under the cursor is
        // marked pressed and its action runs. Both lists come from the last rendered frame.
        if (button == 0) {
            for (Bar bar : bars) {
                if (Ui.inside(mx, my, bar.x() - 3, bar.top(), 8, bar.bottom() - bar.top())) {
                    draggingBar = bar.listId();
                    dragScrollTo(bar, my);
                    return true;
                }
            }
            for (Zone zn : zones) {
                if (zn.enabled() && Ui.inside(mx, my, zn.x(), zn.y(), zn.w(), zn.h())) {
                    pressedZone = zn.id();
                    zn.action().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Any release ends both the pressed look and any scrollbar drag.
        pressedZone = null;
        draggingBar = null;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // A drag continues only while a bar with that id exists in the last frame's list.
        if (draggingBar != null) {
            for (Bar bar : bars) {
                if (bar.listId().equals(draggingBar)) {
                    dragScrollTo(bar, my);
                    return true;
                }
            }
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    /**
     * Maps the cursor's position along the strip to a target offset: with a 200 px strip, the
     * cursor 50 px below its top and a maximum of 120, the target becomes 30. Nothing happens when
     * the list does not overflow.
     */
    private void dragScrollTo(Bar bar, double my) {
        float[] s = scrollOf(bar.listId());
        int span = bar.bottom() - bar.top();
        if (span <= 0 || s[2] <= 0) {
            return;
        }
        s[1] = s[2] * Anim.clamp01((float) ((my - bar.top()) / span));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // The wheel scrolls the invite list while it is open, nothing while a confirm modal is
        // open, and otherwise the active tab's list. Each unit of dy moves the target 26 px,
        // clamped to the range from 0 to the maximum, and the event is always consumed.
        String id = modal != Modal.NONE
                ? (modal == Modal.INVITE ? "modal" : null)
                : activeListId();
        if (id != null) {
            float[] s = scrollOf(id);
            s[1] = Math.max(0, Math.min(s[2], s[1] - (float) dy * 26f));
        }
        return true;
    }

    /**
     * These ids must match the ones the renderers pass to scrollOf and listChrome; a different id
     * would make the wheel move a list that is never drawn.
     */
    private String activeListId() {
        return switch (visibleTab()) {
            case OVERVIEW -> "ov";
            case ADVENTURES -> "adventures";
            case TERRITORIES -> "territories";
            case PERKS -> "perks";
            case KITS -> "kits";
            case HOMES -> "homes";
            case FRIENDS -> friendsSub == 0 ? "friends" : "reqs";
            case GROUPS -> "groups";
            case SETTINGS -> "set";
        };
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int mods) {
        // Key 256 closes an open modal first, and only when no modal is open does it start closing
        // the panel.
        if (key == 256) {
            if (modal != Modal.NONE) {
                closeModal();
                return true;
            }
            startClose();
            return true;
        }
        // Keys 257 and 335 submit the focused, visible home or group name field, but only when no
        // modal is open.
        if ((key == 257 || key == 335) && modal == Modal.NONE) {
            if (homeNameField != null && homeNameField.isFocused() && homeNameField.isVisible()) {
                submitHome();
                return true;
            }
            if (groupNameField != null && groupNameField.isFocused() && groupNameField.isVisible()) {
                submitGroup();
                return true;
            }
        }
        return super.keyPressed(key, scanCode, mods);
    }

    @Override
    public void onClose() {
        startClose();
    }

    /**
     * Idempotent: repeated requests during the fade do not restart it.
     */
    private void startClose() {
        if (closing) {
            return;
        }
        closing = true;
        closeStartedAt = Anim.now();
        click(0.9f);
    }

    /* ─────────────────────────────────────────── helpers ─── */

    /**
     * Маски затухания по краям и скроллбар для прокручиваемого списка;
     * ручка регистрируется для перетаскивания.
     */
    private void listChrome(GuiGraphics g, String id, int cx, int cy, int cw, int vBot, float openP, float[] s) {
        // Lists that fit get no fades, no scrollbar and no draggable bar. Otherwise the top fade
        // shows once more than 1 px is scrolled, and the bottom fade while more than 1 px remains
        // below.
        if (s[2] <= 0) {
            return;
        }
        if (s[0] > 1) {
            Ui.fadeMask(g, cx, cy, cw - 8, 7, true, openP);
        }
        if (s[0] < s[2] - 1) {
            Ui.fadeMask(g, cx, vBot - 7, cw - 8, 7, false, openP);
        }
        int right = cx + cw - 4;
        Ui.scrollbar(g, right, cy, vBot, s[0], s[2], openP);
        bars.add(new Bar(id, right, cy, vBot));
    }

    /**
     * Zones must be registered during render; they are discarded at the start of the next frame.
     */
    private void zone(String id, int x, int y, int w, int h, Runnable action, boolean enabled) {
        zones.add(new Zone(id, x, y, w, h, action, enabled, null));
    }

    private void zone(String id, int x, int y, int w, int h, Runnable action, boolean enabled,
            Supplier<java.util.List<Component>> tip) {
        zones.add(new Zone(id, x, y, w, h, action, enabled, tip));
    }

    private float hoverOf(String id) {
        return hover.getOrDefault(id, 0f);
    }

    /**
     * Returns the live array, creating one filled with zeros on first use, so callers change
     * scroll state in place.
     */
    private float[] scrollOf(String id) {
        return scroll.computeIfAbsent(id, k -> new float[]{0, 0, 0});
    }

    /**
     * All click sounds go through here and respect the sounds preference; only the pitch
     * distinguishes actions.
     */
    private void click(float pitch) {
        if (Theme.FX_SOUNDS) {
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, pitch));
        }
    }

    /**
     * The null checks cover calls made before init has created the fields.
     */
    private void hideFields() {
        if (homeNameField != null) {
            homeNameField.setVisible(false);
        }
        if (friendField != null) {
            friendField.setVisible(false);
        }
        if (groupNameField != null) {
            groupNameField.setVisible(false);
        }
    }

    /**
     * Truncates by rendered width, not by characters. Too-wide text keeps as much as fits in maxW
     * minus the ellipsis width and then gets the ellipsis appended; a budget at or below the
     * ellipsis width leaves only the ellipsis, and null gives an empty string.
     */
    private String clip(String s, int maxW) {
        if (s == null) {
            return "";
        }
        if (font.width(s) <= maxW) {
            return s;
        }
        return font.plainSubstrByWidth(s, Math.max(0, maxW - font.width("..."))) + "...";
    }

    /**
     * Человеческое название мира из id. Ванильные миры — переводятся, прочее
     * показываем как есть (без namespace-префикса).
     */
    private static Component dimName(String dimId) {
        String id = dimId == null ? "" : dimId;
        // Drops everything up to the last colon, so minecraft:the_nether becomes the_nether and is
        // translated, while an unknown id such as mymod:sky_realm is shown as sky_realm.
        int colon = id.lastIndexOf(':');
        String key = colon < 0 ? id : id.substring(colon + 1);
        return switch (key) {
            case "overworld", "the_nether", "the_end" -> Component.translatable("spixyadmin.player.dim." + key);
            default -> Component.literal(key);
        };
    }

    /** m:ss или h:mm:ss. */
    private static String fmtCd(int sec) {
        // Formats seconds as m:ss below an hour and h:mm:ss from 3600 up; 125 gives 2:05 and 3725
        // gives 1:02:05. Minutes are not padded in the short form.
        if (sec >= 3600) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", sec / 3600, sec % 3600 / 60, sec % 60);
        }
        return String.format(Locale.ROOT, "%d:%02d", sec / 60, sec % 60);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

}

/*
 * A client-side territory panel that lets a player create regions from a marked selection, browse
 * known regions, edit per-role flags, manage a region's players and, for ops, run staff tools.
 * Each frame render reads fresh snapshots from ClientClaimData and draws the active tab. While
 * drawing, each tab registers the rectangles it painted as click zones, and the zone list is
 * cleared at the start of the next frame, so mouseClicked always hit-tests against the frame last
 * drawn. User actions are sent with Net.toServer as C2S packets. Their outcomes come back through
 * ClientClaimData and are reported as a click sound plus a toast. Closing is two-step: onClose
 * only starts a fade, and render calls setScreen(null) once that fade has run out.
 */
package com.zalrono.admin.territory.client.screen;

import com.mojang.math.Axis;
import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.client.screen.PanelBackdrop;
import com.zalrono.admin.client.screen.PanelLayout;
import com.zalrono.admin.territory.client.ClientClaimData;
import com.zalrono.admin.territory.client.KeyBindings;
import com.zalrono.admin.territory.core.permission.FlagGroup;
import com.zalrono.admin.territory.core.permission.FlagKey;
import com.zalrono.admin.territory.core.permission.FlagState;
import com.zalrono.admin.territory.core.region.RegionType;
import com.zalrono.admin.territory.core.region.Role;
import com.zalrono.admin.territory.core.validation.NameValidator;
import com.zalrono.admin.territory.platform.net.Net;
import com.zalrono.admin.territory.platform.net.RegionDto;
import com.zalrono.admin.territory.platform.net.packet.C2SAdmin;
import com.zalrono.admin.territory.platform.net.packet.C2SCreateRegion;
import com.zalrono.admin.territory.platform.net.packet.C2SRegionAction;
import com.zalrono.admin.territory.platform.net.packet.C2SRequest;
import com.zalrono.admin.territory.platform.net.packet.S2CPlayerList;
import com.zalrono.admin.territory.platform.net.packet.S2CSelectionUpdate;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/**
 * Territory panel: create regions, list own regions, edit role permissions,
 * manage players and (for ops) staff tools.
 */
public final class ClaimScreen extends Screen {

    // animated background behind the panel
    private final PanelBackdrop backdrop = new PanelBackdrop();

    /**
     * The backdrop is closed before super.removed(), so its resources are released whenever this
     * screen is replaced or closed, including when it hands over to the settings screen or the
     * link dialog.
     */
    @Override
    public void removed() {
        backdrop.close();
        super.removed();
    }

    // ==== tabs ====
    private enum Tab {
        /**
         * Each constant's key builds both translation keys, e.g. "mine" gives
         * spixyadmin.territory.tab.mine and spixyadmin.territory.subtitle.mine. SETTINGS never
         * becomes the active tab, because setTab hands it off to a separate screen and returns.
         */
        CREATE("create"), MINE("mine"), PERMS("perms"), PLAYERS("players"), STAFF("staff"), SETTINGS("settings"),
        /** Internal (not in the tab bar) - details and actions for ONE specific region. */
        DETAIL("detail");

        final String key;
        Tab(String key) { this.key = key; }
        Component title() { return Component.translatable("spixyadmin.territory.tab." + key); }
        Component subtitle() { return Component.translatable("spixyadmin.territory.subtitle." + key); }
    }

    /**
     * This order sets the left-to-right layout of the tab bar and the index that drawTabs uses for
     * the underline. DETAIL is left out, so it can only be entered through openDetails or through
     * the resize shortcut in init.
     */
    private static final Tab[] TABS = {Tab.CREATE, Tab.MINE, Tab.PERMS, Tab.PLAYERS, Tab.STAFF, Tab.SETTINGS};

    /**
     * This value decides which render method runs, which edit boxes are visible and how
     * mouseScrolled treats the wheel. It is only changed in setTab, in init and by the op check in
     * render.
     */
    private Tab active = Tab.CREATE;

    // ==== motion ====
    private long openedAt;
    /**
     * Start time of the 140 ms content fade and slide. setTab also copies it into lastScrollAt, so
     * a freshly shown list flashes its scrollbar once before it fades.
     */
    private long tabSwitchAt;
    /**
     * Timestamp of the previous frame. render turns the gap into a delta capped at 64 ms, so a
     * stalled frame cannot make the eased values jump straight to their targets.
     */
    private long lastFrame;
    /** Close: the panel animates out first, then setScreen(null) follows. */
    private boolean closing;
    /**
     * Start of the 110 ms close animation. render compares against it each frame and switches
     * screens once the animation is complete.
     */
    private long closeStartedAt;
    /**
     * The clamped delta of the current frame, stored so that hover(), which is called deep inside
     * the draw helpers, eases with the same step. The initial 16 is only used if hover runs before
     * the first frame.
     */
    private long frameDt = 16;
    /** Time of the last scroll - the scrollbar fades out shortly after it. */
    private long lastScrollAt;

    /**
     * Bounds of the last clicked zone, copied in mouseClicked. They are drawn as a white overlay
     * that fades out over 160 ms. A flashAt of 0 means nothing has been clicked yet, and render
     * skips the overlay.
     */
    private int flashX, flashY, flashW, flashH;
    private long flashAt;

    // ==== panel geometry ====
    private int pw = 364, ph = 254, px, py;

    // ==== tab indicator (transition) ====
    private float indicatorX = -1, indicatorW = 0;

    // ==== hit zones ====
    private final Map<String, Float> hover = new HashMap<>();
    /**
     * Rebuilt from scratch every frame. Order matters: mouseClicked scans from the end, so a zone
     * added later wins where it overlaps one added earlier.
     */
    private final List<Zone> zones = new ArrayList<>();

    /**
     * A clickable rectangle in unscaled screen coordinates paired with its action. Coordinates are
     * recorded before the panel's zoom and slide transforms, so hits match the drawing exactly
     * only once those animations have settled.
     */
    private record Zone(int x, int y, int w, int h, Runnable onClick) {
    }

    // ==== CREATE ====
    private EditBox nameField;

    // ==== MY REGIONS ====
    /** Two-click delete confirmation; expires after 3 s. */
    private UUID pendingDeleteId;
    /**
     * Time of the first delete click. The same row must be clicked again within 3000 ms of this
     * for the DELETE packet to go out; otherwise the click re-arms the confirmation.
     */
    private long pendingDeleteAt;
    /**
     * A transfer is armed per player and per region together, so the confirming second click must
     * hit the same player row while the same region is selected, within 3000 ms of
     * pendingTransferAt.
     */
    private UUID pendingTransferId, pendingTransferRegionId;
    private long pendingTransferAt;
    /**
     * The region shared by the DETAIL, PERMS and PLAYERS tabs. It is only an id, and each frame
     * looks it up again in ClientClaimData, so a region that disappears there reads back as null
     * and the tab shows the no-region label.
     */
    private UUID selectedRegionId;

    // ==== PERMS ====
    private Role permRole = Role.MEMBER;
    /**
     * For each list, the scroll field is the offset actually drawn and eases toward the target set
     * by the wheel. The max field is measured from the content height while rendering and is used
     * to clamp the target.
     */
    private float permScroll, permScrollTarget, maxPermScroll;
    /**
     * The same three-part scroll state for the region list on the MINE tab.
     */
    private float mineScroll, mineScrollTarget, maxMineScroll;

    // ==== PLAYERS ====
    private EditBox playerSearch;
    /**
     * ONLINE lists the players reported by the server. MEMBERS and BANNED split region.members by
     * whether the member's role is BANNED.
     */
    private enum PlayersSub { ONLINE, MEMBERS, BANNED }
    private PlayersSub playersSub = PlayersSub.ONLINE;

    // ==== STAFF ====
    private EditBox staffSearch;
    /**
     * The same three-part scroll state for the staff tab's region list.
     */
    private float staffScroll, staffScrollTarget, maxStaffScroll;
    /**
     * A local mirror that only the bypass button flips. Nothing in this class reads it back from
     * the server, so every new ClaimScreen starts showing bypass as off.
     */
    private boolean bypassOn = false;

    // ==== result toast ====
    private long lastSeenResultAt;

    /**
     * Passes the panel title to Screen. Widgets are built later in init, once width and height are
     * known.
     */
    public ClaimScreen() {
        super(Component.translatable("spixyadmin.territory.title"));
    }

    /**
     * Returning false keeps the game running while the panel is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Screen runs init again on every resize, so all layout is recomputed here and the three edit
     * boxes are re-created. Re-running init also resets the open animation timestamps.
     */
    @Override
    protected void init() {
        long now = Anim.now();
        openedAt = now;
        tabSwitchAt = now;
        lastFrame = now;
        // The panel size comes from PanelLayout.fit and is centred. For example, a 640x360 window
        // with a 364x254 panel gives px = 138 and py = 53.
        PanelLayout layout = PanelLayout.fit(width, height);
        pw = layout.width();
        ph = layout.height();
        px = (width - pw) / 2;
        py = (height - ph) / 2;

        int left = px + 16;
        int fieldW = pw - 16 * 2;

        // The y of 150 is the CREATE position. updateVisibility and renderDetails move this same
        // box to py + 113 while the DETAIL tab is shown.
        nameField = new EditBox(font, left, py + 150, fieldW, 18,
                Component.translatable("spixyadmin.territory.create.name"));
        // The length cap comes from NameValidator.MAX, so the box cannot hold more characters than
        // that constant allows.
        nameField.setMaxLength(NameValidator.MAX);
        nameField.setHint(Component.translatable("spixyadmin.territory.create.name_hint"));
        nameField.setBordered(true);
        addRenderableWidget(nameField);

        playerSearch = new EditBox(font, left, py + 102, fieldW, 15,
                Component.translatable("spixyadmin.territory.players.search"));
        // Player search input is capped at 16 characters. The staff search below allows 32,
        // because it also matches owner names and dimension ids.
        playerSearch.setMaxLength(16);
        playerSearch.setHint(Component.translatable("spixyadmin.territory.players.search"));
        playerSearch.setBordered(true);
        addRenderableWidget(playerSearch);

        staffSearch = new EditBox(font, left, py + 86, fieldW, 15,
                Component.translatable("spixyadmin.territory.staff.search"));
        staffSearch.setMaxLength(32);
        staffSearch.setHint(Component.translatable("spixyadmin.territory.staff.search"));
        staffSearch.setBordered(true);
        addRenderableWidget(staffSearch);

        // a resize of an existing region is in progress - go right to its details
        S2CSelectionUpdate sel = ClientClaimData.selection();
        // If a resize of a region is in progress and that region is already known on the client,
        // the panel opens straight on its details with the name prefilled. If the region is not
        // yet in ClientClaimData, the panel stays on CREATE.
        if (sel != null && sel.resizeId != null) {
            RegionDto region = ClientClaimData.region(sel.resizeId);
            if (region != null) {
                active = Tab.DETAIL;
                selectedRegionId = region.id;
                nameField.setValue(region.name);
            }
        }

        lastScrollAt = now;
        // Both requests are answered asynchronously, so the first frames can draw with whatever
        // region and selection data ClientClaimData held before.
        Net.toServer(new C2SRequest(C2SRequest.Req.MY_REGIONS));
        Net.toServer(new C2SRequest(C2SRequest.Req.SELECTION));

        // This runs last because active may have just been switched to DETAIL, which changes where
        // the name box sits.
        updateVisibility();
    }

    /**
     * The guard turns repeated close requests into no-ops while the fade is running, whether they
     * come from Escape, the open key or the close button. Closing is finished later by render
     * calling reallyClose.
     */
    @Override
    public void onClose() {
        if (closing) return;
        closing = true;
        closeStartedAt = Anim.now();
        // EditBoxes hide immediately (they would paint over the animation)
        if (nameField != null) nameField.visible = false;
        if (playerSearch != null) playerSearch.visible = false;
        if (staffSearch != null) staffSearch.visible = false;
    }

    /**
     * Called only from render once the close progress reaches 1, so the screen is swapped out
     * after the last faded frame.
     */
    private void reallyClose() {
        if (minecraft != null) minecraft.setScreen(null);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // super gets the key first, so Escape and the focused widget are handled before the
        // open-key check. The open key only starts closing if super did not consume the key.
        if (super.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (KeyBindings.OPEN.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return false;
    }

    /**
     * SETTINGS is not a tab here: it opens TerritorySettingsScreen with this screen as the parent,
     * and active stays unchanged.
     */
    private void setTab(Tab tab) {
        if (tab == Tab.SETTINGS) {
            minecraft.setScreen(new TerritorySettingsScreen(this));
            return;
        }
        // Picking the tab that is already active returns at once, so clicking it again neither
        // replays the slide-in nor resets the scroll.
        if (active == tab) return;
        active = tab;
        tabSwitchAt = Anim.now();
        lastScrollAt = tabSwitchAt;
        // Both the target and the drawn offset are zeroed for all three lists, so a new tab starts
        // at the top without animating down from an old position.
        permScrollTarget = 0; permScroll = 0;
        mineScrollTarget = 0; mineScroll = 0;
        staffScrollTarget = 0; staffScroll = 0;
        // PERMS and PLAYERS need a region, so one is chosen if none is selected. DETAIL relies on
        // openDetails having set selectedRegionId beforehand.
        if ((tab == Tab.PERMS || tab == Tab.PLAYERS) ) ensureSelected();
        // The online player list is asked for again on every switch to PLAYERS. Until the reply
        // arrives, the ONLINE view shows whatever ClientClaimData already holds.
        if (tab == Tab.PLAYERS) Net.toServer(new C2SRequest(C2SRequest.Req.PLAYERS));
        updateVisibility();
    }

    /** Shows only the edit boxes that belong to the active tab. */
    private void updateVisibility() {
        // The name box is shared by CREATE and DETAIL and only its y changes between them.
        // Editable is reset to true here, and renderDetails then narrows it every frame according
        // to the rename permission.
        if (nameField != null) {
            nameField.visible = active == Tab.CREATE || active == Tab.DETAIL;
            nameField.setY(py + (active == Tab.DETAIL ? 113 : 150));
            nameField.setEditable(true);
            nameField.setFocused(false); // no auto-focus (keyboard keys -> screen)
        }
        if (playerSearch != null) playerSearch.visible = active == Tab.PLAYERS;
        if (staffSearch != null) staffSearch.visible = active == Tab.STAFF;
    }

    /**
     * The op flag counts only while a local player exists, so the staff tab is not offered while
     * mc.player is null.
     */
    private static boolean isOp() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && ClientAdminData.isOp;
    }

    /**
     * Non-ops get four tabs instead of six, which widens each tab slot. For example, with a field
     * width of 332, tabs are 83 px wide for non-ops and 55 px for ops.
     */
    private Tab[] visibleTabs() {
        return isOp() ? TABS : new Tab[]{Tab.CREATE, Tab.MINE, Tab.PERMS, Tab.PLAYERS};
    }

    /**
     * A selection that is still known is kept. Otherwise the first region the viewer owns is
     * chosen, then the first region in the list, and the result is null when the list is empty.
     */
    private void ensureSelected() {
        if (selectedRegionId != null && ClientClaimData.region(selectedRegionId) != null) return;
        // default: first own region, otherwise the first in the list
        for (RegionDto r : ClientClaimData.regions()) {
            if (r.viewerIsOwner) {
                selectedRegionId = r.id;
                return;
            }
        }
        List<RegionDto> regions = ClientClaimData.regions();
        selectedRegionId = regions.isEmpty() ? null : regions.get(0).id;
    }

    /**
     * Looks the region up again on every call instead of caching the DTO, so server updates show
     * up on the next frame.
     */
    private RegionDto selectedRegion() {
        return selectedRegionId == null ? null : ClientClaimData.region(selectedRegionId);
    }

    // ==== RENDER ====

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The step order matters: timing, clearing zones, tab fix-up, result sound, easing, the
        // close check, then drawing. A frame that finishes closing returns before drawing
        // anything.
        long now = Anim.now();
        // For example, a 200 ms hitch is treated as a 64 ms step, so eased values and hover fades
        // move at most that much in one frame.
        long dt = Math.min(64, now - lastFrame);
        lastFrame = now;
        frameDt = dt;
        // Zones are cleared before any early return, so after the close animation ends no stale
        // zone can be clicked.
        zones.clear();

        // If op status is lost while the staff tab is open, the next frame falls back to CREATE so
        // staff actions can no longer be drawn or clicked.
        if (active == Tab.STAFF && !isOp()) active = Tab.CREATE; // after losing op
        // This is re-evaluated every frame, so on CREATE the name box hides as soon as the server
        // reports no license and reappears once it does.
        if (nameField != null && active == Tab.CREATE) nameField.visible = ClientClaimData.serverLicensed();

        // a result arrived -> sound (the toast is drawn below)
        long resultAt = ClientClaimData.lastResultAt();
        // A result plays a sound only once, when its timestamp changes. A timestamp of 0 or less
        // counts as "no result" and stays silent. Success plays at a high pitch of 1.35 and
        // failure at a low pitch of 0.7.
        if (resultAt != lastSeenResultAt) {
            lastSeenResultAt = resultAt;
            if (resultAt > 0) playSound(ClientClaimData.lastOk() ? 1.35f : 0.7f);
        }

        // The three lists ease toward their targets with the clamped frame delta, so scrolling
        // glides instead of jumping by the wheel step.
        permScroll = Anim.approach(permScroll, permScrollTarget, dt, 0.03f);
        staffScroll = Anim.approach(staffScroll, staffScrollTarget, dt, 0.03f);
        mineScroll = Anim.approach(mineScroll, mineScrollTarget, dt, 0.03f);

        // Alpha and scale are both derived from the open time, with a 130 ms fade and a 170 ms
        // zoom from 0.96 to full size. Every later drawing call multiplies its alpha by open.
        float open = Anim.easeOutCubic(Anim.progress(openedAt, 130));
        float scale = Anim.lerp(0.96f, 1f, Anim.easeOutBack(Anim.progress(openedAt, 170)));
        // While closing, the opening values are blended out over 110 ms. Alpha falls toward 0 and
        // the scale moves toward 0.97, so the panel shrinks slightly as it fades.
        if (closing) {
            float cp = Anim.progress(closeStartedAt, 110);
            if (cp >= 1f) {
                reallyClose();
                return;
            }
            float ce = Anim.easeOutCubic(cp);
            open *= 1f - ce;
            scale = Anim.lerp(0.97f, scale, 1f - ce);
        }

        backdrop.render(g, partialTick);
        // The backdrop is dimmed by a vertical gradient whose alpha runs from 0.55 to 0.72, both
        // scaled by open, so the dimming fades together with the panel.
        int dim = Theme.argb(0.55f * open, 0x05060A);
        int dim2 = Theme.argb(0.72f * open, 0x05060A);
        g.fillGradient(0, 0, width, height, dim, dim2); // background dimming

        // panel with a subtle zoom
        var pose = g.pose();
        // Translating to the panel centre, scaling and translating back makes the zoom grow from
        // the centre instead of the top-left corner.
        pose.pushPose();
        pose.translate(px + pw / 2f, py + ph / 2f, 0);
        pose.scale(scale, scale, 1f);
        pose.translate(-(px + pw / 2f), -(py + ph / 2f), 0);

        Ui.panel(g, px, py, pw, ph, open);
        // header divider
        Ui.fillRounded(g, px + 16, py + 32, pw - 16 * 2, 1, 1,
                Theme.argb(0.6f * open, Theme.BORDER));

        // header: title + subtitle right
        Ui.label(g, font, Component.translatable("spixyadmin.territory.title"),
                px + 16, py + 13, Theme.TEXT, open);
        // On an unlicensed server the header always shows the read-only text instead of the tab
        // subtitle.
        Ui.labelRight(g, font,
                ClientClaimData.serverLicensed() ? active.subtitle()
                        : Component.translatable("spixyadmin.territory.perms.readonly"),
                px + pw - 30, py + 14, Theme.TEXT_FAINT, open);
        drawClose(g, mouseX, mouseY, open);

        drawTabs(g, mouseX, mouseY, dt, open);

        // tab content with a fade + slight slide-in on switch
        float sw = Anim.easeOutCubic(Anim.progress(tabSwitchAt, 140));
        float ca = sw * open;
        // This push wraps only the tab content, so the slide does not move the header or the tab
        // bar.
        pose.pushPose();
        pose.translate(0, (1f - sw) * 8f, 0);
        switch (active) {
            case CREATE -> renderCreate(g, mouseX, mouseY, ca);
            case MINE -> renderMine(g, mouseX, mouseY, ca);
            case PERMS -> renderPerms(g, mouseX, mouseY, ca);
            case PLAYERS -> renderPlayers(g, mouseX, mouseY, ca);
            case STAFF -> renderStaff(g, mouseX, mouseY, ca);
            case DETAIL -> renderDetails(g, mouseX, mouseY, ca);
            default -> renderPlaceholder(g, ca);
        }
        pose.popPose();

        // The flash overlay fades with the square of the remaining time, so it drops off fast at
        // first. For example, halfway through, its alpha is 0.25 × 0.22 × open.
        if (flashAt > 0) {
            float t = Anim.progress(flashAt, 160);
            if (t < 1f) {
                float inv = 1f - t;
                Ui.fillRounded(g, flashX, flashY, flashW, flashH, 4,
                        Theme.argb(inv * inv * 0.22f * open, 0xFFFFFF));
            }
        }

        // Closes the zoom transform. Everything drawn after this line is not scaled.
        pose.popPose(); // panel scale

        // widgets (EditBoxes) are drawn after the panel transform
        for (Renderable r : renderables) r.render(g, mouseX, mouseY, partialTick);

        // The toast is drawn last and outside the panel transform, so it sits above the edit boxes
        // and is not scaled with the panel.
        drawToast(g, now);
    }

    // ==== TABS ====

    private void drawTabs(GuiGraphics g, int mouseX, int mouseY, long dt, float open) {
        // Each tab gets an equal integer share of the inner width. The underline eases toward the
        // active slot and does not jump.
        Tab[] tabs = visibleTabs();
        int left = px + 16;
        int tabY = py + 38;
        int tabW = (pw - 16 * 2) / tabs.length;
        int tabH = 20;
        int activeIndex = 0;

        for (int i = 0; i < tabs.length; i++) {
            Tab tab = tabs[i];
            // While DETAIL is shown, MINE is highlighted and the underline sits under it, because
            // DETAIL has no slot of its own.
            if (tab == active || (tab == Tab.MINE && active == Tab.DETAIL)) activeIndex = i;
            int tx = left + i * tabW;
            boolean isActive = tab == active || (tab == Tab.MINE && active == Tab.DETAIL);
            boolean hot = Ui.inside(mouseX, mouseY, tx, tabY, tabW, tabH) && !isActive;
            // Hover keys use the slot index, so a slot keeps its hover fade even when the set of
            // tabs shown changes.
            float h = hover("tab" + i, hot);
            int color = isActive ? Theme.TEXT : Theme.mix(Theme.TEXT_DIM, Theme.TEXT, h);
            Component title = tab.title();
            g.drawString(font, title, tx + (tabW - font.width(title)) / 2, tabY + 6,
                    Theme.argb(open, color), false);
            // Every tab, the active one included, gets a zone. Clicking the active tab reaches
            // setTab, which returns without doing anything.
            zones.add(new Zone(tx, tabY, tabW, tabH, () -> setTab(tab)));
        }

        // the gliding accent underline under the active tab
        float targetX = left + activeIndex * tabW + tabW * 0.18f;
        float targetW = tabW * 0.64f;
        // A negative x means the underline has never been placed, so the first frame snaps it into
        // position instead of gliding in from the left edge.
        if (indicatorX < 0) {
            indicatorX = targetX;
            indicatorW = targetW;
        }
        indicatorX = Anim.approach(indicatorX, targetX, dt, 0.018f);
        indicatorW = Anim.approach(indicatorW, targetW, dt, 0.018f);
        Ui.fillRounded(g, Math.round(indicatorX), tabY + tabH - 2, Math.round(indicatorW), 2, 1,
                Theme.argb(open, Theme.ACCENT));
    }

    /**
     * The close button is a 16 px square in the header. Its X is a plus made of two bars and
     * rotated 45 degrees around the square's centre.
     */
    private void drawClose(GuiGraphics g, int mouseX, int mouseY, float open) {
        int s = 16;
        int x = px + pw - 26, y = py + 10;
        int cx = x + s / 2, cy = y + s / 2;
        boolean hot = Ui.inside(mouseX, mouseY, x, y, s, s);
        float h = hover("close", hot);
        Ui.fillRounded(g, x, y, s, s, 4,
                Theme.argb(open * (0.22f + 0.45f * h), Theme.mix(0x20242F, Theme.DANGER, h)));
        int pc = Theme.argb(open, Theme.mix(Theme.TEXT_DIM, 0xFFFFFF, h));
        var p = g.pose();
        p.pushPose();
        p.translate(cx, cy, 0);
        p.mulPose(Axis.ZP.rotationDegrees(45));
        g.fill(-4, -1, 4, 1, pc);
        g.fill(-1, -4, 1, 4, pc);
        p.popPose();
        // The zone calls onClose, which only starts the close animation.
        zones.add(new Zone(x, y, s, s, this::onClose));
    }

    // ==== CREATE ====

    private void renderCreate(GuiGraphics g, int mouseX, int mouseY, float open) {
        // When the server is unlicensed, only the hint and the link button are drawn, and nothing
        // else on this tab is reachable.
        int left = px + 16;
        int fieldW = pw - 16 * 2;
        int top = py + 66;

        // The link goes through the vanilla confirmation dialog. Whether or not the user confirms,
        // the callback puts this screen back.
        if (!ClientClaimData.serverLicensed()) {
            Ui.label(g, font, Component.translatable("spixyadmin.territory.pro_hint"),
                    left, top + 10, Theme.TEXT, open);
            detailButton(g, mouseX, mouseY, left, top + 32, fieldW,
                    "spixyadmin.territory.get_pro", true,
                    // vanilla link confirmation dialog -> browser
                    () -> minecraft.setScreen(new ConfirmLinkScreen(confirm -> {
                        if (confirm) Util.getPlatform().openUri("https://shop.example/dashboard/mods");
                        minecraft.setScreen(this); // back to this screen afterwards
                    }, "https://shop.example/dashboard/mods", true)), open);
            return;
        }

        // The selection can be null before the SELECTION reply arrives. The status block then
        // shows the pick hints, just as it does when no box is marked.
        S2CSelectionUpdate sel = ClientClaimData.selection();

        // selection status block
        Ui.fillRounded(g, left, top, fieldW, 44, 5, Theme.argb(open * 0.6f, 0x0E1016));
        // free becomes true only when a box is marked, none of the problem flags is set and no
        // resize is running. canConfirm needs it, so the create button stays disabled in every
        // other case.
        boolean free = false;
        if (sel != null && sel.hasBox) {
            // The sizes are inclusive block counts, and abs lets the corners come in either order.
            // For example, minX 19 and maxX 10 give 10 blocks.
            int sx = Math.abs(sel.maxX - sel.minX) + 1;
            int sy = Math.abs(sel.maxY - sel.minY) + 1;
            int sz = Math.abs(sel.maxZ - sel.minZ) + 1;
            Component size = Component.translatable("spixyadmin.territory.create.size", sx, sy, sz);
            Ui.label(g, font, size, left + 10, top + 9, Theme.TEXT, open);
            int color;
            Component verdict;
            // The checks run in this order, so an overlap with a named region wins over an
            // external overlap, then size, then the resize notice. Only the first matching message
            // is shown.
            if (sel.overlaps) {
                verdict = Component.translatable("spixyadmin.territory.create.overlap", sel.overlapName);
                color = Theme.DANGER;
            } else if (sel.externalOverlap) {
                verdict = Component.translatable("spixyadmin.territory.result.external_overlap");
                color = Theme.DANGER;
            } else if (sel.tooBig) {
                verdict = Component.translatable("spixyadmin.territory.create.too_big");
                color = Theme.DANGER;
            } else if (sel.resizeId != null) {
                verdict = Component.translatable("spixyadmin.territory.hud.resizing");
                color = Theme.WARN;
            } else {
                verdict = Component.translatable("spixyadmin.territory.create.free");
                color = Theme.SUCCESS;
                free = true;
            }
            Ui.fillRounded(g, left + 10, top + 26, 6, 6, 3, Theme.argb(open, color));
            Ui.label(g, font, verdict, left + 22, top + 25, color, open);
        } else {
            Ui.label(g, font, Component.translatable("spixyadmin.territory.create.pick_hint"),
                    left + 10, top + 9, Theme.TEXT_DIM, open);
            Ui.label(g, font, Component.translatable("spixyadmin.territory.create.wand_hint"),
                    left + 10, top + 25, Theme.TEXT_FAINT, open);
        }

        // name field label (the EditBox draws itself)
        Ui.label(g, font, Component.translatable("spixyadmin.territory.create.name"),
                left, py + 138, Theme.TEXT_DIM, open);

        // The clear button appears as soon as either corner is set or a resize is running, even
        // before a full box exists.
        if (sel != null && (sel.hasA || sel.hasB || sel.resizeId != null)) {
            detailButton(g, mouseX, mouseY, left, py + 115, fieldW,
                    "key.spixyadmin.territory.clear", true,
                    () -> Net.toServer(new C2SRequest(C2SRequest.Req.CLEAR_SELECTION)), open);
        }

        // top-view plan of the selection - only with a marked box and enough room
        int mapY = py + 182;
        // The map only shows on tall panels. For example, a panel height of 254 leaves mapH = 18,
        // below the 72 needed, and 308 is the smallest height that fits the map.
        int mapH = ph - 236;
        if (mapH >= 72 && sel != null && sel.hasBox) {
            int mapW = fieldW / 2 - 8;
            Ui.fillRounded(g, left, mapY, mapW, mapH, 4, Theme.argb(open * 0.6f, 0x0E1016));
            // subtle grid inside the map
            for (int i = left + 12; i < left + mapW - 8; i += 16) {
                g.fill(i, mapY + 10, i + 1, mapY + mapH - 10, Theme.argb(open * 0.12f, Theme.ACCENT));
            }
            for (int i = mapY + 10; i < mapY + mapH - 8; i += 16) {
                g.fill(left + 12, i, left + mapW - 10, i + 1, Theme.argb(open * 0.12f, Theme.ACCENT));
            }
            // The cast applies to maxX before the subtraction, so the extents are computed in
            // double and cannot overflow int.
            double bx = (double) sel.maxX - sel.minX + 1;
            double bz = (double) sel.maxZ - sel.minZ + 1;
            // The box keeps the X:Z ratio of the selection. For example, with mapW 158 and mapH
            // 80, a 20x10 selection has ratio 2: boxH starts at 52, boxW = min(118, 104) = 104,
            // and boxH stays at 52.
            double ratio = bx / bz;
            int availW = mapW - 40;
            int boxH = Math.min(mapH - 28, 90);
            int boxW = Math.min(availW, (int) (boxH * ratio));
            // Both sides are clamped to at least 18 px after fitting, so a very thin selection
            // still shows as a visible box, even though the ratio no longer holds.
            boxH = Math.max(18, Math.min(boxH, (int) (boxW / ratio)));
            boxW = Math.max(18, boxW);
            // The box is centred inside the map area.
            int mx = left + (mapW - boxW) / 2;
            int my = mapY + (mapH - boxH) / 2;
            // The outline and fill turn red when the server reports the selection as invalid, even
            // if none of the status flags above applies.
            int boxColor = sel.valid ? Theme.ACCENT : Theme.DANGER;
            g.fill(mx, my, mx + boxW, my + boxH, Theme.argb(open * 0.15f, boxColor));
            g.fill(mx, my, mx + boxW, my + 1, Theme.argb(open, boxColor));
            g.fill(mx, my + boxH - 1, mx + boxW, my + boxH, Theme.argb(open, boxColor));
            g.fill(mx, my, mx + 1, my + boxH, Theme.argb(open, boxColor));
            g.fill(mx + boxW - 1, my, mx + boxW, my + boxH, Theme.argb(open, boxColor));
            // corner handles
            for (int cx : new int[]{mx, mx + boxW}) {
                for (int cy : new int[]{my, my + boxH}) {
                    g.fill(cx - 2, cy - 2, cx + 3, cy + 3, Theme.argb(open, Theme.TEXT));
                }
            }
            // area hint right of the plan, word-wrapped
            int textX = left + mapW + 20;
            int textY = mapY + 10;
            // The area is computed in long. For example, a 100000 by 100000 selection gives
            // 10,000,000,000, which would overflow int.
            long surface = (long) sel.maxX - sel.minX + 1L;
            surface *= (long) sel.maxZ - sel.minZ + 1L;
            // The hint is wrapped to the width right of the map, and each wrapped line moves down
            // by 13 px.
            List<FormattedCharSequence> planLines = font.split(
                    Component.translatable("spixyadmin.territory.plan_hint", surface), fieldW - mapW - 24);
            for (FormattedCharSequence line : planLines) {
                g.drawString(font, line, textX, textY, Theme.argb(open, Theme.TEXT), false);
                textY += 13;
            }
        }

        // confirm button at the bottom of the panel
        boolean canConfirm = ClientClaimData.serverLicensed() && free && sel != null && sel.valid
                && sel.resizeId == null && !nameField.getValue().isBlank();
        int btnY = py + ph - 36;
        int btnH = 22;
        // A disabled button never shows as hovered.
        boolean hot = canConfirm && Ui.inside(mouseX, mouseY, left, btnY, fieldW, btnH);
        float h = hover("claim", hot);
        Ui.button(g, font, left, btnY, fieldW, btnH,
                Component.translatable("spixyadmin.territory.create.confirm"), h, open, true, canConfirm);
        // The zone exists only while the button is enabled, so clicking a disabled button does
        // nothing. The packet carries only the typed name; no coordinates are sent from here.
        if (canConfirm) {
            zones.add(new Zone(left, btnY, fieldW, btnH,
                    () -> Net.toServer(new C2SCreateRegion(nameField.getValue()))));
        }
    }

    /**
     * Draws the active tab's title and a "soon" line under the header.
     */
    private void renderPlaceholder(GuiGraphics g, float open) {
        int left = px + 16;
        int y = py + 78;
        Ui.label(g, font, active.title(), left, y, Theme.TEXT, open);
        Ui.label(g, font, Component.translatable("spixyadmin.territory.soon"),
                left, y + 16, Theme.TEXT_FAINT, open);
    }

    // ==== MINE ====

    private void renderMine(GuiGraphics g, int mouseX, int mouseY, float open) {
        // The region list fills from py + 66 down to 14 px above the panel's bottom edge, so with
        // a panel height of 254 the visible window is 174 px tall.
        int left = px + 16;
        int fieldW = pw - 16 * 2;
        int top = py + 66;
        int listBottom = py + ph - 14;

        // Every region in ClientClaimData.regions() is listed, in that list's order.
        List<RegionDto> mine = ClientClaimData.regions();
        if (mine.isEmpty()) {
            Ui.label(g, font, Component.translatable("spixyadmin.territory.mine.empty"),
                    left, top + 8, Theme.TEXT_DIM, open);
            Ui.label(g, font, Component.translatable("spixyadmin.territory.mine.empty_hint"),
                    left, top + 22, Theme.TEXT_FAINT, open);
            return;
        }

        int rowH = 48;
        int gap = 6;
        // The scissor clips rows to the list window, while rows that are completely outside are
        // skipped and not drawn at all.
        g.enableScissor(left, top, left + fieldW, listBottom);
        // Row positions are computed from the rounded, eased offset, so the list scrolls in whole
        // pixels.
        int y = top - Math.round(mineScroll);
        for (RegionDto region : mine) {
            if (y + rowH >= top && y <= listBottom) {
                int zoneStart = zones.size();
                drawRegionRow(g, mouseX, mouseY, left, y, fieldW, rowH, region, open);
                // rows cut off by the scissor are not clickable
                if (y < top || y + rowH > listBottom) zones.subList(zoneStart, zones.size()).clear();
            }
            y += rowH + gap;
        }
        g.disableScissor();
        // Adding the scroll back to y gives the full content height plus one trailing gap, which
        // is subtracted again. For example, 5 rows give 5 × 54 − 6 = 264 px, and against a 174 px
        // window the maximum scroll is 90.
        maxMineScroll = Math.max(0, y + mineScroll - top - gap - (listBottom - top));
        // The target is clamped here so that when the list shrinks, the view eases back into
        // range.
        mineScrollTarget = Math.min(mineScrollTarget, maxMineScroll);
        Ui.scrollbar(g, left + fieldW + 6, top, listBottom, mineScroll, maxMineScroll, open * scrollbarAlpha());
    }

    /** Scrollbar fade-out: fully visible 0.9 s after the last scroll, gone 0.5 s later. */
    private float scrollbarAlpha() {
        // For example, 1150 ms after the last scroll the alpha is 1 − (1150 − 900) / 500 = 0.5.
        return 1f - Anim.clamp01((Anim.now() - lastScrollAt - 900) / 500f);
    }

    /**
     * Each row is 48 px tall, with name and size at the top and a right-aligned strip of buttons
     * at the bottom. The hover state only brightens the background.
     */
    private void drawRegionRow(GuiGraphics g, int mouseX, int mouseY, int x, int y, int w, int h,
                               RegionDto region, float open) {
        boolean hot = Ui.inside(mouseX, mouseY, x, y, w, h);
        Ui.fillRounded(g, x, y, w, h, 5, Theme.argb(open * (hot ? 0.55f : 0.38f), 0x0E1016));
        // The left stripe's colour comes from the region type via Theme.typeColor, the same way as
        // in the staff list.
        Ui.fillRounded(g, x, y, 3, h, 1, Theme.argb(open * 0.9f, Theme.typeColor(region.type)));

        // top: name + dimensions
        Ui.label(g, font, Component.literal(font.plainSubstrByWidth(region.name, w - 20)),
                x + 10, y + 5, Theme.TEXT, open);
        // The extents are inclusive, so a region from 0 to 15 is 16 blocks wide.
        int bx = region.maxX - region.minX + 1;
        int by = region.maxY - region.minY + 1;
        int bz = region.maxZ - region.minZ + 1;
        Ui.label(g, font, Component.translatable("spixyadmin.territory.mine.dims", bx, by, bz),
                x + 10, y + 16, Theme.TEXT_FAINT, open);

        // bottom row: [delete] [teleport] [borders] right -> left, fixed order
        int btnH = 16;
        int btnY = y + h - btnH - 3;
        int rightEdge = x + w - 6;
        UUID id = region.id;

        // The permissions come from the server's viewerAllowed set and are false on an unlicensed
        // server. The buttons are still drawn, but in a disabled style.
        boolean delPerm = permitted(region, FlagKey.DELETE_REGION);
        boolean tpPerm = permitted(region, FlagKey.TELEPORT_TO_REGION);

        // delete with a two-click confirmation
        boolean pending = id.equals(pendingDeleteId) && Anim.now() - pendingDeleteAt < 3000;
        // The label switches to the confirm text only while the same region's delete is armed and
        // younger than 3000 ms, so it changes back on its own.
        Component delText = Component.translatable(
                pending ? "spixyadmin.territory.mine.delete_confirm" : "spixyadmin.territory.mine.delete");
        int delW = font.width(delText) + 12;
        int delX = rightEdge - delW;
        boolean delHot = Ui.inside(mouseX, mouseY, delX, btnY, delW, btnH);
        float delHover = hover("del" + id, delHot);
        // An armed delete is drawn as a solid danger-coloured button instead of going through
        // Ui.button.
        if (pending) {
            Ui.fillRounded(g, delX, btnY, delW, btnH, 4,
                    Theme.argb(open * 0.95f, Theme.mix(0x3A1622, Theme.DANGER, delHover)));
            g.drawString(font, delText, delX + 6, btnY + 4, Theme.argb(open, 0xFFFFFF), false);
        } else {
            // disabled style without DELETE_REGION
            Ui.button(g, font, delX, btnY, delW, btnH, delText, delHover, open, false, delPerm);
        }
        // The first click arms this region's delete and the second within 3000 ms sends DELETE.
        // Arming another region replaces the pending id, so only one delete can be armed at a
        // time.
        if (delPerm) zones.add(new Zone(delX, btnY, delW, btnH, () -> {
            if (id.equals(pendingDeleteId) && Anim.now() - pendingDeleteAt < 3000) {
                action(C2SRegionAction.Op.DELETE, id);
                pendingDeleteId = null;
            } else {
                pendingDeleteId = id;
                pendingDeleteAt = Anim.now();
            }
        }));

        Component tpText = Component.translatable("spixyadmin.territory.mine.tp");
        int tpW = font.width(tpText) + 12;
        // Buttons are laid out right to left, each placed from the previous one's left edge with a
        // 4 px gap, so their positions follow the translated text widths.
        int tpX = delX - tpW - 4;
        boolean tpHot = Ui.inside(mouseX, mouseY, tpX, btnY, tpW, btnH);
        Ui.button(g, font, tpX, btnY, tpW, btnH, tpText, hover("tp" + id, tpHot), open, false, tpPerm);
        // Teleport sends the action and closes the panel at once, without waiting for the result.
        if (tpPerm) zones.add(new Zone(tpX, btnY, tpW, btnH, () -> {
            action(C2SRegionAction.Op.TELEPORT, id);
            onClose();
        }));

        // The border toggle changes only client state, so it needs no permission and always gets a
        // zone.
        boolean shown = ClientClaimData.isShown(id);
        Component brdText = Component.translatable(shown
                ? "spixyadmin.territory.mine.borders_on" : "spixyadmin.territory.mine.borders");
        int brdW = font.width(brdText) + 12;
        int brdX = tpX - brdW - 4;
        boolean brdHot = Ui.inside(mouseX, mouseY, brdX, btnY, brdW, btnH);
        Ui.button(g, font, brdX, btnY, brdW, btnH, brdText, hover("bd" + id, brdHot), open, shown, true);
        // The row's header zone is added right after this one and covers only the top 25 px. The
        // buttons start 29 px down, so the two never overlap.
        zones.add(new Zone(brdX, btnY, brdW, btnH, () -> ClientClaimData.toggleBorder(id)));

        // clicking the top part of the row opens the details
        zones.add(new Zone(x, y, w, 25, () -> openDetails(region)));
    }

    /** Viewer permissions as reported by the server; requires a licensed server. */
    private boolean permitted(RegionDto region, FlagKey key) {
        // All three conditions must hold, and a null region counts as not permitted.
        return ClientClaimData.serverLicensed() && region != null && region.viewerAllowed.contains(key);
    }

    /**
     * setTab runs first so that updateVisibility has moved the name box to its DETAIL position
     * before its value is set. If DETAIL is already active, only the selection and the text
     * change.
     */
    private void openDetails(RegionDto region) {
        selectedRegionId = region.id;
        setTab(Tab.DETAIL);
        nameField.setValue(region.name);
    }

    // ==== DETAILS ====

    private void detailButton(GuiGraphics g, int mouseX, int mouseY, int x, int y, int w,
                              String key, boolean enabled, Runnable action, float open) {
        // Every detail button is 20 px tall. The translation key doubles as the hover key, and no
        // zone is added while the button is disabled.
        boolean hot = enabled && Ui.inside(mouseX, mouseY, x, y, w, 20);
        Ui.button(g, font, x, y, w, 20, Component.translatable(key), hover(key, hot), open, false, enabled);
        if (enabled) zones.add(new Zone(x, y, w, 20, action));
    }

    /**
     * The details view for one region: name and size, a rename box, resize status and buttons, and
     * a back button.
     */
    private void renderDetails(GuiGraphics g, int mouseX, int mouseY, float open) {
        RegionDto region = selectedRegion();
        if (region == null) {
            noRegion(g, open);
            return;
        }
        int left = px + 16;
        int fieldW = pw - 16 * 2;

        Ui.label(g, font, Component.literal(font.plainSubstrByWidth(region.name, fieldW)),
                left, py + 68, Theme.TEXT, open);
        // The extents are computed in long, so even extreme coordinates cannot overflow when they
        // are shown.
        Ui.label(g, font, Component.translatable("spixyadmin.territory.mine.dims",
                        (long) region.maxX - region.minX + 1,
                        (long) region.maxY - region.minY + 1,
                        (long) region.maxZ - region.minZ + 1),
                left, py + 82, Theme.TEXT_FAINT, open);

        Ui.label(g, font, Component.translatable("spixyadmin.territory.create.name"),
                left, py + 101, Theme.TEXT_DIM, open);
        // The name box is moved and its editable state set every frame, because updateVisibility
        // always makes it editable and permissions can change while the view is open.
        nameField.setY(py + 113);
        nameField.setEditable(permitted(region, FlagKey.RENAME_REGION));

        // Rename needs the permission and a non-blank name. It sends the box's current text,
        // whether or not it differs from the region's name.
        detailButton(g, mouseX, mouseY, left, py + 133, fieldW,
                "spixyadmin.territory.details.rename",
                permitted(region, FlagKey.RENAME_REGION) && !nameField.getValue().isBlank(),
                () -> Net.toServer(new C2SRegionAction(C2SRegionAction.Op.RENAME,
                        region.id, nameField.getValue(), false, null, 0, 0, 0)), open);

        // resize is offered to the owner or ops, never on sub-areas
        boolean ownerResizable = ClientClaimData.serverLicensed()
                && region.type != RegionType.SUBAREA && (region.viewerIsOwner || isOp());
        S2CSelectionUpdate sel = ClientClaimData.selection();
        // marking means the current selection is a resize of this exact region. canResize also
        // requires a full, valid box in the same dimension as the region.
        boolean marking = sel != null && region.id.equals(sel.resizeId);
        boolean canResize = ownerResizable && marking && sel.hasBox && sel.valid
                && region.dimension.equals(sel.dimension);

        // status line: why resizing is blocked, or that the new box is free
        Component status;
        // The status text is green only when the resize can actually be applied; every blocking
        // message is drawn in the dim colour.
        int statusColor = canResize ? Theme.SUCCESS : Theme.TEXT_DIM;
        // The checks run in order: permission, no resize started, no full box, external overlap,
        // overlap, too big, any other invalid reason, and finally free. Note that external overlap
        // is checked before a named overlap here, the reverse of the CREATE tab.
        if (!ownerResizable) {
            status = Component.translatable("spixyadmin.territory.details.owner_only");
        } else if (!marking) {
            status = Component.translatable("spixyadmin.territory.details.resize_hint");
        } else if (!sel.hasBox) {
            status = Component.translatable("spixyadmin.territory.details.resize_hint");
        } else if (sel.externalOverlap) {
            status = Component.translatable("spixyadmin.territory.result.external_overlap");
        } else if (sel.overlaps) {
            status = Component.translatable("spixyadmin.territory.create.overlap", sel.overlapName);
        } else if (sel.tooBig) {
            status = Component.translatable("spixyadmin.territory.create.too_big");
        } else if (!sel.valid) {
            status = Component.translatable("spixyadmin.territory.result.children_outside");
        } else {
            status = Component.translatable("spixyadmin.territory.create.free");
        }
        // The status is flattened to a plain string and cut to the field width, so a long overlap
        // name cannot spill past the panel edge.
        Ui.label(g, font, Component.literal(font.plainSubstrByWidth(status.getString(), fieldW)),
                left, py + 157, statusColor, open);

        int gap = 6;
        int halfW = (fieldW - gap) / 2;
        // The select button sends PREVIEW_RESIZE and closes the panel so the player can mark the
        // new box in the world. Reopening the panel then lands on DETAIL through init.
        detailButton(g, mouseX, mouseY, left, py + 170, halfW,
                "spixyadmin.territory.details.select", ownerResizable, () -> {
                    action(C2SRegionAction.Op.PREVIEW_RESIZE, region.id);
                    onClose(); // back to the world to mark the new box
                }, open);
        // The resize button sits in the right half of the row, after a 6 px gap, and is enabled
        // only while canResize holds.
        detailButton(g, mouseX, mouseY, left + halfW + gap, py + 170, halfW,
                "spixyadmin.territory.details.resize", canResize,
                () -> action(C2SRegionAction.Op.RESIZE, region.id), open);

        // the back button is added last, so its zone wins (later zones are checked first)
        detailButton(g, mouseX, mouseY, left, py + ph - 32, fieldW,
                "spixyadmin.territory.details.back", true, () -> setTab(Tab.MINE), open);
    }

    /**
     * Sends a region action with no text and no target player. The trailing ints are left at zero.
     */
    private void action(C2SRegionAction.Op op, UUID regionId) {
        Net.toServer(new C2SRegionAction(op, regionId, "", false, null, 0, 0, 0));
    }

    /**
     * The true flag together with targetId marks this as an action on a player. targetRole carries
     * a Role ordinal for SET_ROLE and 0 otherwise.
     */
    private void targetAction(C2SRegionAction.Op op, UUID regionId, UUID targetId, int targetRole) {
        Net.toServer(new C2SRegionAction(op, regionId, "", true, targetId, targetRole, 0, 0));
    }

    // ==== PERMS ====

    private void renderPerms(GuiGraphics g, int mouseX, int mouseY, float open) {
        // The flag editor: region selector, role pills and a scrolling list of flags grouped under
        // FlagGroup headers for the chosen role.
        int left = px + 16;
        int fieldW = pw - 16 * 2;
        RegionDto region = selectedRegion();
        if (region == null) {
            noRegion(g, open);
            return;
        }

        // The region selector and the role pills sit above the scissored list, so they stay in
        // place while the list scrolls.
        regionSelector(g, mouseX, mouseY, left, py + 64, fieldW, region, open);
        rolePills(g, mouseX, mouseY, left, py + 84, open);

        Ui.label(g, font, Component.literal(font.plainSubstrByWidth(
                        Component.translatable("spixyadmin.territory.perms.hint").getString(), fieldW)),
                left, py + 105, Theme.TEXT_FAINT, open);

        int top = py + 120;
        int bottom = py + ph - 12;
        g.enableScissor(left, top, left + fieldW, bottom);
        int rowH = 15;
        int y = top - Math.round(permScroll);
        // Every group gets a 12 px header, then one 15 px row per flag in that group, then a 4 px
        // gap. MANAGE_SUBAREAS is never listed.
        for (FlagGroup group : FlagGroup.values()) {
            if (y + 9 >= top && y <= bottom) {
                Ui.label(g, font, Component.translatable(group.translationKey()), left + 2, y, Theme.TEXT_FAINT, open);
            }
            y += 12;
            for (FlagKey flag : FlagKey.values()) {
                if (flag.group != group || flag == FlagKey.MANAGE_SUBAREAS) continue;
                // A flag row is drawn only when it fits entirely inside the window. Partly visible
                // rows are skipped, so they never register a zone that is clipped.
                if (y >= top && y + rowH - 1 <= bottom) drawFlagRow(g, mouseX, mouseY, left, y, fieldW, region, flag, open);
                y += rowH;
            }
            y += 4;
        }
        g.disableScissor();
        // y + permScroll − top is the full content height, so the maximum scroll is the height
        // that does not fit in the ph − 132 px window, and never less than 0.
        maxPermScroll = Math.max(0, y + permScroll - top - (bottom - top));
        permScrollTarget = Math.min(permScrollTarget, maxPermScroll);
        Ui.scrollbar(g, left + fieldW + 6, top, bottom, permScroll, maxPermScroll, open * scrollbarAlpha());
    }

    /**
     * A row is either a read-only phrase on the right or a clickable 58 px state pill. Which one
     * depends on the lock rules computed at the top.
     */
    private void drawFlagRow(GuiGraphics g, int mouseX, int mouseY, int x, int y, int w,
                             RegionDto region, FlagKey flag, float open) {
        // Only DAMAGE_IMMUNE is treated as a staff flag here.
        boolean staffFlag = flag == FlagKey.DAMAGE_IMMUNE; // staff-only flag
        // Flags in the ADMIN group are reserved for the owner or an op, whatever the viewer's
        // EDIT_FLAGS permission.
        boolean ownerOnly = flag.group == FlagGroup.ADMIN && !region.viewerIsOwner && !isOp();
        boolean canEdit = permitted(region, FlagKey.EDIT_FLAGS) && !ownerOnly;
        // read-only = locked (non-OP), staff flag on a player/sub-area region or without OP,
        // or no EDIT_FLAGS permission
        boolean locked = (region.lockedFlags.contains(flag) && !isOp())
                || (staffFlag && (region.type == RegionType.PLAYER || region.type == RegionType.SUBAREA
                        || !isOp()))
                || !canEdit;
        // When more than one reason applies, the phrase follows this priority: staff, then owner
        // only, then read-only, then the generic "locked", which covers flags in
        // region.lockedFlags.
        String lockPhrase = staffFlag ? "spixyadmin.territory.perms.staff"
                : ownerOnly ? "spixyadmin.territory.perms.owner"
                : !canEdit ? "spixyadmin.territory.perms.readonly"
                : "spixyadmin.territory.state.locked";

        // A locked row sizes its right part to the phrase text, while an editable row uses a fixed
        // 58 px pill, so pills line up from row to row.
        int pillW = locked ? font.width(Component.translatable(lockPhrase)) + 8 : 58;
        String label = Component.translatable(flag.translationKey()).getString();
        Ui.label(g, font, Component.literal(font.plainSubstrByWidth(label, w - pillW - 22)),
                x + 8, y + 3, locked ? Theme.TEXT_FAINT : Theme.TEXT, open);

        int pillH = 12;
        int pillX = x + w - pillW;
        int pillY = y + 1;
        // The state is read for the role picked in the pills, not for the viewer's own role.
        FlagState state = flagOf(region, permRole, flag);

        if (locked) {
            Ui.labelRight(g, font, Component.translatable(lockPhrase),
                    x + w - 2, y + 3, Theme.WARN, open);
            return;
        }

        // ALLOW is drawn green and DENY red. Every other state, INHERIT included, uses the neutral
        // grey.
        int bg = switch (state) {
            case ALLOW -> Theme.SUCCESS;
            case DENY -> Theme.DANGER;
            default -> 0x3A3F4E;
        };
        Component pillText = Component.translatable("spixyadmin.territory.state." + state.name().toLowerCase(Locale.ROOT));
        boolean hot = Ui.inside(mouseX, mouseY, pillX, pillY, pillW, pillH);
        Ui.fillRounded(g, pillX, pillY, pillW, pillH, 3,
                Theme.argb(open * (0.55f + 0.3f * hover("fl" + permRole + flag, hot)), bg));
        int tw = font.width(pillText);
        g.drawString(font, pillText, pillX + (pillW - tw) / 2, pillY + 2, Theme.argb(open, 0xFFFFFF), false);
        // Clicking asks the server for the next state. The pill changes only once ClientClaimData
        // holds an updated RegionDto, because nothing here edits region.roleFlags.
        zones.add(new Zone(pillX, pillY, pillW, pillH, () -> cycleFlag(region, flag)));
    }

    /**
     * A missing role map or a missing entry both count as INHERIT.
     */
    private FlagState flagOf(RegionDto region, Role role, FlagKey flag) {
        EnumMap<FlagKey, FlagState> roleFlags = region.roleFlags.get(role);
        return roleFlags == null ? FlagState.INHERIT : roleFlags.getOrDefault(flag, FlagState.INHERIT);
    }

    /**
     * The new state is computed from the client's copy and sent as three ordinals: role, flag and
     * state.
     */
    private void cycleFlag(RegionDto region, FlagKey flag) {
        FlagState next = flagOf(region, permRole, flag).cycle();
        Net.toServer(new C2SRegionAction(C2SRegionAction.Op.SET_ROLE_FLAG,
                region.id, "", false, null, permRole.ordinal(), flag.ordinal(), next.ordinal()));
    }

    /**
     * Five roles are offered and BANNED is left out. Clicking a pill only changes permRole on the
     * client; nothing is sent to the server.
     */
    private void rolePills(GuiGraphics g, int mouseX, int mouseY, int x, int y, float open) {
        Role[] shown = {Role.OWNER, Role.MANAGER, Role.MEMBER, Role.VISITOR, Role.PUBLIC};
        int pillX = x;
        for (Role role : shown) {
            Component text = Component.translatable("spixyadmin.territory.role." + role.name().toLowerCase(Locale.ROOT));
            int w = font.width(text) + 12;
            boolean active = role == permRole;
            boolean hot = Ui.inside(mouseX, mouseY, pillX, y, w, 16) && !active;
            float h = hover("rp" + role, hot);
            Ui.fillRounded(g, pillX, y, w, 16, 8,
                    Theme.argb(open * (active ? 0.9f : 0.4f + 0.25f * h),
                            active ? Theme.ACCENT_SOFT : 0x222733));
            g.drawString(font, text, pillX + 6, y + 4,
                    Theme.argb(open, active ? 0xFFFFFF : Theme.TEXT_DIM), false);
            zones.add(new Zone(pillX, y, w, 16, () -> permRole = role));
            pillX += w + 4;
        }
    }

    // ==== PLAYERS ====

    private void renderPlayers(GuiGraphics g, int mouseX, int mouseY, float open) {
        // The player view: region selector, the three sub-tab pills, then a list of rows filtered
        // by the search text. This list has no scrolling.
        int left = px + 16;
        int fieldW = pw - 16 * 2;
        RegionDto region = selectedRegion();
        if (region == null) {
            noRegion(g, open);
            return;
        }

        regionSelector(g, mouseX, mouseY, left, py + 64, fieldW, region, open);
        subTabs(g, mouseX, mouseY, left, py + 84, open);

        int top = py + 120;
        int rowH = 36;
        // The query is lowercased once, and buildPlayerRows lowercases each name, so matching
        // ignores case.
        String query = playerSearch.getValue().toLowerCase(Locale.ROOT);

        // The rows are rebuilt every frame from ClientClaimData and the region's members, so new
        // data shows up at once.
        List<Row> rows = buildPlayerRows(region, query);
        if (rows.isEmpty()) {
            Ui.label(g, font, Component.translatable("spixyadmin.territory.players.none"),
                    left, top + 2, Theme.TEXT_FAINT, open);
            return;
        }
        int bottom = py + ph - 12;
        g.enableScissor(left, top, left + fieldW, bottom);
        // Rows start at the top with no scroll offset. Rows past the bottom are clipped by the
        // scissor and lose their zones.
        int y = top;
        for (Row row : rows) {
            if (y + rowH <= bottom + rowH) {
                int zoneStart = zones.size();
                drawPlayerRow(g, mouseX, mouseY, left, y, fieldW, region, row, open);
                // rows cut off by the scissor are not clickable
                if (y + rowH > bottom) zones.subList(zoneStart, zones.size()).clear();
            }
            y += rowH;
        }
        g.disableScissor();
    }

    private record Row(UUID id, String name, Role role) {
    }

    /**
     * An empty query keeps every entry. Otherwise a row needs the query as a substring of its
     * name, e.g. "ex" matches "Alex".
     */
    private List<Row> buildPlayerRows(RegionDto region, String query) {
        List<Row> rows = new ArrayList<>();
        if (playersSub == PlayersSub.ONLINE) {
            for (S2CPlayerList.Entry p : ClientClaimData.players()) {
                if (!query.isEmpty() && !p.name().toLowerCase(Locale.ROOT).contains(query)) continue;
                // Online players get their role in the selected region, or null if they are
                // neither the owner nor a listed member.
                rows.add(new Row(p.id(), p.name(), roleInRegion(region, p.id())));
            }
        } else {
            // MEMBERS keeps every non-banned member and BANNED keeps only banned ones, so each
            // member appears in exactly one of the two lists.
            boolean banned = playersSub == PlayersSub.BANNED;
            for (RegionDto.MemberDto member : region.members) {
                boolean isBanned = member.role() == Role.BANNED;
                if (banned != isBanned) continue;
                if (!query.isEmpty() && !member.name().toLowerCase(Locale.ROOT).contains(query)) continue;
                rows.add(new Row(member.id(), member.name(), member.role()));
            }
        }
        return rows;
    }

    /**
     * The owner is checked first and takes precedence over any entry in members.
     */
    private Role roleInRegion(RegionDto region, UUID playerId) {
        if (playerId.equals(region.owner)) return Role.OWNER;
        for (RegionDto.MemberDto member : region.members) {
            if (member.id().equals(playerId)) return member.role();
        }
        return null;
    }

    /**
     * Row backgrounds are 33 px tall inside a 36 px slot, which leaves a 3 px gap. The name is cut
     * short to leave about 94 px for the buttons.
     */
    private void drawPlayerRow(GuiGraphics g, int mouseX, int mouseY, int x, int y, int w,
                               RegionDto region, Row row, float open) {
        int h = 33;
        Ui.fillRounded(g, x, y, w, h, 4, Theme.argb(open * 0.32f, 0x0E1016));
        Ui.label(g, font, Component.literal(font.plainSubstrByWidth(row.name, w - 94)),
                x + 8, y + 5, Theme.TEXT, open);

        int btnH = 13;
        int btnY = y + 17;
        int rightEdge = x + w - 4;

        // the owner row has no actions
        if (row.id.equals(region.owner)) {
            // The owner row shows only its role label and registers no zones, so nothing can be
            // done to the owner from here.
            Ui.labelRight(g, font, Component.translatable("spixyadmin.territory.role.owner"),
                    x + w - 6, y + 5, Theme.WARN, open);
            return;
        }
        UUID id = row.id;
        // Read-only if the viewer lacks EDIT_PLAYERS. A manager row is also read-only unless the
        // viewer is the owner or an op, so managers cannot act on each other.
        if (!permitted(region, FlagKey.EDIT_PLAYERS)
                || (row.role == Role.MANAGER && !region.viewerIsOwner && !isOp())) {
            Ui.labelRight(g, font, Component.translatable("spixyadmin.territory.perms.readonly"),
                    x + w - 6, y + 5, Theme.TEXT_FAINT, open);
            return;
        }

        // In the BANNED view the only action is unban, which removes the player's entry from the
        // region through REMOVE_PLAYER.
        if (playersSub == PlayersSub.BANNED) {
            miniBtn(g, mouseX, mouseY, rightEdge, btnY, btnH,
                    Component.translatable("spixyadmin.territory.players.unban"), open, false, "ub" + id,
                    () -> targetAction(C2SRegionAction.Op.REMOVE_PLAYER, region.id, id, 0));
            return;
        }

        // buttons right -> left: [ban] [remove] [ROLE] plus [transfer] for the owner;
        // non-members get [ban] [add]
        boolean isMember = row.role != null && row.role != Role.PUBLIC && row.role != Role.BANNED;

        // miniBtn returns the left edge minus a 4 px gap, so each call places the next button to
        // the left of the previous one.
        int edge = rightEdge;
        edge = miniBtn(g, mouseX, mouseY, edge, btnY, btnH,
                Component.translatable("spixyadmin.territory.players.ban"), open, true, "ban" + id,
                () -> targetAction(C2SRegionAction.Op.SET_ROLE, region.id, id, Role.BANNED.ordinal()));

        // Non-members, including players with no role at all, get "add", which gives them the
        // MEMBER role.
        if (!isMember) {
            miniBtn(g, mouseX, mouseY, edge, btnY, btnH,
                    Component.translatable("spixyadmin.territory.players.add"), open, true, "add" + id,
                    () -> targetAction(C2SRegionAction.Op.SET_ROLE, region.id, id, Role.MEMBER.ordinal()));
            return;
        }

        // For a member, the remove button sits left of ban.
        edge = miniBtn(g, mouseX, mouseY, edge, btnY, btnH,
                Component.translatable("spixyadmin.territory.players.remove"), open, false, "rm" + id,
                () -> targetAction(C2SRegionAction.Op.REMOVE_PLAYER, region.id, id, 0));

        // the role "pill" = click to cycle MEMBER -> MANAGER -> VISITOR -> MEMBER
        Role role = row.role;
        // role is never null here, because the non-member case returned above.
        Component roleText = Component.translatable("spixyadmin.territory.role." + role.name().toLowerCase(Locale.ROOT));
        int pillW = font.width(roleText) + 12;
        // The role pill sits 4 px left of the remove button.
        int pillX = edge - pillW - 4;
        boolean pillHot = Ui.inside(mouseX, mouseY, pillX, btnY, pillW, btnH);
        Ui.fillRounded(g, pillX, btnY, pillW, btnH, 6,
                Theme.argb(open * (0.6f + 0.25f * hover("role" + id, pillHot)), Theme.ACCENT_SOFT));
        g.drawString(font, roleText, pillX + 6, btnY + 3, Theme.argb(open, 0xFFFFFF), false);
        // without owner or op rights a member can only be moved to visitor
        Role next;
        // Only the owner or an op can use the full cycle. Anyone else can only move a MEMBER to
        // VISITOR, and never promote it to MANAGER.
        if (region.viewerIsOwner || isOp() || role != Role.MEMBER) next = cycleRole(role);
        else next = Role.VISITOR;
        // For example, an owner or op cycles MEMBER to MANAGER, MANAGER to VISITOR and VISITOR to
        // MEMBER. Anyone else can only turn a MEMBER into a VISITOR or a VISITOR back into a
        // MEMBER, because manager rows were already made read-only for them.
        final Role cycleTo = next;
        zones.add(new Zone(pillX, btnY, pillW, btnH,
                () -> targetAction(C2SRegionAction.Op.SET_ROLE, region.id, id, cycleTo.ordinal())));

        // Transfer of ownership is offered only to the owner or an op. It is placed left of the
        // role pill and uses a two-click confirmation.
        if (region.viewerIsOwner || isOp()) {
            int transferEdge = pillX - 4;
            // While armed, the button is drawn as primary with the confirm text. After 3000 ms it
            // drops back to the normal look without any click.
            boolean confirming = id.equals(pendingTransferId) && region.id.equals(pendingTransferRegionId)
                    && Anim.now() - pendingTransferAt < 3000;
            miniBtn(g, mouseX, mouseY, transferEdge, btnY, btnH,
                    Component.translatable(confirming
                            ? "spixyadmin.territory.players.transfer_confirm" : "spixyadmin.territory.players.transfer"),
                    open, confirming, "own" + id, () -> {
                        if (id.equals(pendingTransferId) && region.id.equals(pendingTransferRegionId)
                                && Anim.now() - pendingTransferAt < 3000) {
                            targetAction(C2SRegionAction.Op.TRANSFER_OWNER, region.id, id, 0);
                            pendingTransferId = null;
                            pendingTransferRegionId = null;
                        } else {
                            pendingTransferId = id;
                            pendingTransferRegionId = region.id;
                            pendingTransferAt = Anim.now();
                        }
                    });
        }
    }

    /**
     * MEMBER becomes MANAGER and MANAGER becomes VISITOR. Every other role, VISITOR included, goes
     * to MEMBER.
     */
    private Role cycleRole(Role role) {
        return switch (role) {
            case MEMBER -> Role.MANAGER;
            case MANAGER -> Role.VISITOR;
            default -> Role.MEMBER;
        };
    }

    /** Paints a small button right-aligned at rightEdge, returns the left edge for chaining. */
    private int miniBtn(GuiGraphics g, int mouseX, int mouseY, int rightEdge, int y, int h,
                        Component text, float open, boolean primary, String key, Runnable action) {
        // The button is the text width plus 10 px wide, and its zone is always added, because
        // callers only draw buttons that should work.
        int w = font.width(text) + 10;
        int x = rightEdge - w;
        boolean hot = Ui.inside(mouseX, mouseY, x, y, w, h);
        Ui.button(g, font, x, y, w, h, text, hover(key, hot), open, primary, true);
        zones.add(new Zone(x, y, w, h, action));
        return x - 4;
    }

    /**
     * A centred region name with < and > arrows. The arrows and their zones are there only when
     * more than one region is known.
     */
    private void regionSelector(GuiGraphics g, int mouseX, int mouseY, int x, int y, int w,
                                RegionDto region, float open) {
        Ui.fillRounded(g, x, y, w, 16, 5, Theme.argb(open * 0.5f, 0x0E1016));
        Component name = Component.literal(font.plainSubstrByWidth(region.name, w - 36));
        g.drawString(font, name, x + (w - font.width(name)) / 2, y + 4, Theme.argb(open, Theme.TEXT), false);
        // The click zones are 16 px wide at each end, slightly wider than the 12 px hover areas.
        if (ClientClaimData.regions().size() > 1) {
            boolean leftHot = Ui.inside(mouseX, mouseY, x + 2, y, 12, 16);
            boolean rightHot = Ui.inside(mouseX, mouseY, x + w - 14, y, 12, 16);
            g.drawString(font, Component.literal("<"), x + 5, y + 4,
                    Theme.argb(open, Theme.mix(Theme.TEXT_DIM, 0xFFFFFF, hover("rgl", leftHot))), false);
            g.drawString(font, Component.literal(">"), x + w - 9, y + 4,
                    Theme.argb(open, Theme.mix(Theme.TEXT_DIM, 0xFFFFFF, hover("rgr", rightHot))), false);
            zones.add(new Zone(x, y, 16, 16, () -> cycleRegion(-1)));
            zones.add(new Zone(x + w - 16, y, 16, 16, () -> cycleRegion(1)));
        }
    }

    /**
     * The list wraps around. For example, with 3 regions, index 0 and dir −1 give (0 − 1 + 3) % 3
     * = 2. If the current id is not in the list, index stays 0, so the step starts from the first
     * region.
     */
    private void cycleRegion(int dir) {
        List<RegionDto> regions = ClientClaimData.regions();
        if (regions.isEmpty()) return;
        int index = 0;
        for (int i = 0; i < regions.size(); i++) {
            if (regions.get(i).id.equals(selectedRegionId)) {
                index = i;
                break;
            }
        }
        selectedRegionId = regions.get((index + dir + regions.size()) % regions.size()).id;
        // Only the flag list's scroll resets. The player list has no scroll, and the other tabs do
        // not use this selector.
        permScrollTarget = 0;
        permScroll = 0;
    }

    /**
     * Sub-tab pills for ONLINE, MEMBERS and BANNED. A click only switches playersSub; the list is
     * rebuilt from existing data on the next frame.
     */
    private void subTabs(GuiGraphics g, int mouseX, int mouseY, int x, int y, float open) {
        int pillX = x;
        for (PlayersSub sub : PlayersSub.values()) {
            Component text = Component.translatable("spixyadmin.territory.players.sub." + sub.name().toLowerCase(Locale.ROOT));
            int w = font.width(text) + 12;
            boolean active = sub == playersSub;
            boolean hot = Ui.inside(mouseX, mouseY, pillX, y, w, 16) && !active;
            float h = hover("ps" + sub, hot);
            Ui.fillRounded(g, pillX, y, w, 16, 8,
                    Theme.argb(open * (active ? 0.9f : 0.4f + 0.25f * h),
                            active ? Theme.ACCENT_SOFT : 0x222733));
            g.drawString(font, text, pillX + 6, y + 4,
                    Theme.argb(open, active ? 0xFFFFFF : Theme.TEXT_DIM), false);
            zones.add(new Zone(pillX, y, w, 16, () -> playersSub = sub));
            pillX += w + 4;
        }
    }

    /**
     * Drawn by DETAIL, PERMS and PLAYERS whenever selectedRegion() returns null.
     */
    private void noRegion(GuiGraphics g, float open) {
        Ui.label(g, font, Component.translatable("spixyadmin.territory.no_region"),
                px + 16, py + 80, Theme.TEXT_DIM, open);
    }

    // ==== STAFF ====

    /** Staff tab: bypass toggle, creation of admin/safezone regions and a searchable
     *  list of all regions with staff actions. */
    private void renderStaff(GuiGraphics g, int mouseX, int mouseY, float open) {
        // The header holds the bypass toggle and the two create buttons. The list below uses the
        // search box at py + 86 and starts at py + 106.
        int left = px + 16;
        int fieldW = pw - 16 * 2;
        int headerY = py + 64;
        int btnH = 18;

        // === header buttons ===
        int hx = left;
        Component bypassText = Component.translatable(bypassOn
                ? "spixyadmin.territory.staff.bypass_on" : "spixyadmin.territory.staff.bypass_off");
        int bypassW = font.width(bypassText) + 14;
        boolean bypassHot = Ui.inside(mouseX, mouseY, hx, headerY, bypassW, btnH);
        Ui.button(g, font, hx, headerY, bypassW, btnH, bypassText, hover("bypass", bypassHot), open, bypassOn, true);
        // click: flip the local state and tell the server
        zones.add(new Zone(hx, headerY, bypassW, btnH, () -> {
            // The local flag is flipped first, and the new value is sent, so the label changes
            // even before the server replies.
            bypassOn = !bypassOn;
            Net.toServer(new C2SAdmin(C2SAdmin.Op.TOGGLE_BYPASS, false, null, bypassOn, ""));
        }));
        // The next header button starts 6 px after the bypass button.
        hx += bypassW + 6;

        // creation of admin and safezone regions
        hx = staffTopBtn(g, mouseX, mouseY, hx, headerY, btnH,
                "spixyadmin.territory.staff.create_admin", open, "cadm", () ->
                        Net.toServer(new C2SAdmin(C2SAdmin.Op.CREATE_ADMIN, false, null, false, "")));
        // Both create requests carry no name and no target; the last argument is an empty string.
        staffTopBtn(g, mouseX, mouseY, hx, headerY, btnH,
                "spixyadmin.territory.staff.create_safezone", open, "csz", () ->
                        Net.toServer(new C2SAdmin(C2SAdmin.Op.CREATE_SAFEZONE, false, null, false, "")));

        // === list of all known regions, filtered by the search ===
        int listTop = py + 106;
        int listBottom = py + ph - 12;
        int rowH = 24;
        String query = staffSearch.getValue().toLowerCase(Locale.ROOT);

        // A region is kept if the query is in its name, its owner name (when one is set) or its
        // dimension id, all compared in lower case.
        List<RegionDto> all = new ArrayList<>();
        for (RegionDto r : ClientClaimData.regions()) {
            if (!query.isEmpty()) {
                boolean match = r.name.toLowerCase(Locale.ROOT).contains(query)
                        || (r.ownerName != null && r.ownerName.toLowerCase(Locale.ROOT).contains(query))
                        || r.dimension.toLowerCase(Locale.ROOT).contains(query);
                if (!match) continue;
            }
            all.add(r);
        }

        // Resetting the maximum keeps a later wheel scroll from reaching past an empty list.
        if (all.isEmpty()) {
            Ui.label(g, font, Component.translatable("spixyadmin.territory.staff.none"),
                    left, listTop + 2, Theme.TEXT_FAINT, open);
            maxStaffScroll = 0;
            return;
        }

        g.enableScissor(left, listTop, left + fieldW, listBottom);
        int y = listTop - Math.round(staffScroll);
        for (RegionDto region : all) {
            if (y + rowH >= listTop && y <= listBottom) {
                int zoneStart = zones.size();
                drawStaffRow(g, mouseX, mouseY, left, y, fieldW, rowH, region, open);
                // rows cut off by the scissor are not clickable
                if (y < listTop || y + rowH > listBottom) zones.subList(zoneStart, zones.size()).clear();
            }
            // Rows are 24 px tall with a 3 px gap, so each one takes 27 px.
            y += rowH + 3;
        }
        g.disableScissor();
        // Unlike MINE, the trailing gap is not subtracted here, so the list can scroll 3 px past
        // its last row.
        maxStaffScroll = Math.max(0, y + staffScroll - listTop - (listBottom - listTop));
        staffScrollTarget = Math.min(staffScrollTarget, maxStaffScroll);
        Ui.scrollbar(g, left + fieldW + 6, listTop, listBottom, staffScroll, maxStaffScroll, open * scrollbarAlpha());
    }

    /** Text-width header button; returns the x for the next one. */
    private int staffTopBtn(GuiGraphics g, int mouseX, int mouseY, int x, int y, int h,
                            String key, float open, String hoverKey, Runnable action) {
        // Each header button is sized to its text plus 14 px, and the returned x leaves a 6 px gap
        // before the next one.
        Component text = Component.translatable(key);
        int w = font.width(text) + 14;
        boolean hot = Ui.inside(mouseX, mouseY, x, y, w, h);
        Ui.button(g, font, x, y, w, h, text, hover(hoverKey, hot), open, false, true);
        zones.add(new Zone(x, y, w, h, action));
        return x + w + 6;
    }

    /** One region row: colored stripe by region type (like in MINE)
     *  + name/owner/dimension + staff actions on the right edge. */
    private void drawStaffRow(GuiGraphics g, int mouseX, int mouseY, int x, int y, int w, int h,
                              RegionDto region, float open) {
        Ui.fillRounded(g, x, y, w, h, 5, Theme.argb(open * 0.34f, 0x0E1016));
        // region-type stripe
        Ui.fillRounded(g, x, y, 3, h, 1, Theme.argb(open * 0.9f, Theme.typeColor(region.type)));
        Ui.label(g, font, Component.literal(region.name), x + 8, y + 4, Theme.TEXT, open);
        // show only the path of a namespaced dimension id
        String dimShort = region.dimension.contains(":")
                ? region.dimension.substring(region.dimension.indexOf(':') + 1) : region.dimension;
        // An owner name that is null or empty is shown as "-".
        String owner = region.ownerName == null || region.ownerName.isEmpty() ? "-" : region.ownerName;
        Ui.label(g, font,
                Component.translatable("spixyadmin.territory.staff.meta", owner, dimShort),
                x + 8, y + 14, Theme.TEXT_FAINT, open);

        // staff actions right -> left: [delete] [to admin] [borders] [tp]
        UUID id = region.id;
        int btnH = 13;
        // The buttons are centred vertically in the row. For example, (24 − 13) / 2 = 5 px from
        // the row's top.
        int btnY = y + (h - btnH) / 2;
        int edge = x + w - 4;
        // This tab is only drawn for ops, because render switches back to CREATE otherwise. So
        // these buttons are not checked against the region's viewerAllowed set.
        edge = miniBtn(g, mouseX, mouseY, edge, btnY, btnH,
                Component.translatable("spixyadmin.territory.mine.delete"), open, false, "sdel" + id,
                () -> action(C2SRegionAction.Op.DELETE, id));
        // [to admin] unless the region already is an admin region or a safezone
        if (region.type != RegionType.ADMIN && region.type != RegionType.SAFEZONE) {
            // Convert sends the region id with the target flag set.
            edge = miniBtn(g, mouseX, mouseY, edge, btnY, btnH,
                    Component.translatable("spixyadmin.territory.staff.to_admin"), open, false, "sadm" + id,
                    () -> Net.toServer(new C2SAdmin(C2SAdmin.Op.CONVERT_ADMIN, true, id, false, "")));
        }
        // borders/tp work the same as in MINE
        boolean shown = ClientClaimData.isShown(id);
        edge = miniBtn(g, mouseX, mouseY, edge, btnY, btnH,
                Component.translatable(shown ? "spixyadmin.territory.mine.borders_on"
                        : "spixyadmin.territory.mine.borders"), open, shown, "sbd" + id,
                () -> ClientClaimData.toggleBorder(id));
        // Teleport is the left-most button. As in MINE, it closes the panel right after sending.
        miniBtn(g, mouseX, mouseY, edge, btnY, btnH,
                Component.translatable("spixyadmin.territory.mine.tp"), open, false, "stp" + id, () -> {
                    action(C2SRegionAction.Op.TELEPORT, id);
                    onClose();
                });
    }

    // ==== INPUT ====

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Any wheel movement resets the scrollbar fade timer, even on a tab with no list.
        lastScrollAt = Anim.now();
        if (active == Tab.PERMS) {
            // For example, a scrollY of 1 moves the target up 22 px, clamped to 0 and the maximum
            // measured in the last frame. STAFF and MINE use steps of 24 and 26.
            permScrollTarget = Math.max(0, Math.min(maxPermScroll, permScrollTarget - (float) scrollY * 22));
            return true;
        }
        if (active == Tab.STAFF) {
            staffScrollTarget = Math.max(0, Math.min(maxStaffScroll, staffScrollTarget - (float) scrollY * 24));
            return true;
        }
        if (active == Tab.MINE) {
            mineScrollTarget = Math.max(0, Math.min(maxMineScroll, mineScrollTarget - (float) scrollY * 26));
            return true;
        }
        // On the other tabs the wheel is passed on to the default handling.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // ==== TOAST ====

    /** Result toast at the top of the screen: slides in, fades out after 2.4 s. */
    private void drawToast(GuiGraphics g, long now) {
        // Nothing is drawn until a result timestamp above 0 exists.
        long at = ClientClaimData.lastResultAt();
        if (at <= 0) return;
        // The result time is wall-clock (ClientClaimData.onResult), so the age is taken on that clock.
        long age = System.currentTimeMillis() - at;
        // Timeline: slides in over the first 180 ms, stays, then fades between 2400 and 2800 ms.
        // For example, at age 2600 the fade-out is 0.5, so alpha is halved.
        if (age > 2800) return;
        float in = Anim.easeOutCubic(Anim.clamp01(age / 180f));
        float out = age > 2400 ? Anim.clamp01((age - 2400) / 400f) : 0f;
        float a = in * (1f - out);

        boolean ok = ClientClaimData.lastOk();
        // The result code picks the translation key, so each code needs a matching
        // spixyadmin.territory.result.* entry.
        Component text = Component.translatable("spixyadmin.territory.result." + ClientClaimData.lastCode());
        int tw = font.width(text) + 34;
        int x = (width - tw) / 2;
        // The toast slides from 22 px above the top edge down to y = 14 as the slide-in
        // progresses.
        int y = Math.round(Anim.lerp(-22f, 14f, in));
        int accent = ok ? Theme.SUCCESS : Theme.DANGER;
        Ui.shadow(g, x, y, tw, 18, a * 0.7f);
        Ui.fillRounded(g, x, y, tw, 18, 5, Theme.argb(a * 0.96f, ok ? 0x17251C : 0x2A1720));
        Ui.fillRounded(g, x, y, 3, 18, 1, Theme.argb(a, accent));
        drawToastIcon(g, ok, x + 13, y + 9, Theme.argb(a, accent));
        g.drawString(font, text, x + 22, y + 5, Theme.argb(a, accent), false);
    }

    /** Result mark drawn as rotated bars: ok = checkmark, fail = X. */
    private void drawToastIcon(GuiGraphics g, boolean ok, float cx, float cy, int color) {
        // Both marks are made of filled rectangles rotated around points near (cx, cy). The check
        // uses two bars of different lengths; the cross is two equal bars turned 45 degrees.
        var pose = g.pose();
        if (ok) {
            pose.pushPose();
            pose.translate(cx - 2.4f, cy + 0.6f, 0);
            pose.mulPose(Axis.ZP.rotationDegrees(-45));
            g.fill(-1, -2, 1, 2, color);
            pose.popPose();
            pose.pushPose();
            pose.translate(cx + 1.6f, cy - 0.8f, 0);
            pose.mulPose(Axis.ZP.rotationDegrees(45));
            g.fill(-1, -3, 1, 4, color);
            pose.popPose();
        } else {
            pose.pushPose();
            pose.translate(cx, cy, 0);
            pose.mulPose(Axis.ZP.rotationDegrees(45));
            g.fill(-3, -1, 3, 1, color);
            g.fill(-1, -3, 1, 3, color);
            pose.popPose();
        }
    }

    /**
     * Clicks are ignored during the close animation but still count as handled, so nothing behind
     * the panel reacts.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (closing) return true; // the animating-out panel is not interactive
        // widgets (EditBoxes) get the click first
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        // The search runs from the newest zone back, so where zones overlap, the one drawn last
        // gets the click, such as the details back button.
        for (int i = zones.size() - 1; i >= 0; i--) {
            Zone z = zones.get(i);
            if (Ui.inside(mouseX, mouseY, z.x(), z.y(), z.w(), z.h())) {
                playSound(1.0f);
                // The flash is recorded before the action runs, so it still shows even when the
                // action changes tab or closes the panel.
                flashX = z.x();
                flashY = z.y();
                flashW = z.w();
                flashH = z.h();
                flashAt = Anim.now();
                z.onClick().run();
                return true;
            }
        }
        return false;
    }

    /**
     * Plays the vanilla UI click at the given pitch: 1.0 for clicks and a raised or lowered pitch
     * for result sounds.
     */
    private void playSound(float pitch) {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, pitch));
    }

    /**
     * Each key keeps its own eased value between frames, moving toward 1 while hot and back toward
     * 0 otherwise. Keys built with ids, such as "del" + id, keep rows independent of each other.
     */
    private float hover(String key, boolean hot) {
        float v = Anim.approach(hover.getOrDefault(key, 0f), hot ? 1f : 0f, frameDt, 0.02f);
        hover.put(key, v);
        return v;
    }
}

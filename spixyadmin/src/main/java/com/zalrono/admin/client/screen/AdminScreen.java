/*
 * Hand-drawn admin panel: each render rebuilds the click zones, scrollbars and field positions,
 * and the mouse handlers act on the zones recorded in the last frame. A section body draws from a
 * y offset and returns the y under its last row, from which list() derives the scroll range.
 * Sections are filtered by caps and server protocol; opening a section sends packets through
 * Net.toServer, live ones are asked again every 5 s, and their data is read back from
 * ClientAdminData and ClientRankData on later frames. EditBoxes are made per id on first use and
 * keep typed text across init through the carried map. Destructive actions go through a confirm
 * modal that owns all zones while it is up.
 */
package com.zalrono.admin.client.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.client.ClientPlayerData;
import com.zalrono.admin.client.ClientPrefs;
import com.zalrono.admin.client.ClientRankData;
import com.zalrono.admin.client.adventure.AdventureStudio;
import com.zalrono.admin.core.perm.Cap;
import com.zalrono.admin.core.perm.Caps;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SAnnounce;
import com.zalrono.admin.platform.net.packet.C2SClaimsAdmin;
import com.zalrono.admin.platform.net.packet.C2SClansAdmin;
import com.zalrono.admin.platform.net.packet.C2SKitAction;
import com.zalrono.admin.platform.net.packet.C2SOpen;
import com.zalrono.admin.platform.net.packet.C2SOptimization;
import com.zalrono.admin.platform.net.packet.C2SPerformance;
import com.zalrono.admin.platform.net.packet.C2SPlayerAction;
import com.zalrono.admin.platform.net.packet.C2SPunish;
import com.zalrono.admin.platform.net.packet.C2SRankAction;
import com.zalrono.admin.platform.net.packet.C2SRankConfig;
import com.zalrono.admin.platform.net.packet.C2SRefresh;
import com.zalrono.admin.platform.net.packet.C2SReportAction;
import com.zalrono.admin.platform.net.packet.C2SSave;
import com.zalrono.admin.platform.net.packet.C2SServerAction;
import com.zalrono.admin.platform.net.packet.C2SStaff;
import com.zalrono.admin.platform.net.packet.C2SWorld;
import com.zalrono.admin.platform.net.packet.S2CAnnounceState;
import com.zalrono.admin.platform.net.packet.S2CClaimsAdminState;
import com.zalrono.admin.platform.net.packet.S2CClansAdminState;
import com.zalrono.admin.platform.net.packet.S2CConfigSaveResult;
import com.zalrono.admin.platform.net.packet.S2CHistory;
import com.zalrono.admin.platform.net.packet.S2CInventory;
import com.zalrono.admin.platform.net.packet.S2CKits;
import com.zalrono.admin.platform.net.packet.S2CLog;
import com.zalrono.admin.platform.net.packet.S2CMonitor;
import com.zalrono.admin.platform.net.packet.S2CNotifications;
import com.zalrono.admin.platform.net.packet.S2CPanelState;
import com.zalrono.admin.platform.net.packet.S2CPerformance;
import com.zalrono.admin.platform.net.packet.S2CPlayers;
import com.zalrono.admin.platform.net.packet.S2CPlayersEx;
import com.zalrono.admin.platform.net.packet.S2CPunishments;
import com.zalrono.admin.platform.net.packet.S2CRankDefs;
import com.zalrono.admin.platform.net.packet.S2CRankGrants;
import com.zalrono.admin.platform.net.packet.S2CRankPerks;
import com.zalrono.admin.platform.net.packet.S2CReports;
import com.zalrono.admin.platform.net.packet.S2CServerConfig;
import com.zalrono.admin.platform.net.packet.S2CStaffList;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Админ-панель: сайдбар разделов (каждый виден только при нужном праве), данные раздела из
 * {@link ClientAdminData} и кнопки/поля для действий, которые сервер обрабатывает.
 */
public final class AdminScreen extends Screen {

    /**
     * Header height; the sidebar, the content area and the toast are all placed below it.
     */
    private static final int HEADER_H = 34;
    /**
     * Sidebar width; the content starts 14 px to its right, and the wheel test in mouseScrolled
     * uses the same width.
     */
    private static final int SIDEBAR_W = 118;
    /**
     * Formats epoch-millisecond stamps of notes, bans, logs, reports and schedules in the client's
     * default zone; no year is shown.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(ZoneId.systemDefault());
    /**
     * Field filters: an edit is kept only when the whole new text matches, and the '*' lets a
     * field be emptied. SIGNED allows one leading minus and HEX either letter case.
     */
    private static final String DIGITS = "[0-9]*";
    private static final String SIGNED = "-?[0-9]*";
    private static final String HEX = "[0-9a-fA-F]*";
    /**
     * Staff grant presets; each button sends Caps.mask of its preset's caps as a single mask.
     */
    private static final List<Preset> PRESETS = List.of(
            new Preset("moderator", Caps.MODERATOR), new Preset("admin", Caps.ADMIN));
    /**
     * Rank command perks: index i is bit 1 << i of rankFlags, so /heal is bit 1 and /fly bit 64.
     */
    private static final String[] CMDS = {"/heal", "/feed", "/hat", "/ec", "/craft", "/back", "/fly"};

    /* ─── geometry ─── */
    private int pw, ph, px0, py0;
    /**
     * All of these are Anim.now() stamps except frameDt, the gap between the last two frames,
     * capped at 50, which drives the hover, knob, scroll and sidebar marker easing.
     */
    private long openedAt, closeStartedAt, lastFrame, sectionSwitchedAt, lastAutoAsk, frameDt;
    /**
     * Set once by startClose; render then runs the 110 ms close animation and clears the screen
     * when it ends.
     */
    private boolean closing;
    /**
     * init runs again on resize and on return from a child screen; this flag makes only the first
     * init of this instance ask the server.
     */
    private boolean requested;

    /* ─── sections: refresh — секция, которую раздел просит у сервера при открытии ─── */
    private enum Section {
        /**
         * Declaration order is the sidebar order, and visibleSections keeps it; the refresh value
         * is what the default branch of request() sends.
         */
        OVERVIEW(C2SRefresh.Section.PANEL, Ui.Icon.COMPASS),
        PLAYERS(C2SRefresh.Section.PLAYERS, Ui.Icon.USERS),
        STAFF(C2SRefresh.Section.STAFF, Ui.Icon.SHIELD),
        LOG(C2SRefresh.Section.LOG, Ui.Icon.SCROLL),
        CLAIMS(C2SRefresh.Section.CLAIMS, Ui.Icon.HOME),
        CLANS(C2SRefresh.Section.CLANS, Ui.Icon.FLAG),
        MONITOR(C2SRefresh.Section.MONITOR, Ui.Icon.CPU),
        SERVER(C2SRefresh.Section.SERVER, Ui.Icon.POWER),
        REPORTS(C2SRefresh.Section.REPORTS, Ui.Icon.DEATH),
        RANKS(C2SRefresh.Section.RANKS, Ui.Icon.BOLT),
        KITS(C2SRefresh.Section.KITS, Ui.Icon.CHEST),
        ANNOUNCEMENTS(C2SRefresh.Section.ANNOUNCEMENTS, Ui.Icon.CLOCK),
        /**
         * CONFIGS and ADVENTURE carry no refresh section; request() has its own branch for each,
         * so the default branch never sends a null.
         */
        CONFIGS(null, Ui.Icon.SETTINGS),
        /**
         * PERFORMANCE reuses the SERVER refresh; request() adds an optimization STATE request on
         * top.
         */
        PERFORMANCE(C2SRefresh.Section.SERVER, Ui.Icon.SCAN),
        ADVENTURE(null, Ui.Icon.LAYERS);

        final C2SRefresh.Section refresh;
        final Ui.Icon icon;

        Section(C2SRefresh.Section refresh, Ui.Icon icon) {
            this.refresh = refresh;
            this.icon = icon;
        }
    }

    /**
     * The last chosen section; current() falls back to the first allowed one without overwriting
     * this, so the choice returns if the cap comes back.
     */
    private Section section = Section.OVERVIEW;
    /**
     * Sidebar scroll in pixels, clamped in renderSidebar each frame. sideIndY is the eased y of
     * the active-row marker; -1 makes the marker jump to its row on the first frame instead of
     * sliding in.
     */
    private float sideScroll;
    private float sideIndY = -1f;

    /* ─── scroll: {нарисовано, цель, максимум} ─── */
    private final Map<String, float[]> scroll = new HashMap<>();

    /**
     * A scrollbar drawn this frame: the list it scrolls and the x and vertical span used for hit
     * tests and drag mapping.
     */
    private record Bar(String listId, int x, int top, int bottom) {}

    /**
     * Filled by listChrome during render and cleared at the start of each frame and again when the
     * modal is up, so no list can be dragged behind it.
     */
    private final List<Bar> bars = new ArrayList<>();
    /**
     * Id of the list whose bar is being dragged, set on press and cleared on release.
     */
    private String draggingBar;
    /**
     * Viewport of the list being drawn, set by list(); visible() and field() test rows against it.
     */
    private int viewTop, viewBottom;

    /* ─── click zones + hover ─── */
    private record Zone(String id, int x, int y, int w, int h, Runnable action, boolean enabled,
            Supplier<List<Component>> tip) {}

    /**
     * Clickable areas of the frame just drawn, in registration order; mouseClicked runs the first
     * enabled one under the cursor.
     */
    private final List<Zone> zones = new ArrayList<>();
    /**
     * Hover level per zone id, 0 to 1, updated after drawing, so buttons read the value from the
     * previous frame.
     */
    private final Map<String, Float> hover = new HashMap<>();
    /**
     * Animated toggle knob position per id, kept between frames by knobOf.
     */
    private final Map<String, Float> knob = new HashMap<>();
    /**
     * Zone under the last press; render drops it once the cursor leaves that zone, and
     * mouseReleased always clears it.
     */
    private String pressedZone;
    /**
     * First non-empty tooltip found under the cursor this frame; drawn after the widgets so it
     * sits on top.
     */
    private List<Component> pendingTooltip;

    /* ─── confirm modal ─── */
    private boolean modal;
    private long modalOpenedAt;
    /**
     * While modal is set render keeps only the modal's zones; modalClosing plays a 100 ms fade,
     * after which renderModal clears both flags.
     */
    private boolean modalClosing;
    private long modalCloseStartedAt;
    private Component confirmTitle = Component.empty();
    private Component confirmText = Component.empty();
    private Component confirmCta = Component.empty();
    /**
     * Run at most once: the confirm zone clears it right after running it, so a second click
     * during the fade does nothing.
     */
    private Runnable confirmAction;

    /* ─── results ─── */
    private long toastSeenAt = -1L;
    /**
     * The ClientAdminData.lastResultAt last shown; a new value restarts the toast and plays its
     * sound once.
     */
    private long lastResultAt;

    /* ─── inputs: поля создаются по первому обращению; значения переживают init ─── */
    private final Map<String, EditBox> boxes = new HashMap<>();
    /**
     * Text for field ids that have no EditBox yet: values saved by init, set by setVal before a
     * box exists, or seeded config values. field() moves the entry into the new box and removes
     * it.
     */
    private final Map<String, String> carried = new HashMap<>();

    /* ─── section state ─── */
    private UUID selPlayer;
    /**
     * Name taken from the clicked row, so the selected card keeps showing it after the player
     * leaves the online list.
     */
    private String selPlayerName = "";
    /**
     * Staff member whose per-cap toggles are expanded; clicking the same name area again sets it
     * back to null.
     */
    private UUID openStaff;
    /**
     * Rank id being edited, or null for a new rank; rankFlags holds the CMDS bits and the three
     * booleans the perk toggles.
     */
    private String selRank;
    private int rankFlags;
    private boolean rankFly, rankKeep, rankPriority;
    /**
     * Kit id being edited, or null for a new kit.
     */
    private String selKit;
    private boolean kitOnce;
    /**
     * Index into the access labels: 0 all, 1 rank (shows the kitRanks picks), 2 owned; the button
     * cycles it modulo 3.
     */
    private byte kitAccess;
    private final Set<String> kitRanks = new LinkedHashSet<>();
    /**
     * Announcement type index, cycled modulo 4; 1 adds the subtitle field and 3 the
     * bossbar-seconds field.
     */
    private byte annType;
    private boolean annSound = true;
    /**
     * Slug of the selected mod; cfgDrafts holds its unsaved toggle and option choices as JSON, one
     * object per slug.
     */
    private String selMod;
    private final Map<String, JsonObject> cfgDrafts = new HashMap<>();
    /**
     * Request id of the config save still awaiting its result; while it is set the save button is
     * disabled.
     */
    private UUID saveRequest;
    /**
     * Starts at the current revision, so a result that arrived before this screen opened is never
     * taken as ours.
     */
    private int saveRevisionSeen = ClientAdminData.configSaveRevision;
    private String saveStatus = "";
    private boolean saveOk;
    /**
     * perfView and perfSim are the steppers' draft, perfSrvView and perfSrvSim the server
     * distances the draft was taken from; -1 means not loaded yet.
     */
    private int perfView = -1, perfSim = -1, perfSrvView = -1, perfSrvSim = -1;

    /**
     * Draws the PERFORMANCE section; render passes this screen in, and it calls back into the
     * package-private helpers below.
     */
    private final OptimizationView view = new OptimizationView();
    /**
     * Drawn behind the panel each frame and closed in removed().
     */
    private final PanelBackdrop backdrop = new PanelBackdrop();

    public AdminScreen() {
        super(Component.translatable("spixyadmin.admin.title"));
    }

    @Override
    public void removed() {
        // Minecraft calls removed() whenever this screen is replaced or closed, including when a
        // child screen opens.
        backdrop.close();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while the panel is open, so live
        // sections keep updating.
        return false;
    }

    /* ─────────────────────────────────────────────── init ─── */

    @Override
    protected void init() {
        // The open animation and the section fade restart on every init, so a resize replays them.
        openedAt = Anim.now();
        lastFrame = openedAt;
        sectionSwitchedAt = openedAt;
        // Panel geometry is computed here and nowhere else, so render always works with the size
        // of the last init.
        var panel = PanelLayout.fit(width, height);
        pw = panel.width();
        ph = panel.height();
        px0 = panel.x();
        py0 = panel.y();
        // init() runs again on resize and on return from a child screen: typed text is carried over
        // into the boxes that are rebuilt on first use.
        for (var e : boxes.entrySet()) {
            carried.put(e.getKey(), e.getValue().getValue());
            e.getValue().setVisible(false);
        }
        // Cleared so field() builds fresh boxes at the new geometry and registers them again with
        // addRenderableWidget.
        boxes.clear();
        if (!requested) {
            requested = true;
            // Asks for current() rather than section, so a viewer without PANEL_OPEN gets data for
            // the section actually shown.
            request(current());
            lastAutoAsk = openedAt;
        }
    }

    /**
     * Mirrors the caps and protocol level from ClientAdminData; it decides only which sections and
     * requests this screen offers. ADVENTURE needs protocol 13 or newer and no cap, REPORTS and
     * RANKS need serverV4, KITS and ANNOUNCEMENTS serverV5.
     */
    private static boolean allowed(Section s) {
        return switch (s) {
            case OVERVIEW, MONITOR, SERVER -> ClientAdminData.hasCap(Cap.PANEL_OPEN);
            case PLAYERS -> ClientAdminData.hasCap(Cap.MUTE) || ClientAdminData.hasCap(Cap.KICK)
                    || ClientAdminData.hasCap(Cap.BAN) || ClientAdminData.hasCap(Cap.FREEZE)
                    || ClientAdminData.hasCap(Cap.TELEPORT) || ClientAdminData.hasCap(Cap.INSPECT);
            // Staff and log are owner-only on the server (gateOp); the owner flag arrives as isOp.
            case STAFF, LOG -> ClientAdminData.isOp;
            case CLAIMS -> ClientAdminData.hasCap(Cap.CLAIMS_ADMIN);
            case CLANS -> ClientAdminData.hasCap(Cap.CLANS_ADMIN);
            case REPORTS -> ClientAdminData.serverV4() && ClientAdminData.hasCap(Cap.REPORTS_VIEW);
            case RANKS -> ClientAdminData.serverV4() && ClientAdminData.hasCap(Cap.RANKS_MANAGE);
            case KITS -> ClientAdminData.serverV5() && ClientAdminData.hasCap(Cap.KITS_MANAGE);
            case ANNOUNCEMENTS -> ClientAdminData.serverV5() && ClientAdminData.hasCap(Cap.ANNOUNCE_MANAGE);
            case CONFIGS -> ClientAdminData.hasCap(Cap.MOD_CONFIGS);
            case PERFORMANCE -> ClientAdminData.hasCap(Cap.SERVER_MANAGE);
            case ADVENTURE -> ClientAdminData.serverProtocol >= 13;
        };
    }

    /**
     * Allowed sections in declaration order; rebuilt on each call, so cap changes show up on the
     * next frame.
     */
    private static List<Section> visibleSections() {
        List<Section> out = new ArrayList<>();
        for (Section s : Section.values()) {
            if (allowed(s)) {
                out.add(s);
            }
        }
        return out;
    }

    /** Выбранный раздел, а если он больше не доступен — первый доступный. */
    private Section current() {
        // With nothing allowed it keeps the stored section instead of failing on get(0). Example:
        // a viewer with only MUTE gets PLAYERS, the first allowed entry, because OVERVIEW needs
        // PANEL_OPEN.
        List<Section> list = visibleSections();
        return list.contains(section) || list.isEmpty() ? section : list.get(0);
    }

    private static void refresh(C2SRefresh.Section s) {
        Net.toServer(new C2SRefresh(s));
    }

    /**
     * Maps a section to the packets that fill it. OVERVIEW also asks for notifications; PLAYERS
     * asks for the history only with INSPECT or BAN, the caps that use it.
     */
    private void request(Section s) {
        switch (s) {
            case OVERVIEW -> {
                refresh(C2SRefresh.Section.PANEL);
                refresh(C2SRefresh.Section.NOTIFS);
            }
            case PLAYERS -> {
                refresh(C2SRefresh.Section.PLAYERS);
                if (ClientAdminData.hasCap(Cap.INSPECT) || ClientAdminData.hasCap(Cap.BAN)) {
                    refresh(C2SRefresh.Section.HISTORY);
                }
            }
            // The grant list is built from the online players, so they are asked for too.
            case STAFF -> {
                refresh(C2SRefresh.Section.STAFF);
                // The online list is requested only when the viewer may see PLAYERS.
                if (allowed(Section.PLAYERS)) {
                    refresh(C2SRefresh.Section.PLAYERS);
                }
            }
            // The grant and wallet fields find the player by name in the online list, so it is asked for too.
            case RANKS, CLANS -> {
                refresh(s.refresh);
                if (allowed(Section.PLAYERS)) {
                    refresh(C2SRefresh.Section.PLAYERS);
                }
            }
            // The mod list arrives with the panel-open reply (S2CState).
            case CONFIGS -> Net.toServer(new C2SOpen());
            // The SERVER refresh plus an optimization STATE request, both needed by
            // OptimizationView.
            case PERFORMANCE -> {
                refresh(C2SRefresh.Section.SERVER);
                OptimizationView.request(C2SOptimization.Op.STATE);
            }
            case ADVENTURE -> { }
            default -> refresh(s.refresh);
        }
    }

    /**
     * ADVENTURE opens AdventureStudio instead of becoming the section, so section and its scroll
     * stay as they were, and the requested flag keeps init quiet on return.
     */
    private void switchSection(Section s) {
        if (s == Section.ADVENTURE) {
            click(1.1f);
            Minecraft.getInstance().setScreen(new AdventureStudio(this));
            return;
        }
        // Clicking the open section asks the server again without resetting its scroll.
        if (section != s) {
            section = s;
            sectionSwitchedAt = Anim.now();
            // PERFORMANCE scrolls under the "optimization" id, which mouseScrolled uses too; both
            // the drawn and the target positions reset so the new section starts at the top
            // without easing.
            float[] sc = scrollOf(s == Section.PERFORMANCE ? "optimization" : s.name());
            sc[0] = 0;
            sc[1] = 0;
        }
        // A row cut by the sidebar edge scrolls fully into view.
        List<Section> list = visibleSections();
        // The sidebar height passed here is the same sh that renderSidebar computes.
        sideScroll = SidebarBounds.ensureVisible(sideScroll, list.indexOf(s), list.size(), ph - HEADER_H - 2);
        click(1.05f);
        request(s);
        // A request just went out, so the 5 s auto-refresh counts from now.
        lastAutoAsk = Anim.now();
    }

    /* ─────────────────────────────────────────── render ─── */

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        long now = Anim.now();
        // Capped at 50 ms so a long pause between frames does not move every eased value to its
        // target in one step.
        frameDt = Math.min(50L, now - lastFrame);
        lastFrame = now;

        // Effect flags are copied from ClientPrefs every frame, so changed settings take effect on
        // the next frame.
        Theme.FX_ANIMATIONS = ClientPrefs.animations();
        Theme.FX_GLOW = ClientPrefs.glow();
        Theme.FX_SOUNDS = ClientPrefs.sounds();
        Theme.apply("zalrono_neon", 0x8A4DFF, 0x35C8FF);

        Section cur = current();
        // Live sections are asked again every 5 seconds while they are shown.
        if (now - lastAutoAsk >= 5000L && (cur == Section.OVERVIEW || cur == Section.MONITOR
                || cur == Section.SERVER || cur == Section.PERFORMANCE)) {
            lastAutoAsk = now;
            request(cur);
        }
        // Runs before drawing so a save result received since the last frame already shows in this
        // frame's status label.
        pollSaveResult();

        float openP, openS;
        // Close fades opacity from 1 to 0 and shrinks the scale to 0.94 over 110 ms; the screen is
        // cleared on the frame progress reaches 1, before anything is drawn.
        if (closing) {
            float k = Anim.progress(closeStartedAt, 110f);
            openP = 1f - k;
            openS = 1f - 0.06f * k;
            if (k >= 1f) {
                Minecraft.getInstance().setScreen(null);
                return;
            }
        } else if (Theme.FX_ANIMATIONS) {
            // Open eases opacity in over 180 ms and scales from 0.94 up to 1; with animations off
            // both start at 1.
            float k = Anim.progress(openedAt, 180f);
            openP = Anim.easeOutCubic(k);
            openS = 0.94f + 0.06f * Anim.easeOutBack(k);
        } else {
            openP = 1f;
            openS = 1f;
        }

        renderBackground(g, mx, my, partialTick);
        backdrop.render(g, partialTick);
        // Dims the world behind the panel, up to 38% black with the open fade.
        g.fill(0, 0, width, height, Theme.argb(openP * 0.38f, 0x000000));

        // Zones, bars and the tooltip are rebuilt from scratch; fields start hidden and field()
        // shows only those placed this frame, so boxes of other sections stay hidden.
        zones.clear();
        bars.clear();
        pendingTooltip = null;
        hideFields();

        var pose = g.pose();
        // Scales the panel about the screen centre for the open and close animations; the
        // EditBoxes are drawn after the pop, outside this transform.
        pose.pushPose();
        pose.translate(width / 2f, height / 2f, 0f);
        pose.scale(openS, openS, 1f);
        pose.translate(-width / 2f, -height / 2f, 0f);

        Ui.panel(g, px0, py0, pw, ph, openP);
        renderHeader(g, openP);
        renderSidebar(g, openP, cur);

        // Content fades from 30% to full over 140 ms after a section switch, multiplied by the
        // panel's open fade.
        float secP = Theme.FX_ANIMATIONS ? Anim.easeOutCubic(Anim.progress(sectionSwitchedAt, 140f)) : 1f;
        float a = openP * (0.3f + 0.7f * secP);
        // Content rect: 14 px in from the sidebar on the left and 14 px from the panel edge on the
        // right, 10 px under the header.
        int cx = px0 + SIDEBAR_W + 14;
        int cy = py0 + HEADER_H + 10;
        int cw = pw - SIDEBAR_W - 28;
        int ch = ph - HEADER_H - 20;
        // OptimizationView gets the whole content rect and this screen for zones and helpers.
        if (cur == Section.PERFORMANCE) {
            view.render(this, g, cx, cy, cw, ch, a, now);
        } else {
            // 8 px are kept for the scrollbar and fade masks that listChrome places at the right
            // edge.
            int w = cw - 8;
            // Each body gets the scrolled start y and returns the y after its last row; list()
            // derives the scroll range from that.
            list(g, cur.name(), cx, cy, cw, ch, a, y -> switch (cur) {
                case OVERVIEW -> overview(g, cx, y, w, a, now);
                case PLAYERS -> players(g, cx, y, w, a);
                case STAFF -> staff(g, cx, y, w, a);
                case LOG -> log(g, cx, y, w, a);
                case CLAIMS -> claims(g, cx, y, w, a);
                case CLANS -> clans(g, cx, y, w, a);
                case MONITOR -> monitor(g, cx, y, w, a, now);
                case SERVER -> server(g, cx, y, w, a, now);
                case REPORTS -> reports(g, cx, y, w, a);
                case RANKS -> ranks(g, cx, y, w, a);
                case KITS -> kits(g, cx, y, w, a);
                case ANNOUNCEMENTS -> announcements(g, cx, y, w, a);
                case CONFIGS -> configs(g, cx, y, w, a);
                // Sections without a body here draw nothing and report zero height.
                default -> y;
            });
        }

        if (modal) {
            // The modal's zones become the only clickable areas and the fields hide behind it.
            zones.clear();
            bars.clear();
            hideFields();
            // Drawn after the section so it sits on top; the zones it registers now are the only
            // ones left this frame.
            renderModal(g, openP);
        }
        // The toast is drawn over the modal as well.
        renderToast(g, openP, cw);
        pose.popPose();

        // Hover eases after all drawing, so this frame's buttons used last frame's value; a
        // disabled zone fades to 0. Only the first zone under the cursor with a non-empty tooltip
        // sets pendingTooltip.
        for (Zone zn : zones) {
            boolean inside = Ui.inside(mx, my, zn.x(), zn.y(), zn.w(), zn.h());
            hover.put(zn.id(), Anim.approach(hover.getOrDefault(zn.id(), 0f),
                    zn.enabled() && inside ? 1f : 0f, frameDt, 0.018f));
            if (inside && zn.tip() != null && pendingTooltip == null) {
                List<Component> tt = zn.tip().get();
                if (tt != null && !tt.isEmpty()) {
                    pendingTooltip = tt;
                }
            }
        }
        // A press is forgotten once the cursor leaves the pressed zone, so the pressed look does
        // not stick when dragging off a button.
        if (pressedZone != null) {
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
        // Widgets are drawn after the pose is popped, at their own coordinates, on top of the
        // panel; hidden boxes draw nothing.
        for (Renderable r : renderables) {
            r.render(g, mx, my, partialTick);
        }
        // Drawn last so it covers the EditBoxes too.
        if (pendingTooltip != null) {
            Ui.tooltip(g, font, pendingTooltip, mx, my, width, height);
        }
    }

    /**
     * Header strip: eight gradient segments from ACCENT to ACCENT2; segment i mixes at i/7, so the
     * first is pure ACCENT and the last pure ACCENT2.
     */
    private void renderHeader(GuiGraphics g, float openP) {
        int segments = 8;
        for (int i = 0; i < segments; i++) {
            int sx0 = px0 + 6 + (pw - 12) * i / segments;
            int sx1 = px0 + 6 + (pw - 12) * (i + 1) / segments;
            int color = Theme.mix(Theme.ACCENT, Theme.ACCENT2, (float) i / (segments - 1));
            g.fill(sx0, py0 + 1, sx1, py0 + 2, Theme.argb(openP * 0.85f, color));
        }
        Ui.icon(g, Ui.Icon.SHIELD, px0 + 12, py0 + 10, 13, Theme.ACCENT, openP);
        Ui.label(g, font, title, px0 + 31, py0 + 13, Theme.TEXT, openP);
        int closeX = px0 + pw - 20;
        Ui.icon(g, Ui.Icon.CROSS, closeX, py0 + 12, 10,
                hoverOf("close") > 0.3f ? Theme.DANGER : Theme.TEXT_DIM, openP);
        zone("close", closeX - 3, py0 + 8, 16, 16, this::startClose, true);
        // The shortcut to PlayerScreen appears only when ClientPlayerData reports player data
        // available.
        if (ClientPlayerData.available()) {
            int chipX = closeX - 30;
            float hv = hoverOf("to_player");
            Ui.fillRounded(g, chipX - 3, py0 + 9, 20, 16, 4,
                    Theme.argb(openP * (0.25f + 0.35f * hv), Theme.BTN));
            Ui.icon(g, Ui.Icon.COMPASS, chipX + 1, py0 + 11, 12,
                    Theme.mix(Theme.TEXT_DIM, Theme.ACCENT, hv), openP);
            zone("to_player", chipX - 3, py0 + 8, 20, 18, () -> {
                click(1.1f);
                Minecraft.getInstance().setScreen(new PlayerScreen());
            }, true, () -> List.of(tr("to_player")));
        }
        g.fill(px0 + 1, py0 + HEADER_H - 1, px0 + pw - 1, py0 + HEADER_H,
                Theme.argb(openP * 0.5f, Theme.BORDER));
    }

    /* ─────────────────────────────────────────── sidebar ─── */

    private void renderSidebar(GuiGraphics g, float openP, Section active) {
        // The sidebar starts 1 px inside the panel and under the header divider; sh is the height
        // that the SidebarBounds calls below work against.
        int sx0 = px0 + 1;
        int sy0 = py0 + HEADER_H + 1;
        int sh = ph - HEADER_H - 2;
        g.fill(sx0, sy0, sx0 + SIDEBAR_W - 1, sy0 + sh,
                Theme.argb(openP * (Theme.LIGHT ? 0.35f : 0.3f), Theme.FIELD));
        g.fill(sx0 + SIDEBAR_W - 1, sy0, sx0 + SIDEBAR_W, sy0 + sh, Theme.argb(openP * 0.5f, Theme.BORDER));

        List<Section> list = visibleSections();
        // Clamped each frame because the number of visible sections can change with caps, which
        // would otherwise leave the list scrolled past its end.
        sideScroll = SidebarBounds.clampScroll(sideScroll, SidebarBounds.maxScroll(list.size(), sh));
        int unread = ClientAdminData.unreadNotes();
        Integer activeY = null;
        g.enableScissor(sx0, sy0, sx0 + SIDEBAR_W - 1, sy0 + sh);
        for (int i = 0; i < list.size(); i++) {
            Section s = list.get(i);
            // Row y comes from the padding, the row step and the rounded scroll, so the rows, the
            // hit spans and ensureVisible all use the same SidebarBounds numbers.
            int y = sy0 + SidebarBounds.PADDING + i * SidebarBounds.ROW_STEP - Math.round(sideScroll);
            boolean on = s == active;
            float hv = hoverOf("sec:" + s);
            if (on) {
                activeY = y;
            }
            // A background only for the active row or a row whose hover has not faded out,
            // skipping near-zero fills.
            if (on || hv > 0.02f) {
                Ui.fillRounded(g, sx0 + 5, y, SIDEBAR_W - 11, SidebarBounds.ROW_HEIGHT, 5,
                        Theme.argb(openP * (on ? 0.14f : 0.07f * hv), Theme.ACCENT));
            }
            int col = on ? Theme.TEXT : Theme.mix(Theme.TEXT_FAINT, Theme.TEXT_DIM, hv);
            Ui.icon(g, s.icon, sx0 + 11, y + 4, 12, on ? Theme.ACCENT : col, openP);
            g.drawString(font, Component.translatable("spixyadmin.admin.section." + s.name().toLowerCase(Locale.ROOT)),
                    sx0 + 28, y + 6, Theme.argb(openP, col), false);
            // The unread count rides on the OVERVIEW row, right-aligned 14 px from the sidebar
            // edge.
            if (s == Section.OVERVIEW && unread > 0) {
                Component n = Component.literal(String.valueOf(unread));
                Ui.chip(g, font, n, sx0 + SIDEBAR_W - 14 - Ui.chipWidth(font, n), y + 4, Theme.ACCENT, openP);
            }
            // Only the part of the row that SidebarBounds.clipHit keeps inside the sidebar becomes
            // clickable; a row fully scrolled out gets no zone.
            SidebarBounds.HitSpan hit = SidebarBounds.clipHit(y, sy0, sy0 + sh);
            if (hit.height() > 0) {
                zone("sec:" + s, sx0 + 4, hit.top(), SIDEBAR_W - 9, hit.height(), () -> switchSection(s), true);
            }
        }
        if (activeY != null) {
            // The marker jumps on the first frame, then eases toward the active row; when the
            // active section has no visible row, no marker is drawn.
            sideIndY = sideIndY < 0f ? activeY : Anim.approach(sideIndY, activeY, frameDt, 0.020f);
            Ui.fillRounded(g, sx0 + 2, Math.round(sideIndY) + 3, 3, 14, 1, Theme.argb(openP, Theme.ACCENT));
        }
        g.disableScissor();
    }

    /* ─────────────────────────────────────────── overview ─── */

    private int overview(GuiGraphics g, int x, int y, int w, float a, long now) {
        // Without panel data a skeleton fills the space of the tile rows; the notes list still
        // follows.
        S2CPanelState p = ClientAdminData.panel;
        // Three tiles per row with two 6 px gaps: w 300 gives c3 = 96 and tiles at x, x + 102 and
        // x + 204.
        int c3 = (w - 12) / 3;
        if (p == null) {
            Ui.skeleton(g, x + 4, y + 4, w - 12, now, a);
            y += 48;
        } else {
            Ui.statTile(g, font, x, y, c3, 36, tr("online"), p.online() + "/" + p.maxOnline(), Theme.SUCCESS, 0f, a);
            Ui.statTile(g, font, x + c3 + 6, y, c3, 36, tr("tps"), String.format(Locale.ROOT, "%.1f", p.tps()),
                    p.tps() < 15f ? Theme.WARN : Theme.ACCENT2, 0f, a);
            Ui.statTile(g, font, x + (c3 + 6) * 2, y, c3, 36, tr("uptime"), dur(p.uptimeSec()), Theme.TEXT, 0f, a);
            y += 42;
            Ui.statTile(g, font, x, y, c3, 36, tr("mutes"), String.valueOf(p.muteCount()), Theme.WARN, 0f, a);
            Ui.statTile(g, font, x + c3 + 6, y, c3, 36, tr("bans"), String.valueOf(p.banCount()), Theme.DANGER, 0f, a);
            Ui.statTile(g, font, x + (c3 + 6) * 2, y, c3, 36, tr("chat"), tr(p.chatOn() ? "on" : "off").getString(),
                    p.chatOn() ? Theme.SUCCESS : Theme.DANGER, 0f, a);
            y += 42;
            // Each chip returns the x after itself, so the chips line up left to right.
            int cx = chip(g, tr("weather_" + weatherName(p.weather())), x, y, Theme.ACCENT2, a);
            cx = chip(g, tr("time", clock(p.dayTime())), cx, y, Theme.ACCENT2, a);
            cx = chip(g, tr(p.claimsAvailable() ? "claims_on" : "claims_off"), cx, y, p.claimsAvailable() ? Theme.SUCCESS : Theme.TEXT_FAINT, a);
            chip(g, tr(p.clansAvailable() ? "clans_on" : "clans_off"), cx, y, p.clansAvailable() ? Theme.SUCCESS : Theme.TEXT_FAINT, a);
            y += 20;
        }

        int unread = ClientAdminData.unreadNotes();
        y = header(g, tr("notes", unread), x, y, w, a);
        // Enabled only while there are unread notes; the click calls
        // ClientAdminData.markNotesSeen.
        y = new Buttons(g, x, y, x + w, a).add("notes_seen", tr("notes_seen"), unread > 0, ClientAdminData::markNotesSeen).end();
        List<S2CNotifications.Note> notes = ClientAdminData.notes;
        if (notes.isEmpty()) {
            Ui.label(g, font, tr("notes_empty"), x + 4, y + 2, Theme.TEXT_FAINT, a);
            y += 16;
        }
        for (S2CNotifications.Note n : notes) {
            // Rows outside the viewport are skipped but y still advances, so the content height
            // stays right for the scroll range.
            if (visible(y, 22)) {
                // A note counts as fresh when its id is above notesSeenId, which assumes ids grow
                // with time.
                boolean fresh = n.id() > ClientAdminData.notesSeenId;
                Ui.card(g, x, y, w, 22, a, fresh);
                Ui.label(g, font, Component.literal(TIME.format(Instant.ofEpochMilli(n.at()))), x + 8, y + 7, Theme.TEXT_FAINT, a);
                Component t = Component.translatable("spixyadmin.note." + n.type(), n.a(), n.b());
                Ui.label(g, font, Component.literal(clip(t.getString(), w - 90)), x + 80, y + 7, fresh ? Theme.TEXT : Theme.TEXT_DIM, a);
            }
            y += 25;
        }
        return y;
    }

    /* ─────────────────────────────────────────── players ─── */

    private int players(GuiGraphics g, int x, int y, int w, float a) {
        if (ClientAdminData.hasCap(Cap.VANISH)) {
            // VANISH acts on the sender; the target id is ignored by the server.
            y = new Buttons(g, x, y, x + w, a).add("p_vanish", tr("vanish"), true,
                    () -> playerAction(C2SPlayerAction.Op.VANISH, selfOrZero())).end();
        }

        y = header(g, tr("selected"), x, y, w, a);
        if (selPlayer == null) {
            Ui.label(g, font, tr("select_player"), x + 4, y + 2, Theme.TEXT_FAINT, a);
            y += 16;
        } else {
            y = selectedPlayer(g, x, y, w, a);
        }

        List<S2CPlayers.Entry> online = ClientAdminData.players;
        y = header(g, tr("online_list", online.size()), x, y, w, a);
        for (S2CPlayers.Entry p : online) {
            if (visible(y, 28)) {
                S2CPlayersEx.Entry ex = ClientAdminData.exOf(p.id());
                Ui.card(g, x, y, w, 28, a, p.id().equals(selPlayer));
                Ui.playerHead(g, font, p.id(), p.name(), x + 6, y + 6, 16, Theme.ACCENT2, a);
                Ui.label(g, font, Component.literal(clip(p.name(), 110)), x + 28, y + 5, Theme.TEXT, a);
                // Chips start after the name, using the same 110 px cap the name is clipped to.
                int cx = x + 28 + Math.min(110, font.width(p.name())) + 6;
                if (p.muted()) cx = chip(g, tr("muted"), cx, y + 3, Theme.WARN, a);
                if (p.staff()) cx = chip(g, tr("staff"), cx, y + 3, Theme.ACCENT, a);
                if (p.op()) cx = chip(g, tr("op"), cx, y + 3, Theme.ACCENT2, a);
                if (ex != null && ex.frozen()) cx = chip(g, tr("frozen"), cx, y + 3, Theme.ACCENT2, a);
                if (ex != null && ex.vanished()) chip(g, tr("vanished"), cx, y + 3, Theme.TEXT_DIM, a);
                if (ex != null) {
                    // Ping, dimension path, block position and health, from the extended entry; it
                    // is left out when no extended data exists for the player.
                    Ui.label(g, font, Component.literal(clip(ex.ping() + " ms \u00b7 " + dimName(ex.dim()) + " "
                            + ex.x() + ", " + ex.y() + ", " + ex.z() + " \u00b7 \u2665" + ex.health(), w - 40)),
                            x + 28, y + 16, Theme.TEXT_DIM, a);
                }
                zone("pl:" + p.id(), x, y, w, 28, () -> selectPlayer(p.id(), p.name()), true);
            }
            y += 31;
        }

        y = punishList(g, x, y, w, a, tr("mutes"), ClientAdminData.muteList, "mu:", Cap.MUTE, C2SPunish.Op.UNMUTE, tr("unmute"));
        y = punishList(g, x, y, w, a, tr("bans"), ClientAdminData.banList, "ba:", Cap.BAN, C2SPunish.Op.UNBAN, tr("unban"));

        List<S2CHistory.Row> history = ClientAdminData.history;
        // The history header is drawn only when there are rows.
        if (!history.isEmpty()) {
            y = header(g, tr("history"), x, y, w, a);
        }
        for (S2CHistory.Row r : history) {
            if (visible(y, 28)) {
                Ui.card(g, x, y, w, 28, a, r.id().equals(selPlayer));
                Ui.label(g, font, Component.literal(clip(r.name(), 110)), x + 8, y + 5, Theme.TEXT, a);
                int cx = x + 8 + Math.min(110, font.width(r.name())) + 6;
                if (r.online()) cx = chip(g, Component.translatable("spixyadmin.player.friends.online"), cx, y + 3, Theme.SUCCESS, a);
                if (r.banned()) chip(g, tr("banned"), cx, y + 3, Theme.DANGER, a);
                Ui.label(g, font, Component.literal(clip(tr("history_line", TIME.format(Instant.ofEpochMilli(r.lastSeen())),
                        dur(r.playMs() / 1000L), dimName(r.dim()) + " " + r.x() + ", " + r.y() + ", " + r.z()).getString()
                        + (r.ip().isEmpty() ? "" : " \u00b7 " + r.ip()), w - 16)), x + 8, y + 16, Theme.TEXT_DIM, a);
                zone("hi:" + r.id(), x, y, w, 28, () -> selectPlayer(r.id(), r.name()), true);
            }
            y += 31;
        }
        return y;
    }

    /**
     * The selected player may be offline: online comes from the online list, muted from that
     * list's flag or the mute list, banned from the ban list only. Actions that need the player in
     * the world are disabled while offline.
     */
    private int selectedPlayer(GuiGraphics g, int x, int y, int w, float a) {
        UUID id = selPlayer;
        String name = selPlayerName;
        S2CPlayers.Entry on = null;
        for (S2CPlayers.Entry p : ClientAdminData.players) {
            if (p.id().equals(id)) {
                on = p;
            }
        }
        S2CPlayersEx.Entry ex = ClientAdminData.exOf(id);
        boolean online = on != null;
        boolean muted = (on != null && on.muted()) || listed(ClientAdminData.muteList, id);
        boolean banned = listed(ClientAdminData.banList, id);
        Ui.label(g, font, Component.literal(name), x + 4, y + 2, Theme.TEXT, a);
        chip(g, Component.translatable(online ? "spixyadmin.player.friends.online" : "spixyadmin.player.friends.offline"),
                x + 10 + font.width(name), y, online ? Theme.SUCCESS : Theme.TEXT_FAINT, a);
        y += 16;
        // Reason and minutes are shared by every punish button and read only when one is clicked.
        field("reason", x, y, w / 2 - 4, tr("reason"), 200, null);
        field("minutes", x + w / 2 + 2, y, w / 2 - 2, tr("minutes"), 9, DIGITS);
        y += 20;
        Buttons b = new Buttons(g, x, y, x + w, a);
        if (ClientAdminData.hasCap(Cap.MUTE)) {
            // Unmute and unban stay enabled offline, while mute and kick need the player online.
            if (muted) b.add("p_unmute", tr("unmute"), true, () -> punish(C2SPunish.Op.UNMUTE, id));
            else b.add("p_mute", tr("mute"), online, () -> punish(C2SPunish.Op.MUTE, id));
        }
        if (ClientAdminData.hasCap(Cap.KICK)) {
            b.danger("p_kick", tr("kick"), online, () -> confirm(tr("kick_title", name), tr("reason_text"), tr("kick"),
                    () -> punish(C2SPunish.Op.KICK, id)));
        }
        if (ClientAdminData.hasCap(Cap.BAN)) {
            if (banned) b.add("p_unban", tr("unban"), true, () -> punish(C2SPunish.Op.UNBAN, id));
            else b.danger("p_ban", tr("ban"), true, () -> confirm(tr("ban_title", name), tr("reason_text"), tr("ban"),
                    () -> punish(C2SPunish.Op.BAN, id)));
        }
        if (ClientAdminData.hasCap(Cap.FREEZE)) {
            boolean frozen = ex != null && ex.frozen();
            b.add("p_freeze", tr(frozen ? "unfreeze" : "freeze"), online,
                    () -> playerAction(frozen ? C2SPlayerAction.Op.UNFREEZE : C2SPlayerAction.Op.FREEZE, id));
        }
        if (ClientAdminData.hasCap(Cap.TELEPORT)) {
            b.add("p_tp_to", tr("tp_to"), online, () -> playerAction(C2SPlayerAction.Op.TP_TO, id));
            b.add("p_tp_here", tr("tp_here"), online, () -> playerAction(C2SPlayerAction.Op.TP_HERE, id));
        }
        if (ClientAdminData.hasCap(Cap.VANISH)) {
            b.add("p_spectate", tr("spectate"), online, () -> playerAction(C2SPlayerAction.Op.SPECTATE, id));
        }
        if (ClientAdminData.hasCap(Cap.INSPECT)) {
            b.add("p_inspect", tr("inspect"), online, () -> playerAction(C2SPlayerAction.Op.INSPECT, id));
        }
        y = b.end();
        // Shown only when the last inspection reply belongs to this player; a reply about someone
        // else stays hidden.
        S2CInventory inv = ClientAdminData.inventory;
        if (inv != null && inv.target().equals(id)) {
            Ui.label(g, font, tr("inventory_stats", inv.xpLevel(), inv.food(), Math.round(inv.health()),
                    Math.round(inv.maxHealth())), x + 4, y + 2, Theme.TEXT_DIM, a);
            y = items(g, inv.main(), x, y + 14, a);
            // Armor and the offhand share one row after the main inventory.
            List<ItemStack> gear = new ArrayList<>(inv.armor());
            gear.add(inv.offhand());
            y = items(g, gear, x, y, a);
            Ui.label(g, font, tr("ender"), x + 4, y + 2, Theme.TEXT_DIM, a);
            y = items(g, inv.ender(), x, y + 14, a);
        }
        return y + 4;
    }

    /**
     * Nine slots per row, 18 px apart; returns y under the last row plus 4. For 36 items (36 + 8)
     * / 9 = 4 rows, so y + 76; an empty list gives y + 4.
     */
    private int items(GuiGraphics g, List<ItemStack> list, int x, int y, float a) {
        for (int i = 0; i < list.size(); i++) {
            int ix = x + (i % 9) * 18;
            int iy = y + (i / 9) * 18;
            g.fill(ix, iy, ix + 17, iy + 17, Theme.argb(a * 0.5f, Theme.FIELD));
            ItemStack s = list.get(i);
            if (s != null && !s.isEmpty()) {
                g.renderItem(s, ix, iy);
                if (s.getCount() > 1) {
                    g.drawString(font, String.valueOf(s.getCount()), ix + 17 - font.width(String.valueOf(s.getCount())),
                            iy + 9, Theme.argb(a, 0xFFFFFF), true);
                }
            }
        }
        return y + (list.size() + 8) / 9 * 18 + 4;
    }

    private int punishList(GuiGraphics g, int x, int y, int w, float a, Component title,
            List<S2CPunishments.Entry> list, String zonePrefix, Cap cap, C2SPunish.Op lift, Component liftLabel) {
        if (list.isEmpty()) {
            return y;
        }
        y = header(g, title, x, y, w, a);
        for (S2CPunishments.Entry e : list) {
            if (visible(y, 28)) {
                Ui.card(g, x, y, w, 28, a, false);
                Ui.label(g, font, Component.literal(clip(e.name(), 110)), x + 8, y + 5, Theme.TEXT, a);
                // A negative until means permanent; any other value is an epoch millisecond.
                String until = e.until() < 0 ? tr("permanent").getString() : TIME.format(Instant.ofEpochMilli(e.until()));
                Ui.label(g, font, Component.literal(clip(tr("punish_line", until, e.byName(), e.reason()).getString(), w - 90)),
                        x + 8, y + 16, Theme.TEXT_DIM, a);
                // The lift button sits at the card's right edge; end() is not called because the
                // row height is fixed.
                new Buttons(g, x + w - 80, y + 6, x + w, a).add(zonePrefix + e.id(), liftLabel,
                        ClientAdminData.hasCap(cap), () -> punish(lift, e.id()));
            }
            y += 31;
        }
        return y;
    }

    private void selectPlayer(UUID id, String name) {
        selPlayer = id;
        selPlayerName = name;
        click(1.05f);
    }

    private void punish(C2SPunish.Op op, UUID id) {
        // Fields are read at click time, not when the button was drawn. Example: 90 minutes sends
        // 5,400,000 ms.
        long minutes = num("minutes");
        // An empty or zero duration means permanent.
        Net.toServer(new C2SPunish(op, id, minutes <= 0 ? -1L : minutes * 60_000L, val("reason")));
    }

    private static void playerAction(C2SPlayerAction.Op op, UUID id) {
        Net.toServer(new C2SPlayerAction(op, id));
    }

    private static boolean listed(List<S2CPunishments.Entry> list, UUID id) {
        for (S2CPunishments.Entry e : list) {
            if (e.id().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /* ─────────────────────────────────────────── staff ─── */

    private int staff(GuiGraphics g, int x, int y, int w, float a) {
        // Candidates are online players that are not staff, not op and not the local player.
        y = header(g, tr("staff_grant"), x, y, w, a);
        UUID self = selfId();
        boolean any = false;
        for (S2CPlayers.Entry p : ClientAdminData.players) {
            if (p.staff() || p.op() || p.id().equals(self)) {
                continue;
            }
            any = true;
            if (visible(y, 24)) {
                Ui.card(g, x, y, w, 24, a, false);
                Ui.label(g, font, Component.literal(clip(p.name(), 110)), x + 8, y + 8, Theme.TEXT, a);
                Buttons b = new Buttons(g, x + 124, y + 4, x + w, a);
                for (Preset preset : PRESETS) {
                    b.add("sg:" + preset.key() + ":" + p.id(), tr("preset." + preset.key()), true,
                            () -> staffAction(C2SStaff.Op.GRANT, p.id(), Caps.mask(preset.caps())));
                }
            }
            y += 27;
        }
        if (!any) {
            Ui.label(g, font, tr("staff_nobody"), x + 4, y + 2, Theme.TEXT_FAINT, a);
            y += 16;
        }

        y = header(g, tr("staff_list", ClientAdminData.staffList.size()), x, y, w, a);
        for (S2CStaffList.Entry s : ClientAdminData.staffList) {
            // open is read from openStaff before the row's zone can toggle it, so the expanded
            // part follows the state at draw time.
            boolean open = s.id().equals(openStaff);
            if (visible(y, 36)) {
                Ui.card(g, x, y, w, 36, a, open);
                Ui.label(g, font, Component.literal(clip(s.name(), 110)), x + 8, y + 6, Theme.TEXT, a);
                Ui.label(g, font, Component.literal(clip(tr("staff_line", Caps.fromMask(s.capsMask()).size(), s.grantedByName(),
                        TIME.format(Instant.ofEpochMilli(s.grantedAt()))).getString(), w - 16)), x + 8, y + 21, Theme.TEXT_DIM, a);
                // The toggle zone is 120 px wide so it stops before the preset buttons that start
                // at x + 124.
                zone("so:" + s.id(), x, y, 120, 36, () -> openStaff = open ? null : s.id(), true);
                Buttons b = new Buttons(g, x + 124, y + 4, x + w, a);
                for (Preset preset : PRESETS) {
                    b.add("ss:" + preset.key() + ":" + s.id(), tr("preset." + preset.key()), true,
                            () -> staffAction(C2SStaff.Op.SET_CAPS, s.id(), Caps.mask(preset.caps())));
                }
                b.danger("sr:" + s.id(), tr("revoke"), true, () -> confirm(tr("revoke_title", s.name()), tr("revoke_text"),
                        tr("revoke"), () -> staffAction(C2SStaff.Op.REVOKE, s.id(), 0)));
            }
            y += 39;
            // The cap picks lie below the card and are drawn without a visible() test; list()
            // trims their zones to the viewport afterwards.
            if (open) {
                // Each cap toggles one bit of this member's mask.
                Buttons b = new Buttons(g, x + 4, y, x + w, a);
                for (Cap cap : Cap.values()) {
                    boolean has = Caps.has(s.capsMask(), cap);
                    b.pick("sc:" + cap + ":" + s.id(), Component.literal(cap.key()), has,
                            () -> staffAction(C2SStaff.Op.SET_CAPS, s.id(), s.capsMask() ^ (1 << cap.ordinal())));
                }
                y = b.end() + 4;
            }
        }
        return y;
    }

    private void staffAction(C2SStaff.Op op, UUID id, int mask) {
        Net.toServer(new C2SStaff(op, id, mask));
        // The staff flags of the online list change too.
        request(Section.STAFF);
    }

    /* ─────────────────────────────────────────── log ─── */

    private int log(GuiGraphics g, int x, int y, int w, float a) {
        if (ClientAdminData.logEntries.isEmpty()) {
            Ui.label(g, font, tr("empty"), x + 4, y + 2, Theme.TEXT_FAINT, a);
            return y + 16;
        }
        for (S2CLog.Entry e : ClientAdminData.logEntries) {
            if (visible(y, 28)) {
                Ui.card(g, x, y, w, 28, a, false);
                Ui.label(g, font, Component.literal(TIME.format(Instant.ofEpochMilli(e.at())) + "  " + e.whoName()),
                        x + 8, y + 5, Theme.TEXT_DIM, a);
                Ui.label(g, font, Component.literal(clip(e.action() + "  " + e.target()
                        + (e.details().isEmpty() ? "" : " \u00b7 " + e.details()), w - 16)), x + 8, y + 16, Theme.TEXT, a);
            }
            y += 31;
        }
        return y;
    }

    /* ─────────────────────────────────────────── claims ─── */

    private int claims(GuiGraphics g, int x, int y, int w, float a) {
        // The bypass chip shows the state the server last reported; the toggle button sends no
        // target id.
        boolean bypass = ClientAdminData.claimsBypass;
        chip(g, tr(bypass ? "bypass_on" : "bypass_off"), x, y + 2, bypass ? Theme.WARN : Theme.TEXT_DIM, a);
        y = new Buttons(g, x + 130, y, x + w, a).add("cl_bypass", tr("bypass_toggle"), true,
                () -> Net.toServer(new C2SClaimsAdmin(C2SClaimsAdmin.Op.TOGGLE_BYPASS, null))).end();
        // Rename and resize buttons need server protocol 7 or newer as well as the server's own
        // flags for each tool.
        boolean tools = ClientAdminData.serverProtocol >= 7;
        if (ClientAdminData.claims.isEmpty()) {
            Ui.label(g, font, tr("empty"), x + 4, y + 2, Theme.TEXT_FAINT, a);
            y += 16;
        }
        for (S2CClaimsAdminState.Entry r : ClientAdminData.claims) {
            if (visible(y, 46)) {
                // An unnamed claim shows an em dash, also in its confirm titles.
                String name = r.name().isEmpty() ? "\u2014" : r.name();
                Ui.card(g, x, y, w, 46, a, false);
                Ui.label(g, font, Component.literal(clip(name + "  \u00b7  " + r.ownerName(), w - 16)), x + 8, y + 5, Theme.TEXT, a);
                Ui.label(g, font, Component.literal(clip(dimName(r.dim()) + "  " + r.minX() + ", " + r.minZ() + " \u2192 "
                        + r.maxX() + ", " + r.maxZ(), w - 16)), x + 8, y + 16, Theme.TEXT_DIM, a);
                Buttons b = new Buttons(g, x + 8, y + 27, x + w, a);
                if (tools && ClientAdminData.claimsRename) {
                    b.add("cr:" + r.id(), tr("rename"), true,
                            () -> Minecraft.getInstance().setScreen(new ClaimRenameScreen(this, r.id(), r.name())));
                }
                if (tools && ClientAdminData.claimsResize) {
                    // The new bounds come from the admin's current claim selection on the server.
                    b.add("cz:" + r.id(), tr("resize"), true, () -> confirm(tr("resize_title", name), tr("resize_text"),
                            tr("resize"), () -> Net.toServer(new C2SClaimsAdmin(C2SClaimsAdmin.Op.RESIZE_REGION, r.id()))));
                }
                b.danger("cd:" + r.id(), tr("delete"), true, () -> confirm(tr("delete_title", name), tr("delete_text"),
                        tr("delete"), () -> Net.toServer(new C2SClaimsAdmin(C2SClaimsAdmin.Op.DELETE_REGION, r.id()))));
            }
            y += 49;
        }
        return y;
    }

    /* ─────────────────────────────────────────── clans ─── */

    private int clans(GuiGraphics g, int x, int y, int w, float a) {
        // The owner flag arrives as isOp; non-owners see no value field and no level buttons.
        boolean owner = ClientAdminData.isOp;
        if (owner) {
            // Level and wallet changes are owner-only on the server; both read the value field.
            y = header(g, tr("clan_value"), x, y, w, a);
            field("clan_value", x, y, w / 2 - 4, tr("value"), 19, SIGNED);
            field("wallet_player", x + w / 2 + 2, y, w / 2 - 2, tr("player_name"), 16, null);
            y += 20;
            // The wallet target is resolved by name every frame, so the button enables as soon as
            // the typed name matches a known player.
            UUID target = idOf(val("wallet_player"));
            long value = num("clan_value");
            // GIVE_MONEY adjusts a player's wallet, so it takes a player id, never a clan id.
            y = new Buttons(g, x, y, x + w, a).add("cn_money", tr("give_money"), target != null && value != 0,
                    () -> Net.toServer(new C2SClansAdmin(C2SClansAdmin.Op.GIVE_MONEY, target, value))).end();
        }
        y = header(g, tr("clans", ClientAdminData.clans.size()), x, y, w, a);
        // Treasury and war screens need server protocol 8 or newer.
        boolean tools = ClientAdminData.serverProtocol >= 8;
        for (S2CClansAdminState.Entry c : ClientAdminData.clans) {
            if (visible(y, 46)) {
                Ui.card(g, x, y, w, 46, a, c.atWar());
                // The colour is masked to RGB so the strip's alpha comes from the fade alone.
                Ui.fillRounded(g, x, y, 3, 46, 1, Theme.argb(a * 0.9f, c.color() & 0xFFFFFF));
                Ui.label(g, font, Component.literal(clip("[" + c.tag() + "] " + c.name(), w - 90)), x + 8, y + 5, Theme.TEXT, a);
                if (c.atWar()) {
                    chip(g, tr("at_war"), x + w - 60, y + 3, Theme.DANGER, a);
                }
                Ui.label(g, font, tr("clan_line", c.level(), c.members(), c.balance()), x + 8, y + 16, Theme.TEXT_DIM, a);
                Buttons b = new Buttons(g, x + 8, y + 27, x + w, a);
                // One screen serves both treasury tools; the war button opens the same screen with
                // its extra flag set.
                if (tools && (ClientAdminData.clanDetailsTool || ClientAdminData.clanBankTool)) {
                    b.add("ct:" + c.id(), tr("treasury"), true,
                            () -> Minecraft.getInstance().setScreen(new ClanTreasuryScreen(this, c.id(), c.name())));
                }
                if (tools && ClientAdminData.clanCancelWarTool && c.atWar()) {
                    b.add("cw:" + c.id(), tr("war_tools"), true,
                            () -> Minecraft.getInstance().setScreen(new ClanTreasuryScreen(this, c.id(), c.name(), true)));
                }
                if (c.atWar()) {
                    b.add("cs:" + c.id(), tr("stop_war"), true, () -> confirm(tr("stop_war_title", c.name()), tr("stop_war_text"),
                            tr("stop_war"), () -> Net.toServer(new C2SClansAdmin(C2SClansAdmin.Op.STOP_WAR, c.id(), 0))));
                }
                if (owner) {
                    // The same value field drives SET_LEVEL, which needs a positive value, while
                    // GIVE_MONEY accepts any non-zero value, negative ones included.
                    long level = num("clan_value");
                    b.add("cv:" + c.id(), tr("set_level"), level > 0,
                            () -> Net.toServer(new C2SClansAdmin(C2SClansAdmin.Op.SET_LEVEL, c.id(), level)));
                }
                b.danger("cx:" + c.id(), tr("disband"), true, () -> confirm(tr("disband_title", c.name()), tr("disband_text"),
                        tr("disband"), () -> Net.toServer(new C2SClansAdmin(C2SClansAdmin.Op.DISBAND, c.id(), 0))));
            }
            y += 49;
        }
        return y;
    }

    /* ─────────────────────────────────────────── monitor ─── */

    private int monitor(GuiGraphics g, int x, int y, int w, float a, long now) {
        // Without monitor data only a skeleton is drawn and the section ends there.
        S2CMonitor m = ClientAdminData.monitor;
        if (m == null) {
            Ui.skeleton(g, x + 4, y + 4, w - 12, now, a);
            return y + 48;
        }
        int c3 = (w - 12) / 3;
        // CPU values are divided by 10 with integer division before the percent sign, so 457 shows
        // as 45%.
        String[][] tiles = {
                {"tps", String.format(Locale.ROOT, "%.1f", m.tps())},
                {"mspt", String.format(Locale.ROOT, "%.1f", m.mspt())},
                {"ram", m.ramUsedMb() + " / " + m.ramMaxMb() + " MB"},
                {"cpu", m.cpuProcess() / 10 + "% / " + m.cpuSystem() / 10 + "%"},
                {"entities", m.entities() + " / " + m.items()},
                {"chunks", String.valueOf(m.chunks())},
                {"world", m.worldMb() + " MB"},
                {"disk", m.diskFreeMb() + " MB"},
                {"uptime", dur(m.uptimeSec())},
                {"online", m.online() + "/" + m.maxOnline()}};
        for (int i = 0; i < tiles.length; i++) {
            int tx = x + (i % 3) * (c3 + 6);
            int ty = y + (i / 3) * 42;
            Ui.statTile(g, font, tx, ty, c3, 36, tr(tiles[i][0]), tiles[i][1],
                    i == 0 && m.tps() < 15f ? Theme.WARN : Theme.ACCENT2, 0f, a);
        }
        // Ten tiles in rows of three: (10 + 2) / 3 = 4 rows of 42 px.
        y += (tiles.length + 2) / 3 * 42;
        y = header(g, tr("tps_history"), x, y, w, a);
        // Each sample is TPS × 10 as an unsigned byte, 200 = 20 TPS.
        byte[] hist = m.tpsHistory();
        Ui.card(g, x, y, w, 46, a, false);
        // Bars split the card width evenly: w 312 and 60 samples give 5 px bars, drawn 4 px wide
        // with a 1 px gap.
        int bw = Math.max(1, (w - 12) / Math.max(1, hist.length));
        for (int i = 0; i < hist.length; i++) {
            int v = hist[i] & 0xFF;
            // 200 maps to the 36 px card height, so 150 gives 27 px; a zero sample still gets 1
            // px.
            int bh = Math.max(1, v * 36 / 200);
            int col = v < 150 ? Theme.WARN : Theme.SUCCESS;
            g.fill(x + 6 + i * bw, y + 41 - bh, x + 6 + i * bw + Math.max(1, bw - 1), y + 41, Theme.argb(a, col));
        }
        return y + 50;
    }

    /* ─────────────────────────────────────────── server ─── */

    private int server(GuiGraphics g, int x, int y, int w, float a, long now) {
        S2CPanelState p = ClientAdminData.panel;
        y = header(g, tr("world_controls"), x, y, w, a);
        Buttons b = new Buttons(g, x, y, x + w, a);
        if (ClientAdminData.hasCap(Cap.CHAT_TOGGLE)) {
            // Without panel data chat is taken as on, so the button offers to disable it.
            boolean on = p == null || p.chatOn();
            b.add("w_chat", tr(on ? "chat_disable" : "chat_enable"), true,
                    () -> Net.toServer(new C2SWorld(on ? C2SWorld.Op.CHAT_OFF : C2SWorld.Op.CHAT_ON, 0)));
        }
        if (ClientAdminData.hasCap(Cap.WEATHER)) {
            C2SWorld.Op[] ops = {C2SWorld.Op.WEATHER_CLEAR, C2SWorld.Op.WEATHER_RAIN, C2SWorld.Op.WEATHER_THUNDER};
            for (int i = 0; i < ops.length; i++) {
                C2SWorld.Op op = ops[i];
                b.pick("w_weather" + i, tr("weather_" + weatherName(i)), p != null && p.weather() == i,
                        () -> Net.toServer(new C2SWorld(op, 0)));
            }
        }
        y = b.end();
        if (ClientAdminData.hasCap(Cap.TIME)) {
            b = new Buttons(g, x, y, x + w, a);
            String[] names = {"day", "noon", "night", "midnight"};
            // Through clock(), 1000 ticks read 07:00, 6000 12:00, 13000 19:00 and 18000 00:00.
            long[] ticks = {1000L, 6000L, 13000L, 18000L};
            for (int i = 0; i < names.length; i++) {
                long t = ticks[i];
                b.add("w_time_" + names[i], tr("time_" + names[i]), true, () -> Net.toServer(new C2SWorld(C2SWorld.Op.TIME_SET, t)));
            }
            y = b.end();
            field("time", x, y, 90, tr("ticks"), 5, DIGITS);
            // The set button needs text in the field; the value is parsed by num at click time.
            y = new Buttons(g, x + 96, y, x + w, a).add("w_time_set", tr("time_set"), !val("time").isEmpty(),
                    () -> Net.toServer(new C2SWorld(C2SWorld.Op.TIME_SET, num("time")))).end();
        }
        if (ClientAdminData.hasCap(Cap.SERVER_MANAGE)) {
            y = header(g, Component.translatable("spixyadmin.server.cleanup"), x, y, w, a);
            y = new Buttons(g, x, y, x + w, a)
                    .danger("s_clear_items", Component.translatable("spixyadmin.server.clear_items"), true,
                            () -> confirm(Component.translatable("spixyadmin.server.clear_items"),
                                    Component.translatable("spixyadmin.performance.clear_confirm"),
                                    Component.translatable("spixyadmin.server.clear_items"),
                                    () -> Net.toServer(new C2SServerAction(C2SServerAction.Op.CLEAR_ITEMS, "", 0))))
                    .danger("s_clear_mobs", Component.translatable("spixyadmin.server.clear_mobs"), true,
                            () -> confirm(Component.translatable("spixyadmin.server.clear_mobs_title"),
                                    Component.translatable("spixyadmin.server.clear_mobs_text"),
                                    Component.translatable("spixyadmin.server.clear_mobs"),
                                    () -> Net.toServer(new C2SServerAction(C2SServerAction.Op.CLEAR_MOBS, "", 0))))
                    .end();
        }
        // Everything below is owner-only on the server (gateOp).
        if (!ClientAdminData.isOp) {
            return y;
        }
        S2CServerConfig cfg = ClientAdminData.serverConfig;
        if (cfg == null) {
            Ui.skeleton(g, x + 4, y + 4, w - 12, now, a);
            return y + 48;
        }
        y = header(g, tr("difficulty"), x, y, w, a);
        b = new Buttons(g, x, y, x + w, a);
        // Difficulty ids 0 to 3, each highlighted when it matches the server config.
        for (int d = 0; d < 4; d++) {
            int id = d;
            b.pick("s_diff" + d, tr("difficulty_" + d), cfg.difficulty() == d,
                    () -> Net.toServer(new C2SServerAction(C2SServerAction.Op.DIFFICULTY, "", id)));
        }
        y = b.end();

        y = header(g, tr("restart"), x, y, w, a);
        if (cfg.restartInSec() > 0) {
            Ui.label(g, font, tr("restart_in", cfg.restartInSec()), x + 4, y + 4, Theme.WARN, a);
            y = new Buttons(g, x + 150, y, x + w, a).add("s_restart_cancel", tr("restart_cancel"), true,
                    () -> Net.toServer(new C2SServerAction(C2SServerAction.Op.RESTART_CANCEL, "", 0))).end();
        } else {
            field("restart_sec", x, y, 90, tr("seconds"), 3, DIGITS);
            // ServerOps clamps the delay to 5..600 s, so the prompt shows the seconds it will use.
            long sec = Math.max(5, Math.min(600, val("restart_sec").isEmpty() ? 60 : num("restart_sec")));
            // Empty gives 60, 2 gives 5 and 900 gives 600; the confirm text and the packet both
            // use this clamped sec.
            y = new Buttons(g, x + 96, y, x + w, a).danger("s_restart", tr("restart"), true,
                    () -> confirm(tr("restart"), tr("restart_text", sec), tr("restart"),
                            () -> Net.toServer(new C2SServerAction(C2SServerAction.Op.RESTART, "", sec)))).end();
        }

        y = header(g, tr("autoclean"), x, y, w, a);
        // A toggle sends its new value at once; the switch keeps showing the server config until
        // the next reply.
        y = toggleRow(g, x, y, w, "ac_on", tr("autoclean_on"), cfg.autoOn(), v -> autoClean("on", v ? 1 : 0), a);
        y = toggleRow(g, x, y, w, "ac_items", tr("autoclean_items"), cfg.autoItems(), v -> autoClean("items", v ? 1 : 0), a);
        y = toggleRow(g, x, y, w, "ac_mobs", tr("autoclean_mobs"), cfg.autoMobs(), v -> autoClean("mobs", v ? 1 : 0), a);
        // The interval steps by 5 minutes with a floor of 1, so 3 goes down to 1; plus is disabled
        // from 720 up.
        y = stepperRow(g, x, y, w, "ac_every", tr("autoclean_every"), cfg.autoEvery() + " min", cfg.autoEvery() > 1, cfg.autoEvery() < 720,
                () -> autoClean("every", Math.max(1, cfg.autoEvery() - 5)), () -> autoClean("every", cfg.autoEvery() + 5), a);
        // The warning steps by 10 s with a floor of 0; plus is disabled from 300 up.
        y = stepperRow(g, x, y, w, "ac_warn", tr("autoclean_warn"), cfg.autoWarn() + " s", cfg.autoWarn() > 0, cfg.autoWarn() < 300,
                () -> autoClean("warn", Math.max(0, cfg.autoWarn() - 10)), () -> autoClean("warn", cfg.autoWarn() + 10), a);
        if (cfg.autoOn() && cfg.nextCleanSec() > 0) {
            Ui.label(g, font, tr("autoclean_next", dur(cfg.nextCleanSec())), x + 4, y + 2, Theme.TEXT_DIM, a);
            y += 16;
        }

        y = header(g, tr("gamerules"), x, y, w, a);
        // One value field serves every numeric rule; each rule's set button reads it at click
        // time.
        field("rule_value", x, y, 90, tr("value"), 10, DIGITS);
        Ui.label(g, font, tr("rule_hint"), x + 96, y + 4, Theme.TEXT_FAINT, a);
        y += 20;
        for (S2CServerConfig.Rule r : cfg.rules()) {
            if (visible(y, 22)) {
                Ui.card(g, x, y, w, 22, a, false);
                Ui.label(g, font, Component.literal(clip(r.key(), w - 150)), x + 8, y + 7, Theme.TEXT, a);
                // Type 0 rules are booleans shown as true or false; other types show the number.
                Ui.label(g, font, Component.literal(r.type() == 0 ? (r.value() != 0 ? "true" : "false") : String.valueOf(r.value())),
                        x + w - 130, y + 7, Theme.ACCENT2, a);
                Buttons rb = new Buttons(g, x + w - 70, y + 3, x + w, a);
                if (r.type() == 0) {
                    rb.add("gr:" + r.key(), tr(r.value() != 0 ? "off" : "on"), true,
                            () -> Net.toServer(new C2SServerAction(C2SServerAction.Op.GAMERULE, r.key(), r.value() != 0 ? 0 : 1)));
                } else {
                    rb.add("gr:" + r.key(), tr("set"), !val("rule_value").isEmpty(),
                            () -> Net.toServer(new C2SServerAction(C2SServerAction.Op.GAMERULE, r.key(), num("rule_value"))));
                }
            }
            y += 24;
        }

        y = header(g, tr("console"), x, y, w, a);
        List<String> lines = ClientAdminData.consoleLines;
        // The newest 12 lines, oldest first; lines starting with "> " get the accent colour.
        int shown = Math.min(12, lines.size());
        Ui.card(g, x, y, w, shown * 10 + 8, a, false);
        for (int i = 0; i < shown; i++) {
            String l = lines.get(lines.size() - shown + i);
            Ui.label(g, font, Component.literal(clip(l, w - 12)), x + 6, y + 4 + i * 10,
                    l.startsWith("> ") ? Theme.ACCENT2 : Theme.TEXT_DIM, a);
        }
        y += shown * 10 + 12;
        // Enter in this field also runs the command, handled in keyPressed.
        field("command", x, y, w - 70, tr("command"), 256, null);
        return new Buttons(g, x + w - 64, y, x + w, a).add("s_run", tr("run"), !val("command").isEmpty(), this::runCommand).end();
    }

    private static void autoClean(String field, long value) {
        Net.toServer(new C2SServerAction(C2SServerAction.Op.AUTOCLEAN, field, value));
    }

    private void runCommand() {
        String cmd = val("command");
        if (cmd.isEmpty()) {
            return;
        }
        Net.toServer(new C2SServerAction(C2SServerAction.Op.COMMAND, cmd, 0));
        // Clearing the field after sending also disables the run button on the next frame.
        setVal("command", "");
    }

    /* ─────────────────────────────────────────── reports ─── */

    private int reports(GuiGraphics g, int x, int y, int w, float a) {
        if (ClientAdminData.reports.isEmpty()) {
            Ui.label(g, font, tr("empty"), x + 4, y + 2, Theme.TEXT_FAINT, a);
            return y + 16;
        }
        String[] reasons = {"cheats", "grief", "insult", "other"};
        String[] states = {"report_open", "report_resolved", "report_dismissed"};
        for (S2CReports.ReportDto r : ClientAdminData.reports) {
            if (visible(y, 46)) {
                boolean open = r.status() == 0;
                Ui.card(g, x, y, w, 46, a, open);
                Ui.label(g, font, Component.literal(clip(tr("report_line", r.targetName(), r.reporterName()).getString(), w - 150)),
                        x + 8, y + 5, Theme.TEXT, a);
                // Out-of-range codes are clamped to the label array, so reason 7 shows as "other"
                // and a negative one as "cheats".
                int cx = chip(g, Component.translatable("spixyadmin.report.reason." + reasons[Math.max(0, Math.min(3, r.reason()))]),
                        x + w - 140, y + 3, Theme.WARN, a);
                chip(g, tr(states[Math.max(0, Math.min(2, r.status()))]), cx, y + 3, open ? Theme.ACCENT : Theme.TEXT_DIM, a);
                String info = TIME.format(Instant.ofEpochMilli(r.createdAt())) + (r.comment().isEmpty() ? "" : " \u00b7 " + r.comment())
                        + (open ? "" : " \u00b7 " + r.resolvedByName());
                Ui.label(g, font, Component.literal(clip(info, w - 16)), x + 8, y + 16, Theme.TEXT_DIM, a);
                if (open) {
                    new Buttons(g, x + 8, y + 27, x + w, a)
                            .add("rr:" + r.id(), tr("resolve"), true, () -> Net.toServer(new C2SReportAction(C2SReportAction.Op.RESOLVE, r.id())))
                            .add("rd:" + r.id(), tr("dismiss"), true, () -> Net.toServer(new C2SReportAction(C2SReportAction.Op.DISMISS, r.id())));
                }
            }
            y += 49;
        }
        return y;
    }

    /* ─────────────────────────────────────────── ranks ─── */

    private int ranks(GuiGraphics g, int x, int y, int w, float a) {
        y = new Buttons(g, x, y, x + w, a).add("rk_new", tr("rank_new"), true, () -> loadRank(null)).end();
        for (S2CRankDefs.RankDto r : ClientRankData.defs()) {
            if (visible(y, 24)) {
                Ui.card(g, x, y, w, 24, a, r.id().equals(selRank));
                Ui.fillRounded(g, x, y, 3, 24, 1, Theme.argb(a * 0.9f, r.color() & 0xFFFFFF));
                Ui.label(g, font, Component.literal(clip((r.prefix().isBlank() ? "" : "[" + r.prefix() + "] ") + r.name(), w / 2)),
                        x + 10, y + 8, Theme.TEXT, a);
                Ui.label(g, font, tr("rank_line", r.weight(), r.bonusHomes(), r.cdFactorPct()), x + w / 2 + 8, y + 8, Theme.TEXT_DIM, a);
                zone("rk:" + r.id(), x, y, w, 24, () -> loadRank(r.id()), true);
            }
            y += 27;
        }

        y = header(g, selRank == null ? tr("rank_new") : tr("rank_edit", selRank), x, y, w, a);
        int half = w / 2 - 3;
        // Each row holds field id, label key, max length and filter; two fields per line, y moving
        // 30 px after each odd index, so twelve fields take six lines.
        String[][] form = {
                {"rank_name", "name", "24", null}, {"rank_prefix", "prefix", "8", null},
                {"rank_color", "color", "6", HEX}, {"rank_weight", "weight", "3", DIGITS},
                {"rank_homes", "bonus_homes", "1", DIGITS}, {"rank_cd", "cooldown_pct", "3", DIGITS},
                {"rank_name_color", "name_color", "6", HEX}, {"rank_chat_color", "chat_color", "6", HEX},
                {"rank_join", "join_msg", "64", null}, {"rank_leave", "leave_msg", "64", null},
                {"rank_xp", "xp_pct", "3", DIGITS}, {"rank_drop", "drop_pct", "3", DIGITS}};
        for (int i = 0; i < form.length; i++) {
            labelled(g, tr(form[i][1]), form[i][0], i % 2 == 0 ? x : x + half + 6, y, half,
                    Integer.parseInt(form[i][2]), form[i][3], a);
            if (i % 2 == 1) {
                y += 30;
            }
        }
        Buttons b = new Buttons(g, x, y, x + w, a);
        for (int i = 0; i < CMDS.length; i++) {
            int bit = 1 << i;
            // Each pick flips its bit locally; nothing is sent until save.
            b.pick("rk_cmd" + i, Component.literal(CMDS[i]), (rankFlags & bit) != 0, () -> rankFlags ^= bit);
        }
        y = b.end();
        y = toggleRow(g, x, y, w, "rk_fly", Component.translatable("spixyadmin.perks.fly"), rankFly, v -> rankFly = v, a);
        y = toggleRow(g, x, y, w, "rk_keep", Component.translatable("spixyadmin.perks.keepinv"), rankKeep, v -> rankKeep = v, a);
        y = toggleRow(g, x, y, w, "rk_prio", Component.translatable("spixyadmin.perks.priority"), rankPriority, v -> rankPriority = v, a);
        // Saving needs a name; with no rank selected the save creates a new one.
        b = new Buttons(g, x, y, x + w, a).add("rk_save", Component.translatable("spixyadmin.save"), !val("rank_name").isEmpty(), this::saveRank);
        if (selRank != null) {
            String id = selRank;
            b.danger("rk_delete", tr("delete"), true, () -> confirm(tr("delete_title", id), tr("rank_delete_text"), tr("delete"),
                    () -> Net.toServer(new C2SRankAction(C2SRankAction.Op.DELETE, id, null, "", 0, "", 0, 0, 0))));
        }
        y = b.end();

        y = header(g, tr("grants"), x, y, w, a);
        field("rank_player", x, y, w / 2 - 4, tr("player_name"), 16, null);
        // Resolved by name every frame, from the online list, then the history, then existing
        // grants.
        UUID target = idOf(val("rank_player"));
        String rankId = selRank;
        // Granting needs both a resolved player and a selected rank.
        y = new Buttons(g, x + w / 2 + 2, y, x + w, a).add("rk_grant", tr("grant"), target != null && rankId != null,
                () -> Net.toServer(new C2SRankAction(C2SRankAction.Op.GRANT, rankId, target, "", 0, "", 0, 0, 0))).end();
        for (S2CRankGrants.GrantDto gr : ClientRankData.grants()) {
            if (visible(y, 24)) {
                Ui.card(g, x, y, w, 24, a, false);
                Ui.label(g, font, Component.literal(clip(gr.playerName() + "  \u00b7  " + gr.rankId() + "  \u00b7  " + gr.grantedByName(), w - 90)),
                        x + 8, y + 8, Theme.TEXT, a);
                new Buttons(g, x + w - 80, y + 4, x + w, a).add("rv:" + gr.playerId(), tr("revoke"), true,
                        () -> Net.toServer(new C2SRankAction(C2SRankAction.Op.REVOKE, gr.rankId(), gr.playerId(), "", 0, "", 0, 0, 0)));
            }
            y += 27;
        }
        return y;
    }

    /** Заполнить форму ранга из определения и перков; null — пустая форма нового ранга. */
    private void loadRank(String id) {
        // An unknown or null id leaves r and p null and fills an empty new-rank form.
        S2CRankDefs.RankDto r = ClientRankData.def(id);
        S2CRankPerks.PerkDto p = ClientRankData.perksOf(id);
        selRank = r == null ? null : r.id();
        setVal("rank_name", r == null ? "" : r.name());
        setVal("rank_prefix", r == null ? "" : r.prefix());
        setVal("rank_color", r == null ? "" : hex(r.color()));
        setVal("rank_weight", r == null ? "" : String.valueOf(r.weight()));
        setVal("rank_homes", r == null ? "" : String.valueOf(r.bonusHomes()));
        setVal("rank_cd", r == null ? "" : String.valueOf(r.cdFactorPct()));
        // A negative perk colour means none and leaves the field empty.
        setVal("rank_name_color", p == null || p.nameColor() < 0 ? "" : hex(p.nameColor()));
        setVal("rank_chat_color", p == null || p.chatColor() < 0 ? "" : hex(p.chatColor()));
        setVal("rank_join", p == null ? "" : p.joinMsg());
        setVal("rank_leave", p == null ? "" : p.leaveMsg());
        setVal("rank_xp", p == null ? "" : String.valueOf(p.xpMultPct()));
        setVal("rank_drop", p == null ? "" : String.valueOf(p.dropMultPct()));
        // Without perks every command bit and toggle is cleared.
        rankFlags = p == null ? 0 : p.cmdFlags();
        rankFly = p != null && p.flyInClaim();
        rankKeep = p != null && p.keepInv();
        rankPriority = p != null && p.priorityJoin();
        click(1.05f);
    }

    private void saveRank() {
        // An empty rank id creates a new rank; empty colours mean "none" (-1), empty numbers 0.
        Net.toServer(new C2SRankConfig(selRank == null ? "" : selRank, val("rank_name"),
                val("rank_color").isEmpty() ? 0xFFFFFF : hexOf("rank_color"), val("rank_prefix"),
                (int) num("rank_weight"), (int) num("rank_homes"), (int) num("rank_cd"),
                val("rank_name_color").isEmpty() ? -1 : hexOf("rank_name_color"),
                val("rank_chat_color").isEmpty() ? -1 : hexOf("rank_chat_color"),
                val("rank_join"), val("rank_leave"), rankFlags, rankFly, rankKeep, rankPriority,
                (int) num("rank_xp"), (int) num("rank_drop")));
    }

    /* ─────────────────────────────────────────── kits ─── */

    private int kits(GuiGraphics g, int x, int y, int w, float a) {
        y = new Buttons(g, x, y, x + w, a).add("kt_new", tr("kit_new"), true, () -> loadKit(null)).end();
        String[] access = {"access_all", "access_rank", "access_owned"};
        for (S2CKits.KitDto k : ClientAdminData.kits()) {
            if (visible(y, 28)) {
                Ui.card(g, x, y, w, 28, a, k.id().equals(selKit));
                Ui.label(g, font, Component.literal(clip(k.name() + "  \u00b7  " + k.id(), w - 16)), x + 8, y + 5, Theme.TEXT, a);
                Ui.label(g, font, Component.literal(clip(tr("kit_line", k.itemCount(), dur(k.cooldownSec()),
                        tr(access[Math.max(0, Math.min(2, k.accessMode()))]).getString()).getString()
                        + (k.oneTime() ? " \u00b7 " + tr("kit_once").getString() : ""), w - 16)), x + 8, y + 16, Theme.TEXT_DIM, a);
                zone("kt:" + k.id(), x, y, w, 28, () -> loadKit(k), true);
            }
            y += 31;
        }

        y = header(g, selKit == null ? tr("kit_new") : tr("kit_edit", selKit), x, y, w, a);
        int third = (w - 12) / 3;
        String[][] form = {{"kit_name", "name", "24", null}, {"kit_icon", "icon", "64", null}, {"kit_cd", "cooldown_sec", "6", DIGITS}};
        for (int i = 0; i < form.length; i++) {
            labelled(g, tr(form[i][1]), form[i][0], x + i * (third + 6), y, third, Integer.parseInt(form[i][2]), form[i][3], a);
        }
        y += 30;
        y = toggleRow(g, x, y, w, "kt_once", tr("kit_once"), kitOnce, v -> kitOnce = v, a);
        // The label index is kitAccess, which only loadKit and this cycle set, both within 0 to 2.
        y = new Buttons(g, x, y, x + w, a).add("kt_access", tr(access[kitAccess]), true,
                () -> kitAccess = (byte) ((kitAccess + 1) % 3)).end();
        if (kitAccess == 1) {
            Buttons b = new Buttons(g, x, y, x + w, a);
            for (S2CRankDefs.RankDto r : ClientRankData.defs()) {
                b.pick("kt_rank:" + r.id(), Component.literal(r.name()), kitRanks.contains(r.id()),
                        () -> { if (!kitRanks.remove(r.id())) kitRanks.add(r.id()); });
            }
            y = b.end();
        }
        Buttons b = new Buttons(g, x, y, x + w, a);
        if (selKit == null) {
            // Creating always applies the form's settings and takes the items from the admin's inventory.
            b.add("kt_create", tr("kit_create"), !val("kit_name").isEmpty(), () -> kitAction(C2SKitAction.Op.SAVE_FROM_INV, ""));
        } else {
            String id = selKit;
            // SET_META saves only the form; the items button takes the inventory again for the
            // same id.
            b.add("kt_meta", Component.translatable("spixyadmin.save"), true, () -> kitAction(C2SKitAction.Op.SET_META, id));
            b.add("kt_items", tr("kit_items"), true, () -> kitAction(C2SKitAction.Op.SAVE_FROM_INV, id));
            b.danger("kt_delete", tr("delete"), true, () -> confirm(tr("delete_title", id), tr("kit_delete_text"), tr("delete"),
                    () -> kitAction(C2SKitAction.Op.DELETE, id)));
        }
        return b.end();
    }

    private void loadKit(S2CKits.KitDto k) {
        selKit = k == null ? null : k.id();
        setVal("kit_name", k == null ? "" : k.name());
        setVal("kit_icon", k == null ? "" : k.iconItem());
        setVal("kit_cd", k == null ? "" : String.valueOf(k.cooldownSec()));
        kitOnce = k != null && k.oneTime();
        // Clamped to 0 to 2 so it stays a valid index into the access labels.
        kitAccess = k == null ? 0 : (byte) Math.max(0, Math.min(2, k.accessMode()));
        kitRanks.clear();
        if (k != null) {
            kitRanks.addAll(k.allowedRanks());
        }
        click(1.05f);
    }

    private void kitAction(C2SKitAction.Op op, String id) {
        // Each op sends the whole form and rank list, DELETE included, with an empty list as the
        // last argument.
        Net.toServer(new C2SKitAction(op, id, val("kit_name"), val("kit_icon"), (int) num("kit_cd"), kitOnce, kitAccess,
                new ArrayList<>(kitRanks), List.of()));
    }

    /* ─────────────────────────────────────────── announcements ─── */

    private int announcements(GuiGraphics g, int x, int y, int w, float a) {
        String[] types = {"type_chat", "type_title", "type_actionbar", "type_bossbar"};
        y = header(g, tr("announce_new"), x, y, w, a);
        // The type cycles through four labels; the extra fields below appear only for the title
        // and bossbar types.
        y = new Buttons(g, x, y, x + w, a).add("an_type", tr(types[annType]), true, () -> annType = (byte) ((annType + 1) % 4)).end();
        field("ann_text", x, y, w, tr("text"), 256, null);
        y += 20;
        if (annType == 1) {
            field("ann_sub", x, y, w, tr("subtitle"), 128, null);
            y += 20;
        }
        int third = (w - 12) / 3;
        labelled(g, tr("color"), "ann_color", x, y, third, 6, HEX, a);
        labelled(g, tr("interval"), "ann_interval", x + third + 6, y, third, 4, DIGITS, a);
        if (annType == 3) {
            labelled(g, tr("bossbar_sec"), "ann_boss", x + (third + 6) * 2, y, third, 3, DIGITS, a);
        }
        y += 30;
        y = toggleRow(g, x, y, w, "an_sound", tr("sound"), annSound, v -> annSound = v, a);
        // Both send and schedule need text; other fields fall back as announce() describes.
        boolean hasText = !val("ann_text").isEmpty();
        y = new Buttons(g, x, y, x + w, a)
                .add("an_send", tr("send_now"), hasText, () -> announce(C2SAnnounce.Op.SEND_NOW, 0))
                .add("an_add", tr("add_schedule"), hasText, () -> announce(C2SAnnounce.Op.ADD_SCHEDULE, 0)).end();

        y = header(g, tr("schedules", ClientAdminData.announces().size()), x, y, w, a);
        for (S2CAnnounceState.ScheduleDto s : ClientAdminData.announces()) {
            if (visible(y, 46)) {
                Ui.card(g, x, y, w, 46, a, s.enabled());
                Ui.fillRounded(g, x, y, 3, 46, 1, Theme.argb(a * 0.9f, s.color() & 0xFFFFFF));
                Ui.label(g, font, Component.literal(clip(s.text(), w - 16)), x + 8, y + 5, Theme.TEXT, a);
                Ui.label(g, font, Component.literal(clip(tr(types[Math.max(0, Math.min(3, s.type()))]).getString() + " \u00b7 "
                        + tr("every", s.intervalMin()).getString() + " \u00b7 " + tr(s.enabled() ? "on" : "off").getString()
                        + (s.lastFiredAt() > 0 ? " \u00b7 " + TIME.format(Instant.ofEpochMilli(s.lastFiredAt())) : ""), w - 16)),
                        x + 8, y + 16, Theme.TEXT_DIM, a);
                long id = s.id();
                new Buttons(g, x + 8, y + 27, x + w, a)
                        .add("at:" + id, tr(s.enabled() ? "disable" : "enable"), true, () -> announce(C2SAnnounce.Op.TOGGLE_SCHEDULE, id))
                        .danger("ad:" + id, tr("delete"), true, () -> confirm(tr("delete_title", clip(s.text(), 150)),
                                tr("announce_delete_text"), tr("delete"), () -> announce(C2SAnnounce.Op.DEL_SCHEDULE, id)));
            }
            y += 49;
        }
        return y;
    }

    private void announce(C2SAnnounce.Op op, long scheduleId) {
        // Zero bossbar seconds and interval mean the server defaults.
        Net.toServer(new C2SAnnounce(op, annType, val("ann_text"), annType == 1 ? val("ann_sub") : "",
                val("ann_color").isEmpty() ? 0xFFFFFF : hexOf("ann_color"), annSound,
                (int) num("ann_boss"), (int) num("ann_interval"), scheduleId));
    }

    /* ─────────────────────────────────────────── mod configs ─── */

    private int configs(GuiGraphics g, int x, int y, int w, float a) {
        // Plan and subscription end show an em dash when unknown or zero.
        String plan = ClientAdminData.plan.isEmpty() ? "\u2014" : ClientAdminData.plan;
        Ui.label(g, font, tr("plan", plan, ClientAdminData.subUntil > 0
                ? TIME.format(Instant.ofEpochMilli(ClientAdminData.subUntil)) : "\u2014"), x + 4, y + 4, Theme.TEXT_DIM, a);
        y = new Buttons(g, x + w - 90, y, x + w, a).add("cf_refresh", Component.translatable("spixyadmin.refresh"), true,
                () -> Net.toServer(new C2SOpen())).end();
        // With editing off the options and save buttons are disabled, but toggles can still change
        // the draft.
        if (!ClientAdminData.allowEdit) {
            Ui.label(g, font, tr("edit_disabled"), x + 4, y + 2, Theme.WARN, a);
            y += 16;
        }
        List<ClientAdminData.Entry> mods = ClientAdminData.mods;
        if (mods.isEmpty()) {
            Ui.label(g, font, tr("empty"), x + 4, y + 2, Theme.TEXT_FAINT, a);
            return y + 16;
        }
        ClientAdminData.Entry sel = null;
        for (ClientAdminData.Entry m : mods) {
            boolean on = m.slug().equals(selMod);
            if (on) {
                sel = m;
            }
            if (visible(y, 24)) {
                Ui.card(g, x, y, w, 24, a, on);
                Ui.label(g, font, Component.literal(clip(m.name() + "  " + m.version(), w - 80)), x + 8, y + 8, Theme.TEXT, a);
                chip(g, tr(m.enabled() ? "on" : "off"), x + w - 50, y + 6, m.enabled() ? Theme.SUCCESS : Theme.TEXT_FAINT, a);
                // The zone stops 60 px short of the right edge, leaving the on/off chip outside
                // it.
                zone("mod:" + m.slug(), x, y, w - 60, 24, () -> {
                    selMod = m.slug();
                    saveStatus = "";
                }, true);
            }
            y += 27;
        }
        if (sel == null) {
            return y;
        }
        ClientAdminData.Entry mod = sel;
        y = header(g, Component.literal(mod.name()), x, y, w, a);
        // The draft survives switching mods and is dropped only after a successful save of that
        // slug.
        JsonObject draft = cfgDrafts.computeIfAbsent(mod.slug(), k -> new JsonObject());
        for (ClientAdminData.Field f : mod.fields()) {
            Component label = Component.literal(f.label().isEmpty() ? f.key() : f.label());
            // Value shown: the unsaved draft, then the mod's current config, then the field
            // default; v may be null when none exists.
            JsonElement v = draft.has(f.key()) ? draft.get(f.key()) : mod.config().has(f.key()) ? mod.config().get(f.key()) : f.def();
            String id = "cfg:" + mod.slug() + ":" + f.key();
            if (isBool(f)) {
                boolean on = v != null && v.isJsonPrimitive() && v.getAsBoolean();
                y = toggleRow(g, x, y, w, id, label, on, n -> draft.addProperty(f.key(), n), a);
            } else if (!f.options().isEmpty()) {
                // A click moves to the next option and wraps; a current value not in the list
                // gives indexOf -1, so the click picks the first option.
                String cur = v != null && v.isJsonPrimitive() ? v.getAsString() : f.options().get(0);
                Ui.label(g, font, label, x + 4, y + 4, Theme.TEXT, a);
                int next = (f.options().indexOf(cur) + 1) % f.options().size();
                y = new Buttons(g, x + w / 2, y, x + w, a).add(id, Component.literal(cur), ClientAdminData.allowEdit,
                        () -> draft.addProperty(f.key(), f.options().get(next))).end();
            } else {
                // A text field is seeded once from v; after that the box or its carried text is
                // the only source, and saveConfig reads it from there, not from the draft.
                if (!boxes.containsKey(id) && !carried.containsKey(id)) {
                    carried.put(id, v == null || v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
                Ui.label(g, font, label, x + 4, y + 4, Theme.TEXT, a);
                // Numeric fields accept an optional minus, digits and at most one dot.
                EditBox box = field(id, x + w / 2, y, w / 2, label, 256, isNumber(f) ? "-?[0-9]*\\.?[0-9]*" : null);
                zone("lbl:" + id, x, y, w / 2 - 4, 16, () -> setFocused(box), box.isVisible());
                y += 20;
            }
        }
        y = new Buttons(g, x, y, x + w, a).add("cf_save", Component.translatable("spixyadmin.save"),
                ClientAdminData.allowEdit && saveRequest == null, () -> saveConfig(mod)).end();
        if (!saveStatus.isEmpty()) {
            Ui.label(g, font, Component.translatable("spixyadmin.result." + saveStatus), x + 4, y + 2, saveOk ? Theme.SUCCESS : Theme.WARN, a);
            y += 16;
        }
        return y;
    }

    private static boolean isBool(ClientAdminData.Field f) {
        return f.type().equals("bool") || f.type().equals("boolean");
    }

    private static boolean isNumber(ClientAdminData.Field f) {
        return switch (f.type()) {
            case "int", "integer", "long", "number", "float", "double" -> true;
            default -> false;
        };
    }

    /**
     * Starts from a copy of the mod's config, overlays draft values, then typed text fields. A
     * numeric field that is empty, unparsable or outside min/max aborts the whole save with
     * bad_config; whole types are truncated, so 3.9 for an int is sent as 3.
     */
    private void saveConfig(ClientAdminData.Entry mod) {
        JsonObject out = mod.config().deepCopy();
        JsonObject draft = cfgDrafts.getOrDefault(mod.slug(), new JsonObject());
        for (ClientAdminData.Field f : mod.fields()) {
            String id = "cfg:" + mod.slug() + ":" + f.key();
            if (draft.has(f.key())) {
                out.add(f.key(), draft.get(f.key()));
            } else if (!isBool(f) && f.options().isEmpty() && (boxes.containsKey(id) || carried.containsKey(id))) {
                String text = val(id);
                if (!isNumber(f)) {
                    out.addProperty(f.key(), text);
                    continue;
                }
                try {
                    double d = Double.parseDouble(text);
                    if ((f.min() != null && d < f.min()) || (f.max() != null && d > f.max())) {
                        throw new NumberFormatException(text);
                    }
                    boolean whole = f.type().equals("int") || f.type().equals("integer") || f.type().equals("long");
                    out.add(f.key(), whole ? new JsonPrimitive((long) d) : new JsonPrimitive(d));
                } catch (NumberFormatException e) {
                    saveStatus = "bad_config";
                    saveOk = false;
                    return;
                }
            }
        }
        // Only a v6+ server takes the expected version and request id; an older one answers with
        // the generic toast alone.
        boolean tracked = ClientAdminData.serverV6();
        // A fresh id per save lets pollSaveResult ignore results meant for other requests.
        saveRequest = tracked ? UUID.randomUUID() : null;
        saveStatus = "";
        Net.toServer(tracked ? new C2SSave(mod.slug(), out.toString(), mod.configVersion(), saveRequest)
                : new C2SSave(mod.slug(), out.toString()));
    }

    /** Итог сохранения конфига: только ответ на наш запрос. */
    private void pollSaveResult() {
        // Each result bumps configSaveRevision; comparing with the last seen value handles every
        // result once.
        if (saveRevisionSeen == ClientAdminData.configSaveRevision) {
            return;
        }
        saveRevisionSeen = ClientAdminData.configSaveRevision;
        S2CConfigSaveResult r = ClientAdminData.configSaveResult;
        // A bump without a result clears the pending request, which enables the save button again.
        if (r == null) {
            saveRequest = null;
            return;
        }
        // A result for another request, or one arriving when nothing is pending, changes nothing
        // here.
        if (saveRequest == null || !saveRequest.equals(r.requestId())) {
            return;
        }
        saveRequest = null;
        saveOk = r.ok();
        saveStatus = r.code();
        if (r.ok()) {
            // The fresh state follows the result; toggles and choices then read from it again.
            cfgDrafts.remove(r.slug());
        }
    }

    /* ─────────────────────────────── performance (OptimizationView host) ─── */

    /** Тюнинг дистанций (только OP): черновик view/simulation, применение и возврат. */
    int renderPerformanceTuning(GuiGraphics g, int x, int y, int w, int top, int bottom, float alpha, S2CPerformance p) {
        // The steppers follow the server's distances whenever those change (a preset, a reset).
        if (perfView < 0 || p.view() != perfSrvView || p.simulation() != perfSrvSim) {
            // Example: the server moving from 10/8 to 12/8 replaces the draft with 12/8, dropping
            // stepper changes not yet applied.
            perfView = perfSrvView = p.view();
            perfSim = perfSrvSim = p.simulation();
        }
        int view = perfView;
        // Simulation is capped at the drafted view, so lowering view below it lowers the shown
        // simulation too.
        int sim = Math.min(perfSim, view);
        int h = 110;
        Ui.card(g, x, y, w, h, alpha, p.distancesChanged());
        Ui.label(g, font, tr("distances"), x + 12, y + 9, Theme.TEXT, alpha);
        Ui.label(g, font, tr("distances_now", p.view(), p.simulation()), x + 12, y + 24, Theme.TEXT_DIM, alpha);
        Ui.label(g, font, tr("view_distance"), x + 12, y + 44, Theme.TEXT, alpha);
        // View steps between 2 and 32; the buttons set the draft only, nothing is sent until
        // apply.
        stepper(g, x + w - 120, y + 40, "pf_view", String.valueOf(view), alpha, view > 2, view < 32,
                () -> perfView = view - 1, () -> perfView = view + 1);
        Ui.label(g, font, tr("simulation_distance"), x + 12, y + 64, Theme.TEXT, alpha);
        // Simulation can rise only up to the drafted view.
        stepper(g, x + w - 120, y + 60, "pf_sim", String.valueOf(sim), alpha, sim > 2, sim < view,
                () -> perfSim = sim - 1, () -> perfSim = sim + 1);
        int half = (w - 32) / 2;
        // Apply sends both draft values together after a confirm that repeats them.
        actionButton(g, x + 12, y + h - 28, half, "pf_apply", Ui.Icon.CHECK,
                Component.translatable("spixyadmin.performance.apply"), alpha, true,
                () -> confirm(tr("distances"), Component.translatable("spixyadmin.performance.distance_confirm", view, sim),
                        Component.translatable("spixyadmin.performance.apply"),
                        () -> Net.toServer(new C2SPerformance(C2SPerformance.Op.DISTANCES, view, sim))), null);
        actionButton(g, x + 20 + half, y + h - 28, half, "pf_reset", Ui.Icon.CROSS, tr("distances_reset"), alpha,
                p.distancesChanged(), () -> {
                    // -1 makes the next frame reload the draft from the server's distances.
                    perfView = -1;
                    Net.toServer(new C2SPerformance(C2SPerformance.Op.RESET_DISTANCES, 0, 0));
                }, p.distancesChanged() ? null : tr("distances_unchanged"));
        return h;
    }

    /** Политика очистки: скорость, минимальный возраст предметов, защита ценных (правка — только OP). */
    int renderCleanupPolicy(GuiGraphics g, int x, int y, int w, int top, int bottom, float alpha, long now,
            S2CPerformance p, boolean isOp) {
        // The server refuses policy edits while a cleanup runs.
        boolean edit = isOp && !p.running();
        // The card height is fixed, so the host can stack the next card right under it.
        int h = 96;
        Ui.card(g, x, y, w, h, alpha, false);
        Ui.label(g, font, tr("policy"), x + 12, y + 9, Theme.TEXT, alpha);
        Ui.label(g, font, tr("policy_speed"), x + 12, y + 30, Theme.TEXT, alpha);
        // Speed cannot step below 1; the new value is sent at once and shown after the server's
        // next reply.
        stepper(g, x + w - 120, y + 26, "pf_speed", String.valueOf(p.speed()), alpha, edit && p.speed() > 1, edit,
                () -> Net.toServer(new C2SPerformance(C2SPerformance.Op.SPEED, p.speed() - 1, 0)),
                () -> Net.toServer(new C2SPerformance(C2SPerformance.Op.SPEED, p.speed() + 1, 0)));
        Ui.label(g, font, tr("policy_age"), x + 12, y + 50, Theme.TEXT, alpha);
        // Minimum age steps by 30 s with a floor of 0.
        stepper(g, x + w - 120, y + 46, "pf_age", p.minAgeSec() + " s", alpha, edit && p.minAgeSec() > 0, edit,
                () -> Net.toServer(new C2SPerformance(C2SPerformance.Op.MIN_AGE, Math.max(0, p.minAgeSec() - 30), 0)),
                () -> Net.toServer(new C2SPerformance(C2SPerformance.Op.MIN_AGE, p.minAgeSec() + 30, 0)));
        Ui.label(g, font, tr("policy_protect"), x + 12, y + 72, Theme.TEXT, alpha);
        Ui.toggle(g, x + w - 44, y + 70, knobOf("pf_protect", p.protect()), p.protect(), hoverOf("pf_protect"), alpha);
        // When editing is not allowed the tooltip says why: a cleanup running for an op, op-only
        // for others.
        zone("pf_protect", x + w - 48, y + 67, 34, 19,
                () -> Net.toServer(new C2SPerformance(C2SPerformance.Op.PROTECT, p.protect() ? 0 : 1, 0)), edit,
                edit ? null : () -> List.of(OptimizationView.text(isOp ? "cleanup_active" : "op_body")));
        return h;
    }

    /**
     * Wraps the text at w and returns the height used, 12 px per line.
     */
    int performanceText(GuiGraphics g, Component text, int x, int y, int w, float alpha) {
        List<FormattedCharSequence> lines = font.split(text, w);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(font, lines.get(i), x, y + i * 12, Theme.argb(alpha, Theme.TEXT_DIM), false);
        }
        return lines.size() * 12;
    }

    /**
     * The zone runs the action, then the click sound; the reason becomes a tooltip, typically
     * explaining why the button is disabled.
     */
    void actionButton(GuiGraphics g, int x, int y, int w, String id, Ui.Icon icon, Component label, float alpha,
            boolean enabled, Runnable action, Component reason) {
        Ui.button(g, font, x, y, w, 20, label, hoverOf(id), alpha, false, enabled, isPressed(id));
        Ui.icon(g, icon, x + 6, y + 5, 10, enabled ? Theme.ACCENT : Theme.TEXT_FAINT, alpha);
        zone(id, x, y, w, 20, () -> {
            action.run();
            click(1.1f);
        }, enabled, reason == null ? null : () -> List.of(reason));
    }

    /* ─────────────────────────────────────────── modal ─── */

    void confirm(Component title, Component text, Component cta, Runnable action) {
        // Replaces any pending confirmation; the action runs only from the modal's confirm button.
        confirmTitle = title;
        confirmText = text;
        confirmCta = cta;
        confirmAction = action;
        modal = true;
        modalOpenedAt = Anim.now();
        modalClosing = false;
        click(0.95f);
    }

    /**
     * A second close request during the fade is ignored so the fade does not restart.
     */
    private void closeModal() {
        if (!modal || modalClosing) {
            return;
        }
        modalClosing = true;
        modalCloseStartedAt = Anim.now();
    }

    /**
     * The modal is drawn at full panel scale inside the popped-in pose, centred in the panel at a
     * fixed 252 by 96.
     */
    private void renderModal(GuiGraphics g, float openP) {
        float p;
        if (modalClosing) {
            // Progress goes from 1 to 0 over 100 ms; at 0 the modal state clears and nothing more
            // is drawn.
            p = 1f - Anim.progress(modalCloseStartedAt, 100f);
            if (p <= 0f) {
                modal = false;
                modalClosing = false;
                return;
            }
        } else {
            p = Theme.FX_ANIMATIONS ? Anim.easeOutBack(Anim.progress(modalOpenedAt, 150f)) : 1f;
        }
        float a = openP * Anim.clamp01(p);
        // A translucent layer over the whole panel marks everything behind the modal as inactive.
        Ui.fillRounded(g, px0, py0, pw, ph, Theme.RADIUS, Theme.argb(a * 0.45f, 0x000000));
        int mw = 252;
        int mh = 96;
        int mx = px0 + (pw - mw) / 2;
        int my = py0 + (ph - mh) / 2;
        Ui.panel(g, mx, my, mw, mh, a);
        Ui.label(g, font, confirmTitle, mx + 12, my + 11, Theme.TEXT, a);
        List<FormattedCharSequence> lines = font.split(confirmText, mw - 24);
        // The text gets at most two wrapped lines; anything further is not drawn.
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            g.drawString(font, lines.get(i), mx + 12, my + 27 + i * 11, Theme.argb(a, Theme.TEXT_DIM), false);
        }
        int by = my + mh - 26;
        int bw = (mw - 30) / 2;
        Ui.button(g, font, mx + 12, by, bw, 18, Component.translatable("spixyadmin.cancel"),
                hoverOf("m_cancel"), a, false, true, isPressed("m_cancel"));
        zone("m_cancel", mx + 12, by, bw, 18, this::closeModal, true);
        Ui.buttonDanger(g, font, mx + mw / 2 + 3, by, bw, 18, confirmCta, hoverOf("m_ok"), a, true);
        // The action and the sound run on confirm, then the modal fades out.
        zone("m_ok", mx + mw / 2 + 3, by, bw, 18, () -> {
            if (confirmAction != null) {
                confirmAction.run();
            }
            confirmAction = null;
            closeModal();
            click(1.1f);
        }, true);
        // The card swallows clicks; a click on the dimmed panel closes the modal.
        zone("modal_card", mx, my, mw, mh, () -> {}, true);
        // Registered after the buttons and the card, so with first-match hits those win inside the
        // card and only the dim area outside it closes.
        zone("modal_dim", px0, py0, pw, ph, this::closeModal, true);
    }

    /* ─────────────────────────────────────────── toast ─── */

    private void renderToast(GuiGraphics g, float openP, int cw) {
        // Zero or less means no result has arrived yet, so no toast is drawn.
        long at = ClientAdminData.lastResultAt;
        if (at <= 0) {
            return;
        }
        if (at != lastResultAt) {
            lastResultAt = at;
            toastSeenAt = Anim.now();
            if (Theme.FX_SOUNDS) {
                Minecraft.getInstance().getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, ClientAdminData.lastResultOk ? 1.3f : 0.7f));
            }
        }
        long dt = Anim.now() - toastSeenAt;
        // Timeline: slides in over 160 ms, stays until 2300 ms, fades over 300 ms and is gone
        // after 2600.
        if (dt > 2600) {
            return;
        }
        float in = Anim.easeOutCubic(Anim.clamp01(dt / 160f));
        float out = dt > 2300 ? 1f - Anim.clamp01((dt - 2300) / 300f) : 1f;
        float a = openP * in * out;
        boolean ok = ClientAdminData.lastResultOk;
        Component msg = Component.translatable("spixyadmin.result." + ClientAdminData.lastResultCode);
        // Width follows the message, capped at the content width plus 40, with 30 px for the icon
        // and padding.
        int tw = Math.min(font.width(msg), cw + 40) + 30;
        int tx = px0 + pw - tw - 12;
        // Starts 8 px higher and settles as the slide-in eases.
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
        // Scrollbars are tested before zones, so a press on a bar starts a drag instead of
        // clicking the row under it.
        if (button == 0) {
            for (Bar bar : bars) {
                // The hit strip is 8 px wide, starting 3 px left of the bar.
                if (Ui.inside(mx, my, bar.x() - 3, bar.top(), 8, bar.bottom() - bar.top())) {
                    draggingBar = bar.listId();
                    // The list jumps to the pressed point at once, then follows the drag.
                    dragScrollTo(bar, my);
                    return true;
                }
            }
            // Zones are hit in registration order and the first enabled match wins.
            for (Zone zn : zones) {
                if (zn.enabled() && Ui.inside(mx, my, zn.x(), zn.y(), zn.w(), zn.h())) {
                    // pressedZone is set before the action runs, so an action that opens another
                    // screen still leaves it set until release.
                    pressedZone = zn.id();
                    zn.action().run();
                    return true;
                }
            }
        }
        // Clicks that hit no zone go to the widgets, which lets an EditBox take focus.
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Release ends both a button press and a bar drag.
        pressedZone = null;
        draggingBar = null;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Drags follow the bar with the same id in this frame's bars; when the bar is gone, the
        // drag passes through.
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
     * Maps the cursor's place along the bar to a target; halfway down a 200 px bar with max 600
     * sets 300, and render eases toward it.
     */
    private void dragScrollTo(Bar bar, double my) {
        float[] s = scrollOf(bar.listId());
        int span = bar.bottom() - bar.top();
        // Nothing to map when the bar has no height or the list cannot scroll.
        if (span > 0 && s[2] > 0) {
            s[1] = s[2] * Anim.clamp01((float) ((my - bar.top()) / span));
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // The wheel is swallowed while the modal is up so nothing behind it scrolls.
        if (modal) {
            return true;
        }
        // The wheel over the sidebar scrolls the section list, elsewhere the open section.
        if (Ui.inside(mx, my, px0, py0 + HEADER_H, SIDEBAR_W, ph - HEADER_H)) {
            // One notch moves the sidebar by a row step; renderSidebar clamps the result on the
            // next frame.
            sideScroll -= (float) dy * SidebarBounds.ROW_STEP;
            return true;
        }
        Section cur = current();
        float[] s = scrollOf(cur == Section.PERFORMANCE ? "optimization" : cur.name());
        // 26 px per notch, clamped to 0 through the current max.
        s[1] = Math.max(0, Math.min(s[2], s[1] - (float) dy * 26f));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int mods) {
        // 256 is the GLFW code for Escape; it closes the modal first, the screen only when no
        // modal is up.
        if (key == 256) {
            if (modal) {
                closeModal();
            } else {
                startClose();
            }
            return true;
        }
        EditBox cmd = boxes.get("command");
        // 257 and 335 are Enter and keypad Enter; they run the command only from the visible,
        // focused command field.
        if ((key == 257 || key == 335) && !modal && cmd != null && cmd.isFocused() && cmd.isVisible()) {
            runCommand();
            return true;
        }
        // Other keys go to the focused widget through the base class.
        return super.keyPressed(key, scanCode, mods);
    }

    @Override
    public void onClose() {
        // Routed through startClose so the close animation plays instead of closing at once.
        startClose();
    }

    private void startClose() {
        // Repeated close requests would restart the animation and click again.
        if (closing) {
            return;
        }
        closing = true;
        closeStartedAt = Anim.now();
        click(0.9f);
    }

    /* ─────────────────────────────────────────── helpers ─── */

    private interface Body {
        /**
         * A section body: draws from the given y and returns the y after its content.
         */
        int draw(int y);
    }

    /** Прокручиваемый список раздела: ножницы, обрезка зон по вьюпорту, скроллбар. */
    private void list(GuiGraphics g, String id, int x, int top, int w, int h, float a, Body body) {
        // Order matters: s[0] moves toward the target, the body draws at the drawn offset inside a
        // scissor, the zones it added are clipped, then the max is derived.
        float[] s = scrollOf(id);
        // The target is capped at the old max, so shrinking content pulls the view back.
        s[0] = Anim.approach(s[0], Math.min(s[1], s[2]), frameDt, 0.020f);
        int from = zones.size();
        viewTop = top;
        viewBottom = top + h;
        g.enableScissor(x, top, x + w, top + h);
        int end = body.draw(top - Math.round(s[0]));
        g.disableScissor();
        clipActionZones(from, x, top, w, h);
        // Content height minus viewport plus 4, independent of scroll: a body ending 500 px below
        // its unscrolled start in a 300 px view gives 204.
        s[2] = Math.max(0, end + Math.round(s[0]) - (top + h) + 4);
        listChrome(g, id, x, top, w, top + h, a, s);
    }

    /**
     * True when any part of the row overlaps the viewport.
     */
    private boolean visible(int y, int h) {
        return y + h > viewTop && y < viewBottom;
    }

    /** Кнопки слева направо; не влезающая кнопка переносится на следующую строку. */
    private final class Buttons {
        /**
         * Lays buttons left to right from left; the y of the current line moves as buttons wrap.
         */
        private final GuiGraphics g;
        private final int left, right;
        private final float a;
        private int x, y;

        Buttons(GuiGraphics g, int left, int y, int right, float a) {
            this.g = g;
            this.left = left;
            this.x = left;
            this.y = y;
            this.right = right;
            this.a = a;
        }

        Buttons add(String id, Component label, boolean enabled, Runnable action) {
            return put(id, label, enabled, false, false, action);
        }

        Buttons danger(String id, Component label, boolean enabled, Runnable action) {
            return put(id, label, enabled, true, false, action);
        }

        /** Кнопка-выбор: подсвечена, когда её значение сейчас действует. */
        Buttons pick(String id, Component label, boolean on, Runnable action) {
            return put(id, label, true, false, on, action);
        }

        /**
         * Width is the label plus 14 px padding; every button is 16 px high on a 20 px line.
         */
        private Buttons put(String id, Component label, boolean enabled, boolean danger, boolean primary, Runnable action) {
            int w = font.width(label) + 14;
            // x > left keeps a button wider than the whole row on the first line instead of
            // wrapping forever.
            if (x > left && x + w > right) {
                x = left;
                y += 20;
            }
            if (danger) {
                Ui.buttonDanger(g, font, x, y, w, 16, label, hoverOf(id), a, enabled);
            } else {
                Ui.button(g, font, x, y, w, 16, label, hoverOf(id), a, primary, enabled, isPressed(id));
            }
            zone(id, x, y, w, 16, () -> {
                action.run();
                click(1.1f);
            }, enabled);
            // 4 px between buttons on one line.
            x += w + 4;
            return this;
        }

        /**
         * The y under the current line, where the next element starts.
         */
        int end() {
            return y + 20;
        }
    }

    /**
     * on is captured when the row is drawn, so the click always sets the opposite of the state
     * shown.
     */
    private int toggleRow(GuiGraphics g, int x, int y, int w, String id, Component title, boolean on,
            Consumer<Boolean> setter, float a) {
        Ui.card(g, x, y, w, 22, a, false);
        Ui.label(g, font, title, x + 10, y + 7, Theme.TEXT, a);
        Ui.toggle(g, x + w - 44, y + 5, knobOf(id, on), on, hoverOf(id), a);
        zone(id, x + w - 48, y + 2, 34, 19, () -> {
            setter.accept(!on);
            click(on ? 0.9f : 1.15f);
        }, true);
        return y + 25;
    }

    /**
     * Same card layout as toggleRow, with the stepper in place of the switch; returns the next
     * row's y.
     */
    private int stepperRow(GuiGraphics g, int x, int y, int w, String id, Component title, String value,
            boolean canMinus, boolean canPlus, Runnable minus, Runnable plus, float a) {
        Ui.card(g, x, y, w, 22, a, false);
        Ui.label(g, font, title, x + 10, y + 7, Theme.TEXT, a);
        stepper(g, x + w - 120, y + 3, id, value, a, canMinus, canPlus, minus, plus);
        return y + 25;
    }

    /**
     * Minus at x, the value centred in a box at least 46 px wide, plus right after it.
     */
    private void stepper(GuiGraphics g, int x, int y, String id, String value, float a,
            boolean canMinus, boolean canPlus, Runnable minus, Runnable plus) {
        smallBtn(g, x, y, id + "-", "\u2212", a, canMinus, minus);
        int w = Math.max(46, font.width(value) + 12);
        g.drawString(font, value, x + 20 + (w - font.width(value)) / 2, y + 4, Theme.argb(a, Theme.TEXT), false);
        smallBtn(g, x + 20 + w, y, id + "+", "+", a, canPlus, plus);
    }

    /**
     * A disabled button still registers its zone as disabled, so clicks on it go nowhere.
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

    /**
     * Each header takes 18 px.
     */
    private int header(GuiGraphics g, Component text, int x, int y, int w, float a) {
        Ui.sectionHeader(g, font, text, x, y + 2, w - 2, a);
        return y + 18;
    }

    /**
     * Returns the x for the next chip, 4 px after this one.
     */
    private int chip(GuiGraphics g, Component text, int x, int y, int rgb, float a) {
        Ui.chip(g, font, text, x, y, rgb, a);
        return x + Ui.chipWidth(font, text) + 4;
    }

    /** Поле ввода в строке раздела; показывается, только если целиком во вьюпорте и нет модалки. */
    private EditBox field(String id, int x, int y, int w, Component hint, int maxLen, String pattern) {
        // One box per id, created on first use with its filter and any carried text; later calls
        // only move, resize and show it.
        EditBox b = boxes.get(id);
        if (b == null) {
            b = new EditBox(font, x, y, w, 16, hint);
            b.setMaxLength(maxLen);
            if (pattern != null) {
                // A filter rejects an edit whose result does not match, so a rejected keystroke
                // leaves the text as it was.
                b.setFilter(s -> s.matches(pattern));
            }
            b.setValue(carried.getOrDefault(id, ""));
            carried.remove(id);
            // Registered as a widget so the base class routes keys and clicks to it and render
            // draws it.
            boxes.put(id, addRenderableWidget(b));
        }
        b.setHint(hint);
        // Hidden by default; shown only when fully inside the viewport and no modal is up, so a
        // half-scrolled field never overlaps the header.
        b.setVisible(false);
        // Example: a field with y 10 px above viewBottom stays hidden since its 16 px height would
        // cross the edge.
        if (!modal && y >= viewTop && y + 16 <= viewBottom) {
            b.setX(x);
            b.setY(y);
            b.setWidth(w);
            b.setVisible(true);
        }
        return b;
    }

    /** Подпись над полем; клик по подписи ставит фокус в поле. */
    private void labelled(GuiGraphics g, Component label, String id, int x, int y, int w, int maxLen, String pattern, float a) {
        // The label sits 10 px above the box; clicking it focuses the field.
        Ui.label(g, font, label, x + 2, y, Theme.TEXT_DIM, a);
        EditBox b = field(id, x, y + 10, w, label, maxLen, pattern);
        // The label zone is enabled only while the box is shown, so a hidden field cannot take
        // focus.
        zone("lbl:" + id, x, y - 1, w, 10, () -> setFocused(b), b.isVisible());
    }

    /**
     * Reads the box, or the carried text when no box exists yet; always trimmed.
     */
    private String val(String id) {
        EditBox b = boxes.get(id);
        return (b != null ? b.getValue() : carried.getOrDefault(id, "")).trim();
    }

    /**
     * Before the box exists the value waits in carried and field() puts it in on creation.
     */
    private void setVal(String id, String value) {
        EditBox b = boxes.get(id);
        if (b != null) {
            b.setValue(value);
        } else {
            carried.put(id, value);
        }
    }

    /** Число из поля; пустое или неразборчивое — 0. */
    private long num(String id) {
        // Empty, a lone minus or a value beyond long range all give 0; DIGITS and SIGNED keep
        // letters out.
        try {
            return Long.parseLong(val(id));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private int hexOf(String id) {
        try {
            // Masked to 24 bits; an empty field gives white.
            return Integer.parseInt(val(id), 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            return 0xFFFFFF;
        }
    }

    private static String hex(int rgb) {
        // Six uppercase hex digits, zero-padded, so 0x8800 becomes 008800.
        return String.format(Locale.ROOT, "%06X", rgb & 0xFFFFFF);
    }

    private void hideFields() {
        for (EditBox b : boxes.values()) {
            b.setVisible(false);
        }
    }

    /** UUID игрока по имени: онлайн-список, история, выдачи рангов. */
    private static UUID idOf(String name) {
        // The first case-insensitive match wins, searched in the online list, then the history,
        // then the rank grants.
        if (name.isEmpty()) {
            return null;
        }
        for (S2CPlayers.Entry p : ClientAdminData.players) {
            if (p.name().equalsIgnoreCase(name)) {
                return p.id();
            }
        }
        for (S2CHistory.Row r : ClientAdminData.history) {
            if (r.name().equalsIgnoreCase(name)) {
                return r.id();
            }
        }
        for (S2CRankGrants.GrantDto gr : ClientRankData.grants()) {
            if (gr.playerName().equalsIgnoreCase(name)) {
                return gr.playerId();
            }
        }
        return null;
    }

    private static UUID selfId() {
        var p = Minecraft.getInstance().player;
        return p == null ? null : p.getUUID();
    }

    /**
     * The zero id stands in when no local player exists.
     */
    private static UUID selfOrZero() {
        UUID id = selfId();
        return id == null ? new UUID(0L, 0L) : id;
    }

    /* ─── zones / scroll (also used by OptimizationView) ─── */

    void zone(String id, int x, int y, int w, int h, Runnable action, boolean enabled) {
        // Package-private for OptimizationView; zones without a tooltip.
        zones.add(new Zone(id, x, y, w, h, action, enabled, null));
    }

    private void zone(String id, int x, int y, int w, int h, Runnable action, boolean enabled,
            Supplier<List<Component>> tip) {
        zones.add(new Zone(id, x, y, w, h, action, enabled, tip));
    }

    /**
     * Lets OptimizationView note where its zones start before calling clipActionZones.
     */
    int zoneCount() {
        return zones.size();
    }

    /** Зоны, добавленные после fromIndex, обрезаются по вьюпорту списка; невидимые удаляются. */
    void clipActionZones(int fromIndex, int x, int y, int w, int h) {
        // Walks backwards so removing an index does not shift the ones still to visit.
        for (int i = zones.size() - 1; i >= fromIndex; i--) {
            Zone z = zones.get(i);
            int x0 = Math.max(z.x(), x);
            int y0 = Math.max(z.y(), y);
            int x1 = Math.min(z.x() + z.w(), x + w);
            int y1 = Math.min(z.y() + z.h(), y + h);
            if (x1 <= x0 || y1 <= y0) {
                zones.remove(i);
            } else {
                // Each zone is replaced by its intersection with the viewport, so a half-visible
                // row reacts only in its visible part.
                zones.set(i, new Zone(z.id(), x0, y0, x1 - x0, y1 - y0, z.action(), z.enabled(), z.tip()));
            }
        }
    }

    /** Маски затухания и скроллбар; ручка регистрируется для перетаскивания. */
    void listChrome(GuiGraphics g, String id, int cx, int cy, int cw, int vBot, float openP, float[] s) {
        // Nothing is drawn or registered when the list fits.
        if (s[2] <= 0) {
            return;
        }
        // Top fade only once scrolled more than 1 px, bottom fade only while more than 1 px
        // remains below.
        if (s[0] > 1) {
            Ui.fadeMask(g, cx, cy, cw - 8, 7, true, openP);
        }
        if (s[0] < s[2] - 1) {
            Ui.fadeMask(g, cx, vBot - 7, cw - 8, 7, false, openP);
        }
        int right = cx + cw - 4;
        Ui.scrollbar(g, right, cy, vBot, s[0], s[2], openP);
        // Registered so mouseClicked and mouseDragged can find this list's bar by id.
        bars.add(new Bar(id, right, cy, vBot));
    }

    /**
     * Per list: {drawn, target, max}, created zeroed on first use and kept for the screen's life.
     */
    float[] scrollOf(String id) {
        return scroll.computeIfAbsent(id, k -> new float[]{0, 0, 0});
    }

    private float hoverOf(String id) {
        return hover.getOrDefault(id, 0f);
    }

    private boolean isPressed(String id) {
        return id.equals(pressedZone);
    }

    /**
     * A new key starts at its final position, so a toggle does not animate on first draw.
     */
    private float knobOf(String key, boolean on) {
        float cur = knob.getOrDefault(key, on ? 1f : 0f);
        float next = Theme.FX_ANIMATIONS ? Anim.approach(cur, on ? 1f : 0f, frameDt, 0.020f) : (on ? 1f : 0f);
        knob.put(key, next);
        return next;
    }

    /**
     * UI click sound whose pitch marks the action kind; silent when sounds are off.
     */
    private void click(float pitch) {
        if (Theme.FX_SOUNDS) {
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, pitch));
        }
    }

    /**
     * All admin strings share the spixyadmin.admin. prefix.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("spixyadmin.admin." + key, args);
    }

    /**
     * Cuts to the widest prefix that fits with "..." appended; null gives an empty string.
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
     * Keeps the path after the last colon, so minecraft:the_nether gives the_nether; without a
     * colon the whole id is kept.
     */
    private static String dimName(String dimId) {
        String id = dimId == null ? "" : dimId;
        return id.substring(id.lastIndexOf(':') + 1);
    }

    /**
     * Codes other than 1 and 2 read as clear.
     */
    private static String weatherName(int weather) {
        return weather == 2 ? "thunder" : weather == 1 ? "rain" : "clear";
    }

    /** Время суток из тиков: 0 тиков — 06:00. */
    private static String clock(long dayTime) {
        // floorMod keeps negative ticks in range; 13500 gives 19:30 and -1000 gives 05:00.
        long t = Math.floorMod(dayTime, 24000L);
        return String.format(Locale.ROOT, "%02d:%02d", (t / 1000 + 6) % 24, t % 1000 * 60 / 1000);
    }

    /** Не больше двух единиц: 1d 2h, 3h 4m, 5m, 6s. */
    private static String dur(long sec) {
        // Examples: 90061 gives 1d 1h, 3700 gives 1h 1m, 120 gives 2m and 59 gives 59s.
        long d = sec / 86400, h = sec % 86400 / 3600, m = sec % 3600 / 60;
        if (d > 0) {
            return d + "d " + h + "h";
        }
        if (h > 0) {
            return h + "h " + m + "m";
        }
        return m > 0 ? m + "m" : sec + "s";
    }
}

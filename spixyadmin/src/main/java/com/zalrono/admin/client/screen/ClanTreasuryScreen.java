/*
 * Shows one clan's details and ledger history, and lets an admin adjust the clan bank or cancel
 * its active war. init builds the widgets, restores any pending request from the clan's
 * ClanMutationDraft and asks the server for details with C2SClanDetails; render and updateControls
 * read the latest details from ClientAdminData each time. submit, submitWar and retry start a
 * request through the draft and send C2SClanMutation. tick then watches
 * ClientAdminData.clanMutationCount for a new result and the draft for a timeout, updating the
 * status line. While the draft holds a pending request, the form is locked and only retry and
 * checked are offered.
 */
package com.zalrono.admin.client.screen;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.core.config.ClanMutationDraft;
import com.zalrono.admin.core.perm.Cap;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SClanDetails;
import com.zalrono.admin.platform.net.packet.C2SClanMutation;
import com.zalrono.admin.platform.net.packet.S2CClanDetails;
import com.zalrono.admin.platform.net.packet.S2CClanMutationResult;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class ClanTreasuryScreen extends Screen {
    /**
     * HISTORY shows the scrolling ledger, while BANK and WAR show the amount or war form with the
     * reason box.
     */
    private enum Mode { HISTORY, BANK, WAR }
    /**
     * Ledger timestamps are formatted in the client's default time zone as day.month
     * hours:minutes.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(ZoneId.systemDefault());

    /**
     * The draft holds the one pending mutation for this clan, and the screen reads it instead of
     * keeping its own copy of the request.
     */
    private final Screen parent; private final UUID clanId; private final String clanName; private final ClanMutationDraft draft;
    private Mode mode = Mode.HISTORY; private EditBox amount, reason;
    private Button add, subtract, cancelWar, retry, checked, bankTab, warTab;
    /**
     * Layout values are set in init, and ledgerScroll is a pixel offset into the ledger that
     * renderLedger clamps.
     */
    private int px, py, pw, ph, bodyTop, bodyBottom, ledgerScroll;
    /**
     * lastReceipt is the mutation count last seen, and tick compares it to spot a new result.
     * status is either a key suffix under spixyadmin.clan_detail.status or a code from the server.
     * checkingConfirmed records the first click of the two-click check.
     */
    private long lastReceipt; private String status = ""; private boolean statusOk, checkingConfirmed;

    ClanTreasuryScreen(Screen parent, UUID clanId, String name) { this(parent, clanId, name, false); }
    ClanTreasuryScreen(Screen parent, UUID clanId, String name, boolean forceWar) {
        super(Component.translatable("spixyadmin.clan_detail.title")); this.parent = parent; this.clanId = clanId; clanName = name;
        // restorePending in init can still switch mode to the kind of a pending request,
        // overriding forceWar.
        draft = ClientAdminData.clanDraft(clanId); mode = forceWar ? Mode.WAR : Mode.HISTORY; lastReceipt = ClientAdminData.clanMutationCount;
    }
    @Override protected void init() {
        // init runs again on resize and recreates every widget, so the typed amount and reason are
        // kept and put back.
        String oldAmount = amount == null ? "" : amount.getValue(); String oldReason = reason == null ? "" : reason.getValue();
        // The panel is at most 520 by 380 with at least 12 pixels of margin, centred; for example
        // a 400-wide window gives pw 376 and px 12.
        pw = Math.min(520, width-24); ph = Math.min(380, height-24); px = (width-pw)/2; py = (height-ph)/2;
        bodyTop = py+94; bodyBottom = py+ph-14;
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose()).bounds(px+pw-76, py+10, 64, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("spixyadmin.refresh"), b -> refresh()).bounds(px+pw-148, py+10, 64, 20).build());
        // Three tabs with 12-pixel outer margins and two 4-pixel gaps: the third tab ends at
        // px+20+3*third, which is px+pw-12.
        int third = (pw-32)/3;
        addRenderableWidget(Button.builder(Component.translatable("spixyadmin.clan_detail.history"), b -> setMode(Mode.HISTORY)).bounds(px+12, py+66, third, 20).build());
        bankTab = addRenderableWidget(Button.builder(Component.translatable("spixyadmin.clan_detail.bank"), b -> setMode(Mode.BANK)).bounds(px+16+third, py+66, third, 20).build());
        warTab = addRenderableWidget(Button.builder(Component.translatable("spixyadmin.clan_detail.war"), b -> setMode(Mode.WAR)).bounds(px+20+third*2, py+66, third, 20).build());
        // Only digits are accepted, up to 19 of them; a value above Long.MAX_VALUE fails to parse
        // in positiveAmount, which then yields 0 and leaves add and subtract disabled.
        amount = new EditBox(font, px+12, bodyTop+26, pw-24, 20, Component.translatable("spixyadmin.clan_detail.amount")); amount.setMaxLength(19); amount.setFilter(s -> s.matches("[0-9]*")); amount.setValue(oldAmount); addRenderableWidget(amount);
        reason = new EditBox(font, px+12, bodyTop+65, pw-24, 20, Component.translatable("spixyadmin.clan_detail.reason")); reason.setMaxLength(160); reason.setValue(oldReason); addRenderableWidget(reason);
        int half = (pw-28)/2;
        add = addRenderableWidget(Button.builder(Component.translatable("spixyadmin.clan_detail.add"), b -> submit(false)).bounds(px+12, bodyTop+91, half, 20).build());
        subtract = addRenderableWidget(Button.builder(Component.translatable("spixyadmin.clan_detail.subtract"), b -> submit(true)).bounds(px+16+half, bodyTop+91, half, 20).build());
        // cancelWar, retry and checked share the row of add and subtract, and updateControls shows
        // only the set that fits the mode and draft state.
        cancelWar = addRenderableWidget(Button.builder(Component.translatable("spixyadmin.clan_detail.cancel_war"), b -> submitWar()).bounds(px+12, bodyTop+91, pw-24, 20).build());
        retry = addRenderableWidget(Button.builder(Component.translatable("spixyadmin.clan_detail.retry"), b -> retry()).bounds(px+12, bodyTop+91, half, 20).build());
        checked = addRenderableWidget(Button.builder(Component.translatable("spixyadmin.clan_detail.checked"), b -> acknowledgeChecked()).bounds(px+16+half, bodyTop+91, half, 20).build());
        // restorePending needs amount and reason to exist, and updateControls must follow it so
        // the restored mode and status take effect.
        restorePending(); updateControls(); refresh();
    }

    // While a mutation is pending, only history and the tab of the pending kind can be opened.
    private void setMode(Mode next) { ClanMutationDraft.Request pending = draft.pending(); Mode required = pending == null || next == Mode.HISTORY ? next : pending.kind() == ClanMutationDraft.Kind.BANK ? Mode.BANK : Mode.WAR; if (required != next) return; mode = next; setFocused(null); updateControls(); }
    /**
     * Every action and all detail display are gated on protocol 8 or higher, a licensed server and
     * the CLANS_ADMIN capability.
     */
    private boolean allowed() { return ClientAdminData.serverProtocol >= 8 && ClientAdminData.serverLicensed() && ClientAdminData.hasCap(Cap.CLANS_ADMIN); }
    private void refresh() { if (allowed()) Net.toServer(new C2SClanDetails(clanId)); }
    private S2CClanDetails details() { return ClientAdminData.clanDetails(clanId); }
    /**
     * Returns 0 for an empty, zero or unparsable amount, so callers treat 0 as "no valid amount".
     */
    private long positiveAmount() { try { long v = Long.parseLong(amount.getValue()); return v>0L?v:0L; } catch (NumberFormatException e) { return 0L; } }
    /**
     * A reason must have text after trimming and no ISO control characters.
     */
    private boolean reasonValid() { String r = reason.getValue().trim(); return !r.isEmpty() && r.chars().noneMatch(Character::isISOControl); }
    /**
     * The box shows the absolute amount, while retry reuses the stored signed delta, so the sign
     * is not lost. status becomes saving while the request is in flight and delivery_unknown
     * otherwise.
     */
    private void restorePending() { ClanMutationDraft.Request pending = draft.pending(); if (pending == null) return; mode = pending.kind() == ClanMutationDraft.Kind.BANK ? Mode.BANK : Mode.WAR; amount.setValue(pending.delta() < 0L ? String.valueOf(-pending.delta()) : String.valueOf(pending.delta())); reason.setValue(pending.reason()); status = draft.inFlight() ? "saving" : "delivery_unknown"; }
    /**
     * Silently does nothing unless details are loaded without error, the bank tool is available,
     * no request is pending and amount and reason are valid. Subtract sends the negated amount,
     * and the revision of the shown details goes along as the expected revision.
     */
    private void submit(boolean negative) { S2CClanDetails d = details(); long value = positiveAmount(); if (!allowed() || d == null || !d.error().isEmpty() || !d.bankTool() || draft.pending() != null || value==0L || !reasonValid()) return; send(draft.begin(ClanMutationDraft.Kind.BANK, clanId, null, negative ? -value : value, reason.getValue(), d.revision(), System.currentTimeMillis())); }
    /**
     * The war to cancel is taken from the current details, and no delta is sent.
     */
    private void submitWar() { S2CClanDetails d = details(); if (!allowed() || d == null || !d.error().isEmpty() || !d.warTool() || d.activeWarId()==null || draft.pending() != null || !reasonValid()) return; send(draft.begin(ClanMutationDraft.Kind.CANCEL_WAR, clanId, d.activeWarId(), 0L, reason.getValue(), d.revision(), System.currentTimeMillis())); }
    /**
     * Resends the pending request with the same kind, clan, war, delta, reason and expected
     * revision and a fresh timestamp, but only when nothing is in flight.
     */
    private void retry() { ClanMutationDraft.Request pending = draft.pending(); if (allowed() && pending != null && !draft.inFlight()) send(draft.begin(pending.kind(), pending.clanId(), pending.warId(), pending.delta(), pending.reason(), pending.expectedRevision(), System.currentTimeMillis())); }
    // First click asks for confirmation, the second one clears the uncertain draft.
    private void acknowledgeChecked() { if (!allowed() || details() == null || !details().error().isEmpty() || draft.inFlight() || !draft.uncertainOutcome()) return; if (!checkingConfirmed) { checkingConfirmed = true; status = "confirm_checked"; statusOk = false; } else if (draft.acknowledgeChecked()) { checkingConfirmed = false; status = "checked"; statusOk = true; refresh(); updateControls(); } }
    /**
     * The request kind maps to ADJUST_BANK or CANCEL_WAR. checkingConfirmed is reset so a
     * half-done check confirmation does not carry over past a new send.
     */
    private void send(ClanMutationDraft.Request request) { Net.toServer(new C2SClanMutation(request.kind()==ClanMutationDraft.Kind.BANK ? C2SClanMutation.Op.ADJUST_BANK : C2SClanMutation.Op.CANCEL_WAR, request.clanId(), request.warId(), request.delta(), request.reason(), request.requestId(), request.expectedRevision())); status = "saving"; statusOk = false; updateControls(); checkingConfirmed = false; }
    /**
     * Results for other clans only advance lastReceipt. A result for this clan sets the status and
     * refetches details. updateControls runs every tick because details and draft state can change
     * without any input on this screen.
     */
    @Override public void tick() { super.tick(); if (draft.timeout(System.currentTimeMillis())) { status = "delivery_unknown"; statusOk = false; } if (lastReceipt != ClientAdminData.clanMutationCount) { lastReceipt = ClientAdminData.clanMutationCount; S2CClanMutationResult result = ClientAdminData.lastClanMutation; if (result != null && result.clanId().equals(clanId)) { status = result.code(); statusOk = result.success(); refresh(); } } updateControls(); }
    private void updateControls() {
        // updateControls can be called before init has created the widgets, so it stops until they
        // exist.
        if (amount == null) return;
        S2CClanDetails details = details(); boolean ready = allowed() && details != null && details.error().isEmpty(); boolean busy = draft.pending() != null;
        boolean bank = mode == Mode.BANK; boolean war = mode == Mode.WAR;
        amount.visible = bank; amount.active = ready && !busy; reason.visible = bank || war; reason.active = ready && !busy;
        // details is dereferenced only after ready, which already ensured it is not null through
        // the short-circuit.
        add.visible = subtract.visible = bank && !busy; add.active = subtract.active = ready && details.bankTool() && positiveAmount() > 0L && reasonValid();
        cancelWar.visible = war && !busy; cancelWar.active = ready && details.warTool() && details.activeWarId() != null && reasonValid();
        // Retry ignores whether details are loaded, so a stuck request can be resent even without
        // fresh details.
        retry.visible = busy && (bank || war); retry.active = allowed() && !draft.inFlight();
        checked.visible = retry.visible; checked.active = ready && !draft.inFlight() && draft.uncertainOutcome();
        // The tab rule matches setMode: while a request is pending, only the tab of its kind stays
        // usable.
        bankTab.active = ready && details.bankTool() && (!busy || draft.pending().kind()==ClanMutationDraft.Kind.BANK);
        warTab.active = ready && details.warTool() && (!busy || draft.pending().kind()==ClanMutationDraft.Kind.CANCEL_WAR);
    }

    @Override public void render(GuiGraphics g, int mx, int my, float pt) {
        renderBackground(g, mx, my, pt); Ui.panel(g, px, py, pw, ph, 1.0f); Ui.label(g, font, clipped(clanName, pw-176), px+12, py+15, Theme.TEXT, 1.0f);
        S2CClanDetails d = details();
        // Only one state line is shown, in priority order: missing permission, then loading, then
        // a server error.
        if (!allowed()) text(g, "no_permission", py+42, Theme.DANGER); else if (d == null) text(g, "loading", py+42, Theme.TEXT_DIM); else if (!d.error().isEmpty()) text(g, d.error(), py+42, Theme.DANGER);
        else {
            Ui.label(g, font, Component.translatable("spixyadmin.clan_detail.summary", d.bank(), d.members(), d.territories()), px+12, py+38, Theme.TEXT_DIM, 1.0f);
            Component war = label("war_state", d.warState().isBlank()?"NONE":d.warState(), "NONE");
            String outcome = d.warOutcome().isBlank() ? "" : " · "+label("war_outcome", d.warOutcome(), "OTHER").getString();
            Ui.label(g, font, clipped(Component.translatable("spixyadmin.clan_detail.war_state", war, outcome).getString(), pw-24), px+12, py+52, Theme.TEXT_DIM, 1.0f);
        }
        // The ledger is drawn even without details, and renderLedger itself returns early in that
        // case.
        if (mode == Mode.HISTORY) renderLedger(g, d, mx, my);
        else {
            // Only the first two wrapped lines of the warning are drawn, leaving room for the
            // fields below.
            List<FormattedCharSequence> warning = font.split(Component.translatable(mode == Mode.BANK ? "spixyadmin.clan_detail.units" : "spixyadmin.clan_detail.war_warning"), pw-24);
            for (int i=0;i<Math.min(2,warning.size());i++) g.drawString(font, warning.get(i), px+12, bodyTop-4+i*9, Theme.WARN, false);
            if (mode == Mode.BANK) Ui.label(g, font, Component.translatable("spixyadmin.clan_detail.amount"), px+12, bodyTop+15, Theme.TEXT_DIM,1.0f);
            else if (d != null) Ui.label(g, font, clipped(d.activeWarId()==null ? "—" : d.activeWarId().toString(), pw-24), px+12, bodyTop+28, Theme.TEXT_DIM,1.0f);
            Ui.label(g, font, Component.translatable("spixyadmin.clan_detail.reason"), px+12, bodyTop+54, Theme.TEXT_DIM, 1.0f);
            if(!status.isEmpty()) text(g,status,bodyTop+118,statusOk?Theme.SUCCESS:Theme.WARN);
        }
        // Widgets are drawn after the labels and before the tooltip, so the tooltip covers them.
        for (Renderable w : renderables) w.render(g,mx,my,pt);
        // Hovering the summary area shows the clan id, owner, revision and any listed issues.
        if (d != null && d.error().isEmpty() && allowed() && Ui.inside(mx,my,px+12,py+32,pw-24,30)) {
            List<Component> tip=new ArrayList<>();
            tip.add(Component.translatable("spixyadmin.clan_detail.id", d.clanId()));
            tip.add(Component.translatable("spixyadmin.clan_detail.owner", d.owner()==null?"—":d.owner()));
            tip.add(Component.translatable("spixyadmin.clan_detail.revision", d.revision()));
            for (String issue : d.issues()) tip.add(Component.literal(issue));
            Ui.tooltip(g,font,tip,mx,my,width,height);
        }
    }
    private void renderLedger(GuiGraphics g,S2CClanDetails d,int mx,int my) {
        if (d == null || !d.error().isEmpty() || !allowed()) return; List<S2CClanDetails.Ledger> rows=d.ledger(); int top=bodyTop+16; Ui.label(g,font,Component.translatable("spixyadmin.clan_detail.history_limit",S2CClanDetails.MAX_LEDGER),px+12,bodyTop+2,Theme.TEXT_DIM,1.0f);
        // scrollMax is total ledger height minus the visible band; for example 10 rows of 43
        // pixels and a 200-pixel band give 230. The scroll is clamped here because mouseScrolled
        // changes it without bounds.
        if (rows.isEmpty()){text(g,"empty",top+8,Theme.TEXT_DIM);return;} int row=43; int scrollMax=Math.max(0,rows.size()*row-(bodyBottom-top)); ledgerScroll=Math.max(0,Math.min(scrollMax,ledgerScroll));
        // The scissor clips partly visible cards to the ledger band.
        g.enableScissor(px+10,top,px+pw-10,bodyBottom); S2CClanDetails.Ledger tip=null;
        // Cards wholly above or below the band are skipped. The hovered card is picked only while
        // the cursor is inside the visible band, so clipped parts of a card do not trigger a
        // tooltip.
        for(int i=0,y=top-ledgerScroll;i<rows.size();i++,y+=row){ if(y+40<=top||y>=bodyBottom) continue; S2CClanDetails.Ledger r=rows.get(i); Ui.card(g,px+12,y,pw-32,40,1.0f,false); String line=TIME.format(Instant.ofEpochMilli(r.timestamp()))+"  "+(r.delta()>0?"+":"")+r.delta()+"  → "+r.after(); Ui.label(g,font,clipped(line,pw-48),px+20,y+5,r.delta()<0?Theme.WARN:Theme.TEXT,1.0f); Ui.label(g,font,clipped(r.reason(),pw-48),px+20,y+18,Theme.TEXT_DIM,1.0f); Ui.label(g,font,clipped(label("kind",r.kind(),"OTHER").getString(),pw-48),px+20,y+29,Theme.TEXT_FAINT,1.0f); if(my>=top&&my<bodyBottom&&Ui.inside(mx,my,px+12,y,pw-32,40)) tip=r; }
        g.disableScissor(); Ui.scrollbar(g,px+pw-16,top,bodyBottom,ledgerScroll,scrollMax,1.0f); if(tip!=null) Ui.tooltip(g,font,List.of(Component.literal(tip.reason()),Component.literal("actor: "+tip.actorId()),Component.literal("request: "+tip.requestId()),Component.literal(tip.before()+" → "+tip.after())),mx,my,width,height);
    }
    /**
     * Cuts the text to the pixel width, treating a negative width as zero.
     */
    private Component clipped(String value, int width){return Component.literal(font.plainSubstrByWidth(value,Math.max(0,width)));}
    // Falls back to the given key suffix when no translation exists for the value.
    private static Component label(String category,String value,String fallback){String key="spixyadmin.clan_detail."+category+"."+value.toLowerCase(Locale.ROOT); return Component.translatable(I18n.exists(key)?key:"spixyadmin.clan_detail."+category+"."+fallback.toLowerCase(Locale.ROOT));}
    /**
     * Status keys are looked up under spixyadmin.clan_detail.status and wrapped to at most two
     * lines.
     */
    private void text(GuiGraphics g,String key,int y,int color){List<FormattedCharSequence> lines=font.split(Component.translatable("spixyadmin.clan_detail.status."+key),pw-24); for(int i=0;i<Math.min(2,lines.size());i++) g.drawString(font,lines.get(i),px+12,y+i*9,color,false);}
    /**
     * One wheel notch moves the ledger by 26 pixels, and the next render clamps the result.
     */
    @Override public boolean mouseScrolled(double x,double y,double hx,double vy){ if(mode==Mode.HISTORY&&Ui.inside(x,y,px+10,bodyTop,pw-20,bodyBottom-bodyTop)){ledgerScroll-=(int)Math.round(vy*26.0);return true;} return super.mouseScrolled(x,y,hx,vy); }
    @Override public boolean isPauseScreen(){return false;} @Override public void onClose(){if(minecraft!=null) minecraft.setScreen(parent);}
}

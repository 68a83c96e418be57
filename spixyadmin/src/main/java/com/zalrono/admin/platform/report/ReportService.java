/*
 * Lets a player killed in PvP report their killer for a limited time, and lets admins list and
 * settle filed reports. onPvpDeath stores one offer per victim, with a fresh token, in an
 * in-memory map and sends it to the victim's client. report must echo that token before the offer
 * expires and outside the member's cooldown; it then adds the report to PlayerStore, logs it and
 * pushes a notification. Offer and cooldown maps exist only in memory and are cleared per member
 * by onLogout. action changes an open report's status and replies with the list built by
 * sendReports.
 */
package com.zalrono.admin.platform.report;

import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.core.config.AdminConfig;
import com.zalrono.admin.core.perm.Cap;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.net.ClientProto;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SReportAction;
import com.zalrono.admin.platform.net.packet.S2CLicense;
import com.zalrono.admin.platform.net.packet.S2CReportOffer;
import com.zalrono.admin.platform.net.packet.S2CReports;
import com.zalrono.admin.platform.net.packet.S2CResult;
import com.zalrono.admin.platform.panel.NotifyService;
import com.zalrono.admin.platform.panel.PanelService;
import com.zalrono.admin.platform.store.AdminStore;
import com.zalrono.admin.platform.store.PlayerStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Killer reports. A kill opens a short report window; the offer arrives over v4 and
 * times out itself, and a filed report is validated against the live offer and
 * rate-limited.
 */
public final class ReportService {
    /** How long a killer may be reported after a death, in milliseconds. */
    public static final long OFFER_TTL_MS = 120_000L;

    private ReportService() {
    }

    private static AdminConfig cfg() {
        return AdminServerState.config();
    }

    /**
     * The token ties a filed report to this exact offer, so a request carrying an older token is
     * refused.
     */
    private record Offer(long token, UUID killerId, String killerName, long expiresAt) {
    }

    /** One live report offer per victim, keyed by member id. */
    private static final Map<UUID, Offer> OFFERS = new HashMap<>();
    /** Per-member last report time, to rate-limit filing. */
    private static final Map<UUID, Long> LAST_REPORT = new HashMap<>();
    /**
     * One counter shared by every victim's offer; pre-incremented, so the first token issued is 1.
     */
    private static long tokenSeq = 0L;

    /** A PvP death for {@code victim} to offer a report against {@code killer}. */
    public static void onPvpDeath(ServerPlayer victim, ServerPlayer killer) {
        // These gates return silently, unlike report, which tells the client why it was refused.
        if (!LicenseGate.isLicensed())
            return;
        if (!cfg().moduleReports())
            return;
        if (!ClientProto.supportsV4(victim))
            return;

        final long token = ++tokenSeq;
        final Offer offer = new Offer(token, killer.getUUID(),
                killer.getGameProfile().getName(), System.currentTimeMillis() + OFFER_TTL_MS);
        // put replaces any earlier offer for this victim, so only the token from the latest death
        // can be used.
        OFFERS.put(victim.getUUID(), offer);
        // The client gets the window in whole seconds: 120000 / 1000 = 120.
        Net.sendV4(victim, new S2CReportOffer(token, offer.killerId(), offer.killerName(),
                (int) (OFFER_TTL_MS / 1000L)));
    }

    /** A player files a report against the killer named in a still-open offer. */
    public static void report(ServerPlayer actor, long token, byte reason, String comment) {
        if (!licenseOk(actor))
            return;
        if (!cfg().moduleReports()) {
            result(actor, false, "module_off");
            return;
        }

        final long now = System.currentTimeMillis();
        final Offer offer = OFFERS.get(actor.getUUID());
        // The test is strictly less-than, so an offer is still accepted at exactly its expiresAt.
        if (offer == null || offer.token() != token || offer.expiresAt() < now) {
            result(actor, false, "request_expired");
            return;
        }
        final Long last = LAST_REPORT.get(actor.getUUID());
        // Example: with a 30 s cooldown the limit is 30000 ms, so a report filed 10000 ms after
        // the last one gets slow_down. The offer is kept, so a retry within its window can still
        // succeed.
        if (last != null && now - last < cfg().reportCooldownSec() * 1000L) {
            result(actor, false, "slow_down");
            return;
        }

        final PlayerStore store = PlayerStore.get(actor.server);
        // The offer is used up here, before the duplicate check, so a report refused as
        // already_reported cannot be resent with the same token.
        OFFERS.remove(actor.getUUID());
        if (store.hasOpenReport(actor.getUUID(), offer.killerId())) {
            result(actor, false, "already_reported");
            return;
        }

        // Clamps the reason to 0..3; for example, -5 becomes 0 and 9 becomes 3. Values of 3 and
        // above log as "other" in reasonKey.
        final byte safeReason = (byte) Math.max(0, Math.min(3, reason));
        String text = clean(comment);
        // The length cap applies after cleaning, so stripped characters do not count toward the
        // 120.
        if (text.length() > 120)
            text = text.substring(0, 120);

        // The cooldown starts only once a report is actually stored; refused attempts do not reset
        // it.
        LAST_REPORT.put(actor.getUUID(), now);
        store.addReport(actor.getUUID(), actor.getGameProfile().getName(), offer.killerId(),
                offer.killerName(), safeReason, text);
        AdminStore.get(actor.server).log(actor.getGameProfile().getName(), "report",
                offer.killerName(), reasonKey(safeReason));
        NotifyService.push(actor.server, "report", actor.getGameProfile().getName(), offer.killerName());
        result(actor, true, "report_sent");
    }

    /** Sends the full report list to {@code to}. */
    public static void sendReports(ServerPlayer to) {
        final MinecraftServer server = to.server;
        final PlayerStore store = PlayerStore.get(server);
        List<S2CReports.ReportDto> out = new ArrayList<>();
        for (PlayerStore.Report r : store.reports()) {
            // The final flag is true when the reported player is online when the list is built.
            out.add(new S2CReports.ReportDto(r.id, r.reporterId, r.reporterName, r.targetId,
                    r.targetName, r.reason, r.comment, r.createdAt, r.status,
                    r.resolvedBy, r.resolvedAt,
                    server.getPlayerList().getPlayer(r.targetId) != null));
        }
        Net.sendV4(to, new S2CReports(out));
    }

    public static void action(ServerPlayer admin, C2SReportAction.Op op, long id) {
        if (!PanelService.gate(admin, Cap.REPORTS_VIEW))
            return;
        final PlayerStore store = PlayerStore.get(admin.server);
        final PlayerStore.Report report = store.report(id);
        if (report == null) {
            result(admin, false, "not_found");
            return;
        }
        // 0 = open, 1 = resolved, 2 = dismissed
        if (report.status == 0) {
            // Any op other than RESOLVE dismisses the report. Reports that are already resolved or
            // dismissed are left as they are.
            report.status = (byte) (op == C2SReportAction.Op.RESOLVE ? 1 : 2);
            report.resolvedBy = admin.getGameProfile().getName();
            report.resolvedAt = System.currentTimeMillis();
            store.touch();
            AdminStore.get(admin.server).log(admin.getGameProfile().getName(),
                    op == C2SReportAction.Op.RESOLVE ? "report_resolve" : "report_dismiss",
                    report.targetName, "");
        }
        // The list is sent back even when nothing changed, so the panel still gets the current
        // state.
        sendReports(admin);
    }

    /** Drop offers and cooldown state for a leaving player. */
    public static void onLogout(UUID memberId) {
        OFFERS.remove(memberId);
        LAST_REPORT.remove(memberId);
    }

    private static boolean licenseOk(ServerPlayer actor) {
        if (LicenseGate.isLicensed())
            return true;
        // The client first learns the licence is off, then gets the refusal code.
        Net.send(actor, new S2CLicense(false));
        Net.send(actor, new S2CResult(false, "disabled"));
        return false;
    }

    private static void result(ServerPlayer actor, boolean ok, String code) {
        Net.send(actor, new S2CResult(ok, code));
    }

    private static String reasonKey(byte reason) {
        return switch (reason) {
            case 0 -> "cheats";
            case 1 -> "grief";
            case 2 -> "insult";
            default -> "other";
        };
    }

    /** Trims the comment and strips control characters, formatting codes and DEL. */
    private static String clean(String comment) {
        if (comment == null)
            return "";
        StringBuilder clean = new StringBuilder(comment.length());
        // Trimming runs before filtering, so control characters inside the text are dropped too,
        // including tabs and newlines.
        for (char c : comment.trim().toCharArray())
            if (c >= 0x20 && c != '\u00a7' && c != 0x7F)
                clean.append(c);
        return clean.toString();
    }
}

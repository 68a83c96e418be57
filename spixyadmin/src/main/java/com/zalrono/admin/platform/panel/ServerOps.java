/*
 * Carries out the server-tab actions of the admin panel and runs the per-tick timers behind them.
 * act gates each request by capability or operator check, applies the change, records it in
 * AdminStore and answers with a result packet plus fresh config. The scheduled restart and the
 * autoclean schedule live in static fields that tick advances once per server tick and reset
 * clears. Game rules are read from a lazily built name-to-key registry, and console commands run
 * through a capturing command source whose output is sent back to the caller.
 */
package com.zalrono.admin.platform.panel;

import com.zalrono.admin.core.perm.Cap;
import com.zalrono.admin.platform.net.ClientProto;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SServerAction;
import com.zalrono.admin.platform.net.packet.S2CConsole;
import com.zalrono.admin.platform.net.packet.S2CResult;
import com.zalrono.admin.platform.store.AdminStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;

/**
 * Zakładka Serwer: reguły gry, trudność, autoclean,
 * zaplanowany restart (arm + countdown), konsola poleceń (V2).
 */
public final class ServerOps {

    /** Rejestr reguł buduje się jednorazowo leniwie. */
    private static final Map<String, GameRules.Key<GameRules.BooleanValue>> BOOL_RULES = new LinkedHashMap<>();
    /**
     * Filled by initRules together with BOOL_RULES; insertion order follows the visitor, but
     * rules() re-sorts its output anyway.
     */
    private static final Map<String, GameRules.Key<GameRules.IntegerValue>> INT_RULES = new LinkedHashMap<>();
    /**
     * Set only after both maps are filled; initRules is synchronized, so concurrent first callers
     * cannot register rules twice.
     */
    private static boolean rulesReady;

    /** Stan planowanego restartu (tick odliczania; -1 = brak). */
    private static int restartTicks = -1;
    /**
     * Absolute server tick at which the next automatic cleanup is due; -1 means the schedule is
     * unarmed and tick will arm it on its next pass.
     */
    private static long nextCleanTick = -1;
    /**
     * Ensures the clean_soon warning is broadcast once per cycle; cleared whenever the schedule is
     * re-armed.
     */
    private static boolean cleanWarned;

    private ServerOps() {
    }

    /** Reset restartu/timera autoclean, cleanup i wydajności. */
    public static void reset() {
        // Clearing nextCleanTick lets tick re-arm autoclean from the current tick count instead of
        // a stale absolute tick.
        restartTicks = -1;
        nextCleanTick = -1;
        cleanWarned = false;
        CleanupService.reset();
        PerformanceService.reset();
    }

    public static int restartInSec() {
        // Integer division truncates, so 599 remaining ticks report 29 seconds; an unarmed restart
        // (-1) reports 0.
        return restartTicks < 0 ? 0 : Math.max(0, restartTicks / 20);
    }

    public static int nextCleanSec(MinecraftServer server) {
        if (nextCleanTick < 0) return 0;
        // Works from absolute ticks, e.g. nextCleanTick 18000 at tick 17390 gives 610 / 20 = 30
        // seconds; a due but postponed clean is floored at 0.
        return (int) Math.max(0, (nextCleanTick - server.getTickCount()) / 20L);
    }

    public static void act(ServerPlayer op, C2SServerAction.Op action, String sText, long num) {
        // These actions are for the owner alone, while the cleanup actions need the
        // SERVER_MANAGE capability.
        boolean ownerOnly = action == C2SServerAction.Op.RESTART
                || action == C2SServerAction.Op.RESTART_CANCEL
                || action == C2SServerAction.Op.COMMAND
                || action == C2SServerAction.Op.GAMERULE
                || action == C2SServerAction.Op.DIFFICULTY
                || action == C2SServerAction.Op.AUTOCLEAN;
        // Owner-only actions go through gateOp, the cleanup actions through the SERVER_MANAGE
        // capability; a failed gate returns without any reply from this method.
        if (ownerOnly ? !PanelService.gateOp(op)
                        : !PanelService.gate(op, Cap.SERVER_MANAGE)) return;
        MinecraftServer server = op.server;
        AdminStore store = AdminStore.get(server);
        String name = op.getGameProfile().getName();
        switch (action) {
            // The cleanup cases return early because startCleanup sends its own result and config,
            // and a second "done" would contradict a busy answer.
            case CLEAR_ITEMS -> { startCleanup(op, true, false); return; }
            case CLEAR_MOBS -> { startCleanup(op, false, true); return; }
            case DIFFICULTY -> {
                // The level is clamped to 0..3 before lookup, so a request of 7 becomes 3 and -1
                // becomes 0.
                Difficulty d = Difficulty.byId((int) Math.max(0, Math.min(3, num)));
                server.setDifficulty(d, true);
                store.log(name, "difficulty", d.getKey(), "");
            }
            case GAMERULE -> {
                // An unknown rule name yields bad_target and skips logging and the trailing config
                // and snapshot refresh.
                if (!setRule(server, sText, num)) {
                    Net.send(op, new S2CResult(false, "bad_target"));
                    return;
                }
                store.log(name, "gamerule", sText, String.valueOf(num));
            }
            case AUTOCLEAN -> {
                applyAutoClean(store, sText, num);
                // Re-arming here lets a changed interval or warning time take effect from the next
                // tick instead of waiting out the old cycle.
                nextCleanTick = -1;
                cleanWarned = false;
                store.log(name, "autoclean", sText, String.valueOf(num));
            }
            case RESTART -> {
                // Delay is clamped to 5..600 seconds; a request of 2 becomes 5 seconds, i.e. 100
                // ticks for tick to count down.
                int sec = (int) Math.max(5, Math.min(600, num));
                restartTicks = sec * 20;
                broadcast(server, Component.translatable("spixyadmin.msg.restart_in", sec));
                store.log(name, "restart", String.valueOf(sec), "");
                NotifyService.push(server, "restart", String.valueOf(sec), name);
            }
            case RESTART_CANCEL -> {
                // Cancelling when no restart is armed reports bad_target instead of broadcasting a
                // cancellation.
                if (restartTicks < 0) {
                    Net.send(op, new S2CResult(false, "bad_target"));
                    return;
                }
                restartTicks = -1;
                broadcast(server, Component.translatable("spixyadmin.msg.restart_cancelled"));
                store.log(name, "restart_cancel", "", "");
            }
            case COMMAND -> {
                runCommand(op, sText);
                // The command is logged clipped to 120 characters; the reply is sent even when
                // runCommand skipped an empty command.
                store.log(name, "command", ServerOps.clip(sText), "");
                Net.send(op, new S2CResult(true, "done"));
                PanelService.sendServerConfig(op);
                // Returns before snapshot, so only the config is refreshed after a console
                // command.
                return;
            }
            default -> {
            }
        }
        // Shared tail for DIFFICULTY, GAMERULE, AUTOCLEAN, RESTART, RESTART_CANCEL and any
        // unmatched action.
        Net.send(op, new S2CResult(true, "done"));
        PanelService.sendServerConfig(op);
        PanelService.snapshot(op);
    }

    private static void startCleanup(ServerPlayer op, boolean items, boolean mobs) {
        boolean started = CleanupService.start(op.server, items, mobs, false, false,
                op.getGameProfile().getName());
        // Clients passing the V9 check get specific started or busy keys; others receive the
        // generic done or slow_down keys.
        String key = ClientProto.supportsV9(op)
                ? (started ? "cleanup_started" : "cleanup_busy")
                : (started ? "done" : "slow_down");
        Net.send(op, new S2CResult(started, key));
        PanelService.sendServerConfig(op);
    }

    private static void applyAutoClean(AdminStore store, String field, long num) {
        AdminStore.AutoClean c = store.autoClean();
        // Each field replaces one component of the stored record and copies the rest; e.g. "every"
        // with 1000 stores 720 minutes.
        AdminStore.AutoClean updated = switch (field) {
            case "on" -> new AdminStore.AutoClean(num != 0, c.intervalMin(), c.warnSec(),
                    c.items(), c.mobs());
            case "every" -> new AdminStore.AutoClean(c.enabled(),
                    (int) Math.max(1, Math.min(720, num)), c.warnSec(), c.items(), c.mobs());
            case "warn" -> new AdminStore.AutoClean(c.enabled(), c.intervalMin(),
                    (int) Math.max(0, Math.min(300, num)), c.items(), c.mobs());
            case "items" -> new AdminStore.AutoClean(c.enabled(), c.intervalMin(),
                    c.warnSec(), num != 0, c.mobs());
            case "mobs" -> new AdminStore.AutoClean(c.enabled(), c.intervalMin(),
                    c.warnSec(), c.items(), num != 0);
            // An unknown field keeps the record unchanged, though it is still stored again and
            // logged by act.
            default -> c;
        };
        store.setAutoClean(updated);
    }

    // ------------------------------------------------------ reguły gry --

    private static synchronized void initRules() {
        if (rulesReady) return;
        // The visitor walks every registered rule type and keeps only boolean and integer rules,
        // keyed by rule id.
        GameRules.visitGameRuleTypes(new GameRules.GameRuleTypeVisitor() {
            @Override
            public void visitBoolean(GameRules.Key<GameRules.BooleanValue> key,
                                     GameRules.Type<GameRules.BooleanValue> type) {
                BOOL_RULES.put(key.getId(), key);
            }

            @Override
            public void visitInteger(GameRules.Key<GameRules.IntegerValue> key,
                                     GameRules.Type<GameRules.IntegerValue> type) {
                INT_RULES.put(key.getId(), key);
            }
        });
        rulesReady = true;
    }

    public static List<RuleRow> rules(MinecraftServer server) {
        initRules();
        GameRules gr = server.getGameRules();
        // Sized for both maps since every boolean and integer rule produces exactly one row.
        List<RuleRow> out = new ArrayList<>(BOOL_RULES.size() + INT_RULES.size());
        for (Map.Entry<String, GameRules.Key<GameRules.BooleanValue>> e : BOOL_RULES.entrySet()) {
            // Type 0 marks a boolean row whose value is 1 or 0; type 1 marks an integer row
            // carrying the rule's value.
            out.add(new RuleRow(e.getKey(), (byte) 0,
                    gr.getBoolean(e.getValue()) ? 1 : 0));
        }
        for (Map.Entry<String, GameRules.Key<GameRules.IntegerValue>> e : INT_RULES.entrySet()) {
            out.add(new RuleRow(e.getKey(), (byte) 1,
                    gr.getInt(e.getValue())));
        }
        // Case-insensitive sort merges boolean and integer rules into one alphabetical list.
        out.sort((x, y) -> x.key().compareToIgnoreCase(y.key()));
        return out;
    }

    public record RuleRow(String key, byte type, int value) {
    }

    private static boolean setRule(MinecraftServer server, String key, long num) {
        initRules();
        GameRules gr = server.getGameRules();
        GameRules.Key<GameRules.BooleanValue> bk = BOOL_RULES.get(key);
        // Boolean rules are tried first; any nonzero num means true.
        if (bk != null) {
            gr.getRule(bk).set(num != 0, server);
            return true;
        }
        GameRules.Key<GameRules.IntegerValue> ik = INT_RULES.get(key);
        if (ik != null) {
            // Integer values are clamped to 0..Integer.MAX_VALUE, so -5 sets 0 and 5_000_000_000
            // sets 2147483647.
            gr.getRule(ik).set((int) Math.max(0, Math.min(Integer.MAX_VALUE, num)), server);
            return true;
        }
        return false;
    }

    // --------------------------------------------------------- konsola --

    /**
     * Wykonuje polecenie jako gracz z poziomem uprawnień 4 i zbiera
     * do 40 linii systemowej odpowiedzi. Dostęp bramkuje gateOp.
     */
    private static void runCommand(ServerPlayer op, String raw) {
        String cmd = raw == null ? "" : raw.trim();
        // Only one leading slash is stripped, so "//x" runs as "/x".
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        // A blank command returns before any console packet is sent.
        if (cmd.isEmpty()) return;
        List<String> lines = new ArrayList<>();
        CommandSource collector = new CommandSource() {
            @Override
            public void sendSystemMessage(Component text) {
                // Output beyond 40 lines is dropped silently.
                if (lines.size() < 40) lines.add(text.getString());
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }

            @Override
            public boolean shouldInformAdmins() {
                // False keeps the command's feedback from being relayed to other operators.
                return false;
            }
        };
        // Runs at the player's position, rotation and level but with permission level 4 regardless
        // of the player's own level.
        CommandSourceStack src = new CommandSourceStack(collector, op.position(),
                op.getRotationVector(), (ServerLevel) op.level(), 4,
                op.getGameProfile().getName(), op.getDisplayName(), op.server, op);
        try {
            op.server.getCommands().performPrefixedCommand(src, cmd);
        } catch (Throwable t) {
            // Any throwable becomes a console line; a null message is rendered as the text "null".
            lines.add(String.valueOf(t.getMessage()));
        }
        // A single empty line guarantees the console packet always carries at least one line.
        if (lines.isEmpty()) lines.add("");
        // S2CConsole writes each line with a 256-character limit, so longer lines are cut here.
        lines.replaceAll(l -> l.length() <= 256 ? l : l.substring(0, 256));
        // The echoed command is clipped to 120 characters like the audit log entry.
        Net.sendV2(op, new S2CConsole(ServerOps.clip(cmd), lines));
    }

    // ------------------------------------------------------ taktowanie --

    /** Wywołane co tick serwera — odliczanie restartu + autoclean timer. */
    public static void tick(MinecraftServer server) {
        // Cleanup progress advances each tick, before the restart countdown can halt the server.
        CleanupService.tick(server);

        // Zaplanowany restart.
        if (restartTicks > 0) {
            restartTicks--;
            int sec = restartTicks / 20;
            // Announces at 60, 30 and 10 seconds and each of the last five; e.g. 30 seconds armed
            // as 600 ticks announces at 200 remaining ticks (sec 10).
            if (restartTicks % 20 == 0 && (sec == 60 || sec == 30 || sec == 10
                    || (sec <= 5 && sec > 0))) {
                broadcast(server, Component.translatable("spixyadmin.msg.restart_in", sec));
            }
            // At zero sec is also 0, so the countdown branch above stays silent and only
            // restart_now is broadcast.
            if (restartTicks == 0) {
                restartTicks = -1;
                broadcast(server, Component.translatable("spixyadmin.msg.restart_now"));
                server.halt(false);
                return;
            }
        }

        // Autoclean: liczy interwał, ostrzega, sprząta.
        AdminStore.AutoClean ac = AdminStore.get(server).autoClean();
        // Disabling autoclean or clearing both targets unarms the schedule, so re-enabling starts
        // a fresh full interval.
        if (!ac.enabled() || (!ac.items() && !ac.mobs())) {
            nextCleanTick = -1;
            return;
        }
        long now = server.getTickCount();
        if (nextCleanTick < 0) {
            // The first enabled tick only arms the timer; e.g. 15 minutes puts the clean 18000
            // ticks ahead.
            nextCleanTick = now + ac.intervalMin() * 60L * 20L;
            cleanWarned = false;
            return;
        }
        if (!cleanWarned && ac.warnSec() > 0
                && now >= nextCleanTick - ac.warnSec() * 20L) {
            cleanWarned = true;
            broadcast(server, Component.translatable("spixyadmin.msg.clean_soon", ac.warnSec()));
        }
        if (now >= nextCleanTick) {
            // While a cleanup is still running the due tick is left unchanged, so the check
            // repeats every tick until it can start.
            if (CleanupService.running()) return;
            CleanupService.start(server, ac.items(), ac.mobs(), false, true, "AutoClean");
            nextCleanTick = now + ac.intervalMin() * 60L * 20L;
            cleanWarned = false;
        }
    }

    private static void broadcast(MinecraftServer server, Component msg) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            p.sendSystemMessage(msg);
        }
    }

    /**
     * Null becomes empty, and longer text is cut to its first 120 characters.
     */
    private static String clip(String s) {
        if (s == null) return "";
        return s.length() <= 120 ? s : s.substring(0, 120);
    }
}

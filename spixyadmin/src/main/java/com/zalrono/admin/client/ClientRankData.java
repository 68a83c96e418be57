package com.zalrono.admin.client;

import com.zalrono.admin.platform.net.packet.S2CRankDefs;
import com.zalrono.admin.platform.net.packet.S2CRankGrants;
import com.zalrono.admin.platform.net.packet.S2CRankPerks;
import com.zalrono.admin.platform.net.packet.S2CTabRoster;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;

/**
 * Client view of the rank hierarchy sent server→client ({@link S2CRankDefs}), together with the
 * tab roster, claim grants and per-rank perks. Cleared on disconnect.
 */
public final class ClientRankData {
    private ClientRankData() {}

    /** rankId → definition. Replaced wholesale on each sync. */
    private static volatile Map<String, S2CRankDefs.RankDto> defs = Map.of();
    /** uuid → tab/roster row. Live-patched by {@link S2CTabRoster} (full / upsert / remove). */
    private static volatile Map<UUID, S2CTabRoster.Row> roster = new ConcurrentHashMap<>();
    /** Live claim grants ({@link S2CRankGrants}). Replaced wholesale. */
    private static volatile List<S2CRankGrants.GrantDto> grants = List.of();
    /** rankId → perks ({@link S2CRankPerks}). */
    private static volatile Map<String, S2CRankPerks.PerkDto> perks = Map.of();
    /** Bumps on every mutation so screens can detect changed data cheaply. */
    public static volatile long generation;

    /** Replace the whole hierarchy. */
    public static void onDefs(S2CRankDefs msg) {
        Map<String, S2CRankDefs.RankDto> m = new LinkedHashMap<>();
        if (msg != null && msg.ranks() != null) {
            for (S2CRankDefs.RankDto d : msg.ranks()) {
                // Entries without an id are skipped; a duplicate id keeps the last one, in its
                // first insertion position.
                if (d != null && d.id() != null) m.put(d.id(), d);
            }
        }
        defs = m;
        // Incremented without synchronisation; generation is a change hint only, not an exact
        // count.
        generation++;
    }

    /** Replace the live claim grants. */
    public static void onGrants(S2CRankGrants msg) {
        // Copied so later changes to the message list cannot alter what readers see.
        grants = msg != null && msg.grants() != null ? List.copyOf(msg.grants()) : List.of();
        generation++;
    }

    /** Replace the perks per rank wholesale. */
    public static void setPerks(List<S2CRankPerks.PerkDto> list) {
        Map<String, S2CRankPerks.PerkDto> m = new LinkedHashMap<>();
        if (list != null) {
            for (S2CRankPerks.PerkDto d : list)
                if (d != null && d.rankId() != null) m.put(d.rankId(), d);
        }
        perks = m;
        generation++;
    }

    /** Apply a roster delta/full snapshot. */
    public static void onRoster(S2CTabRoster msg) {
        // A message with no mode is ignored entirely and does not bump generation.
        if (msg == null || msg.mode() == null) return;
        switch (msg.mode()) {
            case FULL -> {
                Map<UUID, S2CTabRoster.Row> m = new ConcurrentHashMap<>();
                if (msg.rows() != null) {
                    for (S2CTabRoster.Row r : msg.rows()) if (r != null && r.id() != null) m.put(r.id(), r);
                }
                // A full snapshot swaps in a new map, so rows missing from the snapshot are
                // dropped.
                roster = m;
            }
            case UPSERT -> {
                // Updates the current map in place; a concurrent FULL or reset could replace it,
                // losing these changes.
                Map<UUID, S2CTabRoster.Row> m = roster;
                if (msg.rows() != null) {
                    for (S2CTabRoster.Row r : msg.rows()) if (r != null && r.id() != null) m.put(r.id(), r);
                }
            }
            case REMOVE -> {
                Map<UUID, S2CTabRoster.Row> m = roster;
                if (msg.rows() != null) {
                    // Only the row id is used for removal; the rest of each row is ignored.
                    for (S2CTabRoster.Row r : msg.rows()) if (r != null && r.id() != null) m.remove(r.id());
                }
            }
        }
        generation++;
    }

    /** All defined ranks, heaviest first. */
    public static List<S2CRankDefs.RankDto> defs() {
        // A fresh sorted copy on each call, so callers may keep or modify it.
        List<S2CRankDefs.RankDto> list = new ArrayList<>(defs.values());
        // Ranks with equal weight keep their definition order, because the sort is stable.
        list.sort(Comparator.comparingInt(S2CRankDefs.RankDto::weight).reversed());
        return list;
    }

    /** Definition for a rank id, or null. */
    public static S2CRankDefs.RankDto def(String rankId) {
        return rankId == null ? null : defs.get(rankId);
    }

    /** The live claim grants. */
    public static List<S2CRankGrants.GrantDto> grants() { return grants; }

    /** The perks for a rank (may be null until {@code S2CRankPerks} arrives). */
    public static S2CRankPerks.PerkDto perksOf(String rankId) {
        return rankId == null ? null : perks.get(rankId);
    }

    /** A player's definition by UUID, via their roster row, or null. */
    public static S2CRankDefs.RankDto rankOf(UUID uuid) {
        if (uuid == null) return null;
        S2CTabRoster.Row r = roster.get(uuid);
        // Returns null when the player has no roster row or the row names an unknown rank.
        return r == null ? null : def(r.rankId());
    }

    /** The local player's own rank definition, or null. */
    public static S2CRankDefs.RankDto myRank() {
        LocalPlayer me = Minecraft.getInstance().player;
        return me == null ? null : rankOf(me.getUUID());
    }

    /** The roster row for a player, or null. */
    public static S2CTabRoster.Row roster(UUID uuid) {
        return uuid == null ? null : roster.get(uuid);
    }

    /**
     * The player's rank tag rendered in their rank colour ({@code [LABEL] }). Built only when the
     * rank has a non-empty prefix; otherwise empty so players without a rank render clean.
     */
    public static Component prefixComponent(UUID uuid) {
        S2CRankDefs.RankDto d = rankOf(uuid);
        if (d == null || d.prefix() == null || d.prefix().isEmpty()) return Component.empty();
        // Example: prefix "VIP" gives "[VIP] " with a trailing space, coloured with the rank's
        // RGB.
        return Component.literal("[" + d.prefix() + "] ")
                .withStyle(s -> s.withColor(TextColor.fromRgb(d.color())));
    }

    /** Drop everything (disconnect). */
    public static void reset() {
        defs = Map.of();
        // A new map, not Map.of(), because later UPSERT and REMOVE messages mutate it in place.
        roster = new ConcurrentHashMap<>();
        grants = List.of();
        perks = Map.of();
        generation++;
    }
}

/*
 * Lets the server owner view and change claim limits, guarded by a revision number. The server
 * sends a Snapshot holding the current revision and the config as JSON, and the client answers
 * with a Save carrying the revision it saw plus the new values. apply accepts a Save only from an
 * owner, with adventure enabled and a writable store, and only at the current revision with
 * in-range numbers. It then stores the config, bumps the revision and pushes fresh selection state
 * to every online player.
 */
package com.zalrono.admin.territory.platform.net.packet;

import com.zalrono.admin.platform.adventure.AdventureService;
import com.zalrono.admin.platform.adventure.AdventureStore;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.owner.OwnerAccess;
import com.zalrono.admin.platform.store.AdminStore;
import com.zalrono.admin.territory.client.screen.TerritorySettingsScreen;
import com.zalrono.admin.territory.core.config.ClaimConfig;
import com.zalrono.admin.territory.core.config.ClaimMode;
import com.zalrono.admin.territory.platform.net.ClaimService;
import com.zalrono.admin.territory.platform.net.Net;
import com.zalrono.admin.territory.platform.net.RequestBudget;
import com.zalrono.admin.territory.platform.store.ClaimStore;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;

/** Owner-only configuration of the server's Territory settings. */
public final class TerritorySettings {

    public record Snapshot(long revision, ClaimConfig config) {
        /**
         * The JSON is capped at 2048 characters, and decode reads it back with the same cap.
         */
        public void encode(FriendlyByteBuf b) { b.writeLong(revision); b.writeUtf(AdventureStore.JSON.toJson(config), 2048); }
        public static Snapshot decode(FriendlyByteBuf b) { return new Snapshot(b.readLong(), AdventureStore.JSON.fromJson(b.readUtf(2048), ClaimConfig.class)); }
        public static void handle(Snapshot m, Supplier<PacketContext> c) { c.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TerritorySettingsScreen.accept(m))); }
    }

    public record Save(long revision, int claims, int area, boolean pvp, boolean explosions) {
        public void encode(FriendlyByteBuf b) { b.writeLong(revision); b.writeVarInt(claims); b.writeVarInt(area); b.writeBoolean(pvp); b.writeBoolean(explosions); }
        public static Save decode(FriendlyByteBuf b) { return new Save(b.readLong(), b.readVarInt(), b.readVarInt(), b.readBoolean(), b.readBoolean()); }
        /**
         * The sender must be non-null and pass RequestBudget.allow before apply runs; anything
         * else is dropped without a reply.
         */
        public static void handle(Save m, Supplier<PacketContext> c) { c.get().enqueueWork(() -> { ServerPlayer p = c.get().getSender(); if (p != null && RequestBudget.allow(p)) apply(p, m); }); }
    }

    public static void send(ServerPlayer p) {
        ClaimStore s = ClaimStore.get(p.server);
        // Non-owners get no snapshot.
        if (OwnerAccess.isOwner(p))
            Net.send(p, new Snapshot(s.settingsRevision, s.config()));
    }

    public static void apply(ServerPlayer sender, Save m) {
        if (sender == null) return;
        ClaimStore s = ClaimStore.get(sender.server);
        if (!OwnerAccess.isOwner(sender) || !AdventureService.enabled() || s.readOnly()) {
            Net.send(sender, new S2CResult(false, "no_perm")); return;
        }
        // If another save moved the store from revision 5 to 6, a Save still carrying 5 is refused
        // with settings_conflict, and the sender gets the revision-6 snapshot to retry from.
        if (m.revision() != s.settingsRevision) {
            Net.send(sender, new S2CResult(false, "settings_conflict")); send(sender); return;
        }
        // These bounds match the ones ClaimStore.load checks, so a config saved here passes that
        // check on the next load.
        if (m.claims() < 1 || m.claims() > 64 || m.area() < 16 || m.area() > 1000000) {
            Net.send(sender, new S2CResult(false, "settings_invalid")); return;
        }
        ClaimConfig old = s.config();
        // Only claim count, area, pvp and explosions come from the client. Mode, height range,
        // tool id and the following false flag are fixed here, and border, welcome and HUD
        // settings carry over from the old config.
        ClaimConfig next = new ClaimConfig(m.claims(), m.area(), ClaimMode.FULL_COLUMN,
                -64, 320, "minecraft:wooden_axe", m.pvp(), m.explosions(),
                old.showBorders(), old.borderColor(), old.welcomeMessage(), false,
                old.showSelectionHud(), old.borderOpacity(), old.borderRenderDistance());
        s.setConfig(next);
        // The revision is bumped after setConfig, so the log entry and the reply snapshot both
        // carry the new number.
        s.settingsRevision++;
        s.setDirty();
        AdminStore.get(sender.server).log(sender.getGameProfile().getName(), "territory_settings", "",
                "revision=" + s.settingsRevision);
        Net.send(sender, new S2CResult(true, "settings_saved")); send(sender);
        for (ServerPlayer online : sender.server.getPlayerList().getPlayers()) ClaimService.sendSelection(online);
    }
}

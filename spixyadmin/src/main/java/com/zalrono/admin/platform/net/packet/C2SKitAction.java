/*
 * Carries a kit-management request from client to server: one Op plus every field any op may need,
 * so all ops share one wire layout. encode writes the fields in a fixed order, and decode reads
 * them back in that same order. The rank and item lists travel as a count followed by the entries.
 * handle queues the work on the packet context and passes the decoded record, with the sender, to
 * KitService.kitAction.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.platform.kit.KitService;
import com.zalrono.admin.platform.net.neoforge.PacketContext;
import com.zalrono.admin.platform.store.PlayerStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Kit-kezelői műveletek (Kitek oldal). */
public record C2SKitAction(Op op, String kitId, String name, String iconItem, int cooldownSec,
                           boolean oneTime, byte accessMode, List<String> allowedRanks,
                           List<ItemStack> items) {

    public enum Op {
        /** Kit mentése inventoryból. */
        SAVE_FROM_INV,
        /** Kit mentése a küldött tárgylistából. */
        SAVE_ITEMS,
        DELETE,
        /** Metaadatok (ikon, cooldown, access) beállítása a megadott ID-n. */
        SET_META
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeEnum(op);
        // Null strings go out as empty strings so writeUtf always has a value. The limits 16, 24
        // and 64 must match the readUtf limits in decode, because the buffer rejects longer
        // strings on either side.
        buf.writeUtf(kitId == null ? "" : kitId, 16);
        buf.writeUtf(name == null ? "" : name, 24);
        buf.writeUtf(iconItem == null ? "" : iconItem, 64);
        buf.writeVarInt(cooldownSec);
        buf.writeBoolean(oneTime);
        buf.writeByte(accessMode);
        // A null list is sent as count 0, so decode always returns a non-null list, possibly
        // empty.
        buf.writeVarInt(allowedRanks == null ? 0 : allowedRanks.size());
        if (allowedRanks != null) for (String r : allowedRanks) buf.writeUtf(r, 16);
        buf.writeVarInt(items == null ? 0 : items.size());
        if (items != null) for (ItemStack it : items) ItemStack.OPTIONAL_STREAM_CODEC.encode((RegistryFriendlyByteBuf) buf, it);
    }

    public static C2SKitAction decode(FriendlyByteBuf buf) {
        Op op = buf.readEnum(Op.class);
        String id = buf.readUtf(16);
        String name = buf.readUtf(24);
        String icon = buf.readUtf(64);
        int cd = buf.readVarInt();
        boolean oneTime = buf.readBoolean();
        byte access = buf.readByte();
        // The declared count is capped at 16 before allocating, so a count of 40 builds a list of
        // capacity 16 and loops 16 times.
        int rn = Math.min(buf.readVarInt(), 16);
        List<String> ranks = new ArrayList<>(rn);
        for (int i = 0; i < rn; i++) ranks.add(buf.readUtf(16));
        // The item count is capped at PlayerStore.MAX_KIT_ITEMS. Each stack is read with the same
        // optional-stack codec encode used, which needs a registry-aware buffer.
        int n = Math.min(buf.readVarInt(), PlayerStore.MAX_KIT_ITEMS);
        List<ItemStack> items = new ArrayList<>(n);
        for (int i = 0; i < n; i++) items.add(ItemStack.OPTIONAL_STREAM_CODEC.decode((RegistryFriendlyByteBuf) buf));
        return new C2SKitAction(op, id, name, icon, cd, oneTime, access, ranks, items);
    }

    public static void handle(C2SKitAction msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) KitService.kitAction(sp, msg);
        });
    }
}

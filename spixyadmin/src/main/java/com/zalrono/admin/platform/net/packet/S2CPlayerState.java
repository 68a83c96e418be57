/*
 * Serializes one player's personal state for the client. It covers enabled feature bits, home
 * limits and cooldowns, teleport-request mode, homes, last-death dimension, friends with incoming
 * and outgoing requests, incoming teleport requests, groups with members, group invites and the
 * online list. encode writes each list as a VarInt count followed by its entries, and decode reads
 * them back in the identical order. The three request lists share writeReqs and readReqs. The
 * handler forwards the decoded record to ClientPlayerData.onState.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientPlayerData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/**
 * Состояние игрока для клиента; {@code features} — битовая маска флагов F_*.
 */
public record S2CPlayerState(
        int features,
        int maxHomes,
        int homeCdRemainSec,
        byte tpaMode,
        int tpaCdRemainSec,
        int localRadius,
        List<HomeDto> homes,
        boolean hasDeath,
        String deathDim,
        List<FriendDto> friends,
        List<ReqDto> friendReqsIn,
        List<PickDto> friendReqsOut,
        List<ReqDto> tpaIn,
        List<GroupDto> groups,
        List<ReqDto> groupInvites,
        List<PickDto> online
) {
    /**
     * Each flag is a distinct power of two, so several can be OR-ed into features. For example,
     * F_HOMES | F_FRIENDS = 2 + 8 = 10.
     */
    public static final int F_PANEL = 1, F_HOMES = 2, F_DEATH = 4, F_FRIENDS = 8,
            F_GROUPS = 16, F_CHAT = 32, F_STATS = 64, F_REPORTS = 128, F_TAB = 256, F_RANKS = 512;

    public record HomeDto(String name, String dim, int x, int y, int z) {}
    public record FriendDto(UUID id, String name, boolean online) {}
    public record ReqDto(UUID id, String name, int remainSec) {}
    public record PickDto(UUID id, String name) {}
    public record MemberDto(UUID id, String name, boolean online) {}
    public record GroupDto(UUID id, String name, UUID owner, List<MemberDto> members) {}

    /**
     * Tests bits of the mask. With features = 10, has(F_FRIENDS) gives 10 & 8 = 8, so true, while
     * has(F_CHAT) gives 10 & 32 = 0, so false. Passing several flags OR-ed together returns true
     * if any one of them is set.
     */
    public boolean has(int feature) { return (features & feature) != 0; }

    /**
     * These are the values carried in the tpaMode field, which travels as a single byte.
     */
    public static final byte TPA_REQUEST = 0, TPA_INSTANT = 1, TPA_OFF = 2;

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(features);
        buf.writeVarInt(maxHomes);
        buf.writeVarInt(homeCdRemainSec);
        buf.writeByte(tpaMode);
        buf.writeVarInt(tpaCdRemainSec);
        buf.writeVarInt(localRadius);
        buf.writeVarInt(homes.size());
        for (HomeDto h : homes) {
            // Names are capped at 32 characters and dimensions at 128, the same limits decode
            // passes to readUtf. Coordinates are VarInts, so a negative coordinate costs five
            // bytes.
            buf.writeUtf(h.name(), 32).writeUtf(h.dim(), 128)
               .writeVarInt(h.x()).writeVarInt(h.y()).writeVarInt(h.z());
        }
        buf.writeBoolean(hasDeath);
        // The dimension string is written only when hasDeath is true, so deathDim must be present
        // in that case. decode substitutes an empty string otherwise.
        if (hasDeath) buf.writeUtf(deathDim, 128);
        buf.writeVarInt(friends.size());
        for (FriendDto f : friends) buf.writeUUID(f.id()).writeUtf(f.name(), 32).writeBoolean(f.online());
        // Incoming friend requests, incoming teleport requests and group invites all use the
        // ReqDto layout written by writeReqs.
        writeReqs(buf, friendReqsIn);
        buf.writeVarInt(friendReqsOut.size());
        for (PickDto p : friendReqsOut) buf.writeUUID(p.id()).writeUtf(p.name(), 32);
        writeReqs(buf, tpaIn);
        buf.writeVarInt(groups.size());
        // Each group is written as id, name and owner, then its own nested member count and
        // members. decode must therefore finish one group's members before reading the next group.
        for (GroupDto g : groups) {
            buf.writeUUID(g.id()).writeUtf(g.name(), 32).writeUUID(g.owner());
            buf.writeVarInt(g.members().size());
            for (MemberDto m : g.members()) buf.writeUUID(m.id()).writeUtf(m.name(), 32).writeBoolean(m.online());
        }
        writeReqs(buf, groupInvites);
        buf.writeVarInt(online.size());
        for (PickDto p : online) buf.writeUUID(p.id()).writeUtf(p.name(), 32);
    }

    /**
     * Writes a count, then id, name and remaining seconds for each request. readReqs is the exact
     * mirror.
     */
    private static void writeReqs(FriendlyByteBuf buf, List<ReqDto> list) {
        buf.writeVarInt(list.size());
        for (ReqDto r : list) buf.writeUUID(r.id()).writeUtf(r.name(), 32).writeVarInt(r.remainSec());
    }

    /**
     * Reads fields in exactly the encode order. Unlike S2COptimization, which wraps its lists with
     * List.copyOf, the lists this returns are mutable ArrayLists.
     */
    public static S2CPlayerState decode(FriendlyByteBuf buf) {
        int features = buf.readVarInt(), maxHomes = buf.readVarInt(), homeCdRemainSec = buf.readVarInt();
        byte tpaMode = buf.readByte();
        int tpaCdRemainSec = buf.readVarInt();
        int localRadius = buf.readVarInt();
        int n = buf.readVarInt();
        List<HomeDto> homes = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            homes.add(new HomeDto(buf.readUtf(32), buf.readUtf(128), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
        boolean hasDeath = buf.readBoolean();
        // This mirrors the conditional write in encode: a false flag means no string follows in
        // the buffer.
        String deathDim = hasDeath ? buf.readUtf(128) : "";
        int nf = buf.readVarInt();
        List<FriendDto> friends = new ArrayList<>(nf);
        for (int i = 0; i < nf; i++) friends.add(new FriendDto(buf.readUUID(), buf.readUtf(32), buf.readBoolean()));
        List<ReqDto> friendReqsIn = readReqs(buf);
        int no = buf.readVarInt();
        List<PickDto> friendReqsOut = new ArrayList<>(no);
        for (int i = 0; i < no; i++) friendReqsOut.add(new PickDto(buf.readUUID(), buf.readUtf(32)));
        List<ReqDto> tpaIn = readReqs(buf);
        int ng = buf.readVarInt();
        List<GroupDto> groups = new ArrayList<>(ng);
        for (int i = 0; i < ng; i++) {
            // Group id, name and owner are read before the member count, matching the per-group
            // layout in encode.
            UUID id = buf.readUUID(); String name = buf.readUtf(32); UUID owner = buf.readUUID();
            int nm = buf.readVarInt();
            List<MemberDto> members = new ArrayList<>(nm);
            for (int j = 0; j < nm; j++) members.add(new MemberDto(buf.readUUID(), buf.readUtf(32), buf.readBoolean()));
            groups.add(new GroupDto(id, name, owner, members));
        }
        List<ReqDto> groupInvites = readReqs(buf);
        int nol = buf.readVarInt();
        List<PickDto> online = new ArrayList<>(nol);
        for (int i = 0; i < nol; i++) online.add(new PickDto(buf.readUUID(), buf.readUtf(32)));
        return new S2CPlayerState(features, maxHomes, homeCdRemainSec, tpaMode, tpaCdRemainSec,
                localRadius, homes, hasDeath, deathDim, friends, friendReqsIn, friendReqsOut,
                tpaIn, groups, groupInvites, online);
    }

    private static List<ReqDto> readReqs(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        List<ReqDto> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(new ReqDto(buf.readUUID(), buf.readUtf(32), buf.readVarInt()));
        return list;
    }

    /**
     * The state is queued onto the client work queue and runs only on the client distribution
     * before it reaches ClientPlayerData.onState.
     */
    public static void handle(S2CPlayerState msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPlayerData.onState(msg)));
    }
}

/*
 * Carries a player's kill, death and mob-kill counts, play time, first-seen time, and current and
 * best streaks to the client, where ClientPlayerData.onStats receives them on the work queue.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientPlayerData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

public record S2CPlayerStats(int playerKills, int deaths, int mobKills, long playMs,
                             long firstSeenAt, int streak, int bestStreak) {
    public void encode(FriendlyByteBuf buf) {
        // Ints go out as VarInts and the two long fields as VarLongs, in the order decode reads
        // them back positionally.
        buf.writeVarInt(playerKills).writeVarInt(deaths).writeVarInt(mobKills)
                .writeVarLong(playMs).writeVarLong(firstSeenAt)
                .writeVarInt(streak).writeVarInt(bestStreak);
    }

    public static S2CPlayerStats decode(FriendlyByteBuf buf) {
        return new S2CPlayerStats(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarLong(), buf.readVarLong(), buf.readVarInt(), buf.readVarInt());
    }

    public static void handle(S2CPlayerStats msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPlayerData.onStats(msg)));
    }
}

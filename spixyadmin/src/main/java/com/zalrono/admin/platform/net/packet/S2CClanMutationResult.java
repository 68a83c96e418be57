/*
 * Reports the outcome of a clan mutation to the client. It carries the clan id, the requestId the
 * client matches against its request, a success flag, a code string, and the resulting revision
 * and balance. The handler hands the record to ClientAdminData.onClanMutation via ClientDispatch
 * with Dist.CLIENT.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Result of a clan mutation, matched to the client's request by {@code requestId}. */
public record S2CClanMutationResult(UUID clanId, UUID requestId, boolean success, String code,
                                    long revision, long balance) {
    public void encode(FriendlyByteBuf b) {
        b.writeUUID(clanId); b.writeUUID(requestId); b.writeBoolean(success);
        // The code is limited to 64 characters, matching decode, and revision and balance are
        // fixed eight-byte longs read back in the same order.
        b.writeUtf(code, 64); b.writeLong(revision); b.writeLong(balance);
    }

    public static S2CClanMutationResult decode(FriendlyByteBuf b) {
        return new S2CClanMutationResult(b.readUUID(), b.readUUID(), b.readBoolean(),
                b.readUtf(64), b.readLong(), b.readLong());
    }

    public static void handle(S2CClanMutationResult m, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientAdminData.onClanMutation(m)));
    }
}

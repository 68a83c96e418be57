/*
 * Tells the client which clan tools it may use (details, bank and cancel war) as three booleans
 * written and read in the same order. The handler copies them into ClientAdminData's static tool
 * flags via ClientDispatch with Dist.CLIENT.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Which clan tools (details, bank, cancel war) the client may use. */
public record S2CClanTools(boolean details, boolean bank, boolean cancelWar) {
    public void encode(FriendlyByteBuf b) {
        b.writeBoolean(details); b.writeBoolean(bank); b.writeBoolean(cancelWar);
    }

    public static S2CClanTools decode(FriendlyByteBuf b) {
        return new S2CClanTools(b.readBoolean(), b.readBoolean(), b.readBoolean());
    }

    public static void handle(S2CClanTools m, Supplier<PacketContext> ctx) {
        // All three flags are set inside one queued task, so they change together rather than
        // across separate tasks.
        ctx.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientAdminData.clanDetailsTool = m.details();
            ClientAdminData.clanBankTool = m.bank();
            ClientAdminData.clanCancelWarTool = m.cancelWar();
        }));
    }
}

/*
 * Sends a snapshot of a player's inventory and vitals to the client. Three item lists and an
 * offhand stack are written with ItemStack.OPTIONAL_STREAM_CODEC, framed by the target id and name
 * before them and the xp, food and health values after. writeList and readList share a
 * count-then-stacks layout, and decode must consume the fields in exactly the order encode writes
 * them.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;

/** Podgląd ekwipunku gracza. */
public record S2CInventory(UUID target, String name, List<ItemStack> main, List<ItemStack> armor,
                           ItemStack offhand, List<ItemStack> ender, int xpLevel, int food, float health, float maxHealth) {

    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(target); buf.writeUtf(name, 16);
        writeList(buf, main); writeList(buf, armor);
        // The item codec needs a RegistryFriendlyByteBuf, so the buffer is cast. A buffer of any
        // other type makes this cast throw ClassCastException.
        ItemStack.OPTIONAL_STREAM_CODEC.encode((RegistryFriendlyByteBuf) buf, offhand);
        writeList(buf, ender);
        buf.writeVarInt(xpLevel); buf.writeVarInt(food); buf.writeFloat(health); buf.writeFloat(maxHealth);
    }

    private static void writeList(FriendlyByteBuf buf, List<ItemStack> list) {
        buf.writeVarInt(list.size());
        // The optional codec also encodes empty stacks, so empty slots keep their positions in the
        // list.
        for (ItemStack s : list) ItemStack.OPTIONAL_STREAM_CODEC.encode((RegistryFriendlyByteBuf) buf, s);
    }

    private static List<ItemStack> readList(FriendlyByteBuf buf) {
        int n = Math.min(buf.readVarInt(), 64);
        List<ItemStack> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(ItemStack.OPTIONAL_STREAM_CODEC.decode((RegistryFriendlyByteBuf) buf));
        return out;
    }

    public static S2CInventory decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the three readList calls consume main, armor
        // and ender in their written order, with the offhand stack read between armor and ender.
        return new S2CInventory(buf.readUUID(), buf.readUtf(16), readList(buf), readList(buf),
                ItemStack.OPTIONAL_STREAM_CODEC.decode((RegistryFriendlyByteBuf) buf), readList(buf),
                buf.readVarInt(), buf.readVarInt(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(S2CInventory msg, Supplier<PacketContext> c) {
        c.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAdminData.onInventory(msg)));
    }
}

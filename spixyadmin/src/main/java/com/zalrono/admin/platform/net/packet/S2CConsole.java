/*
 * Sends a console command and its output lines to the client as the command, a line count and each
 * line. Once decoded, both are handed to ClientAdminData.onConsole.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Wynik komendy z konsoli: komenda i linie outputu. */
public record S2CConsole(String command, List<String> lines) {
    public void encode(FriendlyByteBuf buf) {
        // The command and every line are limited to 256 characters in both directions. A longer
        // string makes writeUtf throw; it is not truncated.
        buf.writeUtf(command, 256);
        buf.writeVarInt(lines.size());
        for (String l : lines) buf.writeUtf(l, 256);
    }
    public static S2CConsole decode(FriendlyByteBuf buf) {
        String command = buf.readUtf(256);
        int n = Math.min(buf.readVarInt(), 64);
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.readUtf(256));
        return new S2CConsole(command, out);
    }
    public static void handle(S2CConsole msg, Supplier<PacketContext> c) {
        c.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAdminData.onConsole(msg.command(), msg.lines())));
    }
}

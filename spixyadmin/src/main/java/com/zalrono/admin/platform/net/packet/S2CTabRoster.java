/*
 * Updates the client's TAB rows in one of three modes. Each row sends its UUID; FULL and UPSERT
 * rows also carry the rank id, kills and deaths, while REMOVE rows carry only the UUID. handle
 * passes the message, mode included, to ClientRankData.onRoster.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.client.ClientRankData;
import com.zalrono.admin.platform.net.neoforge.ClientDispatch;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

/** Канал «Панель»: строки игрока для TAB (kills/deaths/rank). */
public record S2CTabRoster(Mode mode, List<Row> rows) {

    /**
     * writeEnum sends the ordinal, so reordering these constants changes what peers decode.
     */
    public enum Mode {FULL, UPSERT, REMOVE}

    public record Row(UUID id, String rankId, int kills, int deaths) {}

    public void encode(FriendlyByteBuf buf) {
        buf.writeEnum(mode);
        buf.writeVarInt(rows.size());
        for (Row r : rows) {
            buf.writeUUID(r.id);
            // For REMOVE each row is only its 16-byte UUID. decode must make the same mode test,
            // or it would misread every later row.
            if (mode != Mode.REMOVE) {
                buf.writeUtf(r.rankId, 16);
                buf.writeVarInt(r.kills);
                buf.writeVarInt(r.deaths);
            }
        }
    }

    public static S2CTabRoster decode(FriendlyByteBuf buf) {
        Mode mode = buf.readEnum(Mode.class);
        int n = buf.readVarInt();
        List<Row> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            UUID id = buf.readUUID();
            if (mode == Mode.REMOVE) {
                // REMOVE rows are filled with an empty rank id and zero kills and deaths, since
                // none were sent.
                list.add(new Row(id, "", 0, 0));
            } else {
                list.add(new Row(id, buf.readUtf(16), buf.readVarInt(), buf.readVarInt()));
            }
        }
        return new S2CTabRoster(mode, list);
    }

    public static void handle(S2CTabRoster msg, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() ->
                ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        ClientRankData.onRoster(msg)));
    }
}

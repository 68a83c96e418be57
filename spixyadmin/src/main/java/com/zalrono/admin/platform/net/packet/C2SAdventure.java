/*
 * Carries an adventure action with a revision, an id and a JSON body, and hands it to
 * AdventureService on the server thread. The JSON is packed, Base64-encoded and tagged with a
 * prefix when written. When read, it is unpacked only if that prefix is present.
 */
package com.zalrono.admin.platform.net.packet;

import com.zalrono.admin.core.adventure.AdventurePayload;
import com.zalrono.admin.platform.adventure.AdventureService;
import com.zalrono.admin.platform.net.ClientProto;
import com.zalrono.admin.platform.net.neoforge.PacketContext;

import java.util.Base64;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record C2SAdventure(Op op, long revision, String id, String json) {
    public enum Op {
        STATE(false), TRACK(false), CLAIM(false), JOIN(false), GUIDE_START(false), GUIDE_PAUSE(false),
        GUIDE_NEXT(false), QUEST_SAVE(true), QUEST_DELETE(true), BOARD_SAVE(true), PRESET(true),
        TUTORIAL_SAVE(true), EVENT_SAVE(true), EVENT_DELETE(true), REWARD_CAPTURE(true), TEMPLATES_ADD(true),
        CHAIN_ADD(true);

        /**
         * A per-operation flag set by each constant; it is read outside this record.
         */
        public final boolean owner;

        Op(boolean owner) {
            this.owner = owner;
        }
    }

    public void encode(FriendlyByteBuf b) {
        b.writeEnum(op);
        b.writeLong(revision);
        // The id may be up to 80 characters, and decode reads it with the same limit.
        b.writeUtf(id, 80);
        // The 32768 limit applies to the prefixed Base64 text, not to the JSON, so the packed size
        // is what counts.
        b.writeUtf("~gz:"
                + Base64.getEncoder().encodeToString(AdventurePayload.pack(json)), 32768);
    }

    public static C2SAdventure decode(FriendlyByteBuf b) {
        Op op = b.readEnum(Op.class);
        long rev = b.readLong();
        String id = b.readUtf(80);
        String raw = b.readUtf(32768);
        // Text without the four-character prefix is taken as plain JSON, so both forms decode.
        String json = raw.startsWith("~gz:")
                ? AdventurePayload.unpack(Base64.getDecoder()
                .decode(raw.substring(4)))
                : raw;
        return new C2SAdventure(op, rev, id, json);
    }

    public static void handle(C2SAdventure m, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            // Senders without protocol v13 support, as recorded by ClientProto, are ignored
            // without reply.
            if (sender != null && ClientProto.supportsV13(sender)) {
                AdventureService.act(sender, m);
            }
        });
    }
}

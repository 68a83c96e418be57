/*
 * Sends a bounded detail snapshot of one clan from server to client: identity, tool flags, bank,
 * revision, counts, active war, up to 16 issues and up to MAX_LEDGER ledger entries. Nullable
 * UUIDs go through writeUuid and readUuid, which prefix a presence flag, and list counts are
 * checked on both sides. The decoded record, with List.copyOf lists, goes to
 * ClientAdminData.onClanDetails via ClientDispatch with Dist.CLIENT.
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
import net.neoforged.api.distmarker.Dist;

/** Bounded details snapshot for one clan, with its issues and bank ledger entries. */
public record S2CClanDetails(UUID clanId, String error, boolean bankTool, boolean warTool, String name, String tag,
                             UUID owner, long bank, long revision, int members, int territories, UUID activeWarId,
                             String warState, String warOutcome, List<String> issues, List<Ledger> ledger) {
    public record Ledger(UUID transactionId, UUID actorId, String kind, String reason, long delta, long before, long after,
                         UUID requestId, long timestamp, UUID relatedId) {}
    /**
     * Encode and decode both use this as the ledger cap, so the two sides reject the same sizes.
     */
    public static final int MAX_LEDGER = 50;

    public void encode(FriendlyByteBuf b) {
        // Oversized lists throw before any field is written, so nothing of the snapshot reaches
        // the buffer.
        if (issues.size() > 16 || ledger.size() > MAX_LEDGER) throw new IllegalArgumentException("oversized clan snapshot");
        b.writeUUID(clanId); b.writeUtf(error, 64); b.writeBoolean(bankTool); b.writeBoolean(warTool);
        // owner and activeWarId may be null and go through writeUuid, while clanId is written as a
        // plain UUID.
        b.writeUtf(name, 64); b.writeUtf(tag, 16); writeUuid(b, owner); b.writeLong(bank); b.writeLong(revision);
        b.writeVarInt(members); b.writeVarInt(territories); writeUuid(b, activeWarId); b.writeUtf(warState, 32); b.writeUtf(warOutcome, 32);
        b.writeVarInt(issues.size()); for (String issue : issues) b.writeUtf(issue, 200);
        b.writeVarInt(ledger.size());
        for (Ledger entry : ledger) {
            b.writeUUID(entry.transactionId()); writeUuid(b, entry.actorId()); b.writeUtf(entry.kind(), 64); b.writeUtf(entry.reason(), 160);
            b.writeLong(entry.delta()); b.writeLong(entry.before()); b.writeLong(entry.after());
            writeUuid(b, entry.requestId()); b.writeLong(entry.timestamp()); writeUuid(b, entry.relatedId());
        }
    }

    public static S2CClanDetails decode(FriendlyByteBuf b) {
        UUID cid = b.readUUID(); String error = b.readUtf(64); boolean bankTool = b.readBoolean(), warTool = b.readBoolean();
        // Fields are read in exactly encode's order; any reordering on one side shifts every later
        // read.
        String name = b.readUtf(64), tag = b.readUtf(16); UUID owner = readUuid(b); long balance = b.readLong(), rev = b.readLong();
        int members = b.readVarInt(), territories = b.readVarInt(); UUID activeWar = readUuid(b);
        String state = b.readUtf(32), outcome = b.readUtf(32);
        // Counts are checked before allocation and reading, so 17 issues or 51 ledger entries
        // throw instead of reading further.
        int issueCount = bounded(b.readVarInt(), 16);
        List<String> issues = new ArrayList<>(issueCount);
        for (int i = 0; i < issueCount; i++) issues.add(b.readUtf(200));
        int ledgerCount = bounded(b.readVarInt(), MAX_LEDGER);
        List<Ledger> ledger = new ArrayList<>(ledgerCount);
        // The actor, request and related ids may be null and use readUuid; transactionId is read
        // as a plain UUID.
        for (int i = 0; i < ledgerCount; i++) ledger.add(new Ledger(b.readUUID(), readUuid(b), b.readUtf(64), b.readUtf(160),
                b.readLong(), b.readLong(), b.readLong(), readUuid(b), b.readLong(), readUuid(b)));
        return new S2CClanDetails(cid, error, bankTool, warTool, name, tag, owner, balance, rev, members, territories,
                activeWar, state, outcome, List.copyOf(issues), List.copyOf(ledger));
    }

    /**
     * Returns the value unchanged when it lies in 0..max. For max 16, a count of 16 passes, while
     * -1 or 17 throws.
     */
    private static int bounded(int value, int max) {
        if (value < 0 || value > max) throw new IllegalArgumentException("invalid clan list count");
        return value;
    }

    /**
     * Writes a presence boolean, then the UUID only when present. readUuid reverses this,
     * returning null when the flag is false.
     */
    private static void writeUuid(FriendlyByteBuf b, UUID id) { b.writeBoolean(id != null); if (id != null) b.writeUUID(id); }

    private static UUID readUuid(FriendlyByteBuf b) { return b.readBoolean() ? b.readUUID() : null; }

    public static void handle(S2CClanDetails m, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientAdminData.onClanDetails(m)));
    }
}

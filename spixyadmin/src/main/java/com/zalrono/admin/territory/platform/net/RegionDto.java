/*
 * Builds a per-viewer snapshot of one region on the server, writes it to a network buffer and
 * rebuilds it on the receiving side. from copies the region's bounds, owner, members and banned
 * players, per-role flag tables, locked flags and teleport point. It also works out which flags
 * this viewer may use. write and read must visit the fields in exactly the same order and with the
 * same enum declarations on both sides. read checks counts and indices and throws
 * IllegalArgumentException on malformed data.
 */
package com.zalrono.admin.territory.platform.net;

import com.zalrono.admin.platform.owner.OwnerAccess;
import com.zalrono.admin.territory.core.permission.FlagKey;
import com.zalrono.admin.territory.core.permission.FlagState;
import com.zalrono.admin.territory.core.region.Region;
import com.zalrono.admin.territory.core.region.RegionType;
import com.zalrono.admin.territory.core.region.Role;
import com.zalrono.admin.territory.core.rules.RuleResolver;
import com.zalrono.admin.territory.platform.store.ClaimStore;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Wire-friendly snapshot of one region for an S2C sync. */
public final class RegionDto {
    public UUID id;
    public String name;
    public String dimension;
    public int minX, minY, minZ, maxX, maxY, maxZ;
    public RegionType type;
    /**
     * write sends owner only when this is true, so after read owner stays null for regions without
     * an owner.
     */
    public boolean hasOwner;
    public UUID owner;
    /**
     * Set to an empty string when there is no owner, so writeUtf always receives a non-null value.
     */
    public String ownerName;
    public int priority;
    public Role viewerRole;
    public boolean viewerIsOwner;
    /**
     * The server fills this once per viewer, so the receiver can use the result without resolving
     * rules itself.
     */
    public final EnumSet<FlagKey> viewerAllowed = EnumSet.noneOf(FlagKey.class);

    public record MemberDto(UUID id, String name, Role role) {}

    /**
     * Holds regular members and also banned players, who carry Role.BANNED. write sends at most
     * 1024 entries.
     */
    public final List<MemberDto> members = new ArrayList<>();
    /**
     * After from or read, this has an entry for every Role.
     */
    public final EnumMap<Role, EnumMap<FlagKey, FlagState>> roleFlags = new EnumMap<>(Role.class);
    public final List<FlagKey> lockedFlags = new ArrayList<>();
    public boolean hasTeleport;
    public int tpX, tpY, tpZ;

    /**
     * viewer may be null. In that case viewerIsOwner is false and the server-operator bypass
     * cannot apply.
     */
    public static RegionDto from(MinecraftServer server, Region r, UUID viewer) {
        RegionDto d = new RegionDto();
        d.id = r.id();
        d.name = r.name();
        d.dimension = r.dimension();
        d.minX = r.bounds().minX(); d.minY = r.bounds().minY(); d.minZ = r.bounds().minZ();
        d.maxX = r.bounds().maxX(); d.maxY = r.bounds().maxY(); d.maxZ = r.bounds().maxZ();
        d.type = r.type();
        d.hasOwner = r.ownerId() != null;
        d.owner = r.ownerId();
        d.ownerName = r.ownerId() == null ? "" : Names.of(server, r.ownerId());
        d.priority = r.priority();
        d.viewerRole = r.roleOf(viewer);
        d.viewerIsOwner = viewer != null && viewer.equals(r.ownerId());

        // getPlayer finds only online players, so an offline viewer never gets the operator
        // bypass.
        ServerPlayer vp = viewer == null ? null : server.getPlayerList().getPlayer(viewer);
        // A viewer that OwnerAccess treats as owner gets every FlagKey, whatever the region's
        // rules say.
        boolean serverOp = vp != null && OwnerAccess.isOwner(vp);
        RuleResolver rules = new RuleResolver(ClaimStore.get(server), ClaimStore.get(server)::config);
        for (FlagKey f : FlagKey.values()) {
            if (serverOp || rules.regionAllows(r, viewer, f)) d.viewerAllowed.add(f);
        }

        for (var entry : r.members().entrySet()) {
            d.members.add(new MemberDto(entry.getKey(), Names.of(server, entry.getKey()),
                    entry.getValue()));
        }
        // Banned players are appended after all members. When the combined list exceeds 1024
        // entries, write drops them first.
        for (UUID banned : r.banned()) {
            d.members.add(new MemberDto(banned, Names.of(server, banned), Role.BANNED));
        }
        for (Role role : Role.values()) {
            // A role with no stored flags gets an empty map. Copying into a new EnumMap keeps
            // later edits to the region's own maps out of this snapshot.
            EnumMap<FlagKey, FlagState> perRole =
                    r.roleFlags().getOrDefault(role, new EnumMap<>(FlagKey.class));
            d.roleFlags.put(role, new EnumMap<>(perRole));
        }
        d.lockedFlags.addAll(r.lockedFlags());
        if (r.teleport() != null) {
            d.hasTeleport = true;
            d.tpX = r.teleport().x(); d.tpY = r.teleport().y(); d.tpZ = r.teleport().z();
        }
        return d;
    }

    /**
     * Must mirror read field for field. Any added field needs a matching read at the same
     * position, and a change to VERSION.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeUUID(id);
        buf.writeUtf(name);
        buf.writeUtf(dimension);
        buf.writeVarInt(minX); buf.writeVarInt(minY); buf.writeVarInt(minZ);
        buf.writeVarInt(maxX); buf.writeVarInt(maxY); buf.writeVarInt(maxZ);
        buf.writeEnum(type);
        buf.writeBoolean(hasOwner);
        if (hasOwner) buf.writeUUID(owner);
        buf.writeUtf(ownerName);
        buf.writeVarInt(priority);
        buf.writeEnum(viewerRole);
        buf.writeBoolean(viewerIsOwner);
        // The cap matches read's limit. For example, 1500 entries send a count of 1024 followed by
        // the first 1024 entries, and the rest are not sent.
        int memberCount = Math.min(1024, members.size());
        buf.writeVarInt(memberCount);
        for (MemberDto m : members.subList(0, memberCount)) {
            buf.writeUUID(m.id());
            buf.writeUtf(m.name());
            buf.writeEnum(m.role());
        }
        // The flag table has no count prefix. It is always Role.values().length times
        // FlagKey.values().length bytes, each one a FlagState ordinal. For example, 3 roles and 5
        // flags give 15 bytes. A flag missing from a map is written as INHERIT.
        for (Role role : Role.values()) {
            EnumMap<FlagKey, FlagState> perRole = roleFlags.get(role);
            for (FlagKey f : FlagKey.values()) {
                buf.writeByte((perRole == null ? FlagState.INHERIT
                        : perRole.getOrDefault(f, FlagState.INHERIT)).ordinal());
            }
        }
        // Locked flags are sent as a length prefix followed by FlagKey ordinals.
        buf.writeVarInt(lockedFlags.size());
        for (FlagKey f : lockedFlags) buf.writeVarInt(f.ordinal());
        buf.writeBoolean(hasTeleport);
        if (hasTeleport) { buf.writeVarInt(tpX); buf.writeVarInt(tpY); buf.writeVarInt(tpZ); }
        // One boolean per FlagKey, in declaration order and with no count, so sender and receiver
        // must have the same FlagKey list.
        for (FlagKey f : FlagKey.values()) buf.writeBoolean(viewerAllowed.contains(f));
    }

    public static RegionDto read(FriendlyByteBuf buf) {
        RegionDto d = new RegionDto();
        d.id = buf.readUUID();
        d.name = buf.readUtf();
        d.dimension = buf.readUtf();
        d.minX = buf.readVarInt(); d.minY = buf.readVarInt(); d.minZ = buf.readVarInt();
        d.maxX = buf.readVarInt(); d.maxY = buf.readVarInt(); d.maxZ = buf.readVarInt();
        d.type = buf.readEnum(RegionType.class);
        d.hasOwner = buf.readBoolean();
        if (d.hasOwner) d.owner = buf.readUUID();
        d.ownerName = buf.readUtf();
        d.priority = buf.readVarInt();
        d.viewerRole = buf.readEnum(Role.class);
        d.viewerIsOwner = buf.readBoolean();
        int memberCount = buf.readVarInt();
        // Rejects a negative count or one above the 1024 that write can send, before looping over
        // entries.
        if (memberCount < 0 || memberCount > 1024) throw new IllegalArgumentException("Invalid member count");
        for (int i = 0; i < memberCount; i++) {
            d.members.add(new MemberDto(buf.readUUID(), buf.readUtf(), buf.readEnum(Role.class)));
        }
        FlagKey[] allFlags = FlagKey.values();
        FlagState[] states = FlagState.values();
        for (Role role : Role.values()) {
            EnumMap<FlagKey, FlagState> perRole = new EnumMap<>(FlagKey.class);
            for (FlagKey f : allFlags) {
                // readUnsignedByte always yields 0 to 255, so only the upper bound needs checking
                // against the FlagState count.
                int stateIndex = buf.readUnsignedByte();
                if (stateIndex >= states.length) throw new IllegalArgumentException("Invalid flag state");
                perRole.put(f, states[stateIndex]);
            }
            // Every role gets a full map here, with INHERIT stored explicitly, unlike from, which
            // copies only the flags that are set.
            d.roleFlags.put(role, perRole);
        }
        int lockedCount = buf.readVarInt();
        // The count cannot exceed the number of FlagKey values. Each index is also bounds-checked
        // before the array lookup.
        if (lockedCount < 0 || lockedCount > allFlags.length) throw new IllegalArgumentException("Invalid locked flag count");
        for (int i = 0; i < lockedCount; i++) {
            int flagIndex = buf.readVarInt();
            if (flagIndex < 0 || flagIndex >= allFlags.length) {
                throw new IllegalArgumentException("Invalid locked flag");
            }
            d.lockedFlags.add(allFlags[flagIndex]);
        }
        d.hasTeleport = buf.readBoolean();
        if (d.hasTeleport) {
            d.tpX = buf.readVarInt(); d.tpY = buf.readVarInt(); d.tpZ = buf.readVarInt();
        }
        // Reads the per-flag booleans in the same declaration order that write used.
        for (FlagKey f : FlagKey.values()) if (buf.readBoolean()) d.viewerAllowed.add(f);
        return d;
    }
}

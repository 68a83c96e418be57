/*
 * Converts a Region to a Minecraft NBT compound and back, so the region and its access rules can
 * be stored and reloaded. write stamps each tag with schema 1 and stores members, bans, per-role
 * flag tables, per-player overrides, locked flags and an optional teleport point. read rebuilds
 * the Region from a tag and, based on the stored schema number, migrates older data while loading.
 * Enum values are stored by name, and on read any name that no longer matches a constant is either
 * skipped or replaced by a fallback.
 */
package com.zalrono.admin.territory.platform.store;

import com.zalrono.admin.territory.core.permission.FlagKey;
import com.zalrono.admin.territory.core.permission.FlagState;
import com.zalrono.admin.territory.core.permission.RoleMatrix;
import com.zalrono.admin.territory.core.region.Cuboid;
import com.zalrono.admin.territory.core.region.Point;
import com.zalrono.admin.territory.core.region.Region;
import com.zalrono.admin.territory.core.region.RegionType;
import com.zalrono.admin.territory.core.region.Role;

import java.util.EnumMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/** Сериализация региона в NBT. */
public final class RegionCodec {

    /**
     * Holds only static methods, so no instances are created.
     */
    private RegionCodec() {}

    public static CompoundTag write(Region r) {
        CompoundTag t = new CompoundTag();
        // read compares this number: 0 or a missing key selects the old role-flag layout, and 1 or
        // lower triggers the DAMAGE_IMMUNE rule for PLAYER and SUBAREA regions.
        t.putInt("schema", 1);
        t.putUUID("id", r.id());
        t.putString("name", r.name());
        t.putString("dim", r.dimension());
        // Six ints in a fixed order, min x, y, z then max x, y, z; read indexes them in the same
        // order.
        t.putIntArray("bounds", new int[]{
                r.bounds().minX(), r.bounds().minY(), r.bounds().minZ(),
                r.bounds().maxX(), r.bounds().maxY(), r.bounds().maxZ()});
        t.putString("type", r.type().name());
        // Null owner and parent are omitted rather than written, and read restores null when the
        // key is absent.
        if (r.ownerId() != null) t.putUUID("owner", r.ownerId());
        t.putInt("priority", r.priority());
        if (r.parentId() != null) t.putUUID("parent", r.parentId());
        t.putBoolean("inheritParent", r.inheritParent());
        t.putLong("createdAt", r.createdAt());
        t.putLong("updatedAt", r.updatedAt());

        ListTag members = new ListTag();
        for (var e : r.members().entrySet()) {
            CompoundTag m = new CompoundTag();
            m.putUUID("u", e.getKey());
            m.putString("r", e.getValue().name());
            members.add(m);
        }
        t.put("members", members);

        ListTag banned = new ListTag();
        for (UUID u : r.banned()) {
            CompoundTag b = new CompoundTag();
            b.putUUID("u", u);
            banned.add(b);
        }
        t.put("banned", banned);

        CompoundTag roleFlags = new CompoundTag();
        // Each role gets its own sub-compound, even an empty one when the region has no table for
        // it. So a schema 1 tag lists all roles.
        for (Role role : Role.values()) {
            CompoundTag rt = new CompoundTag();
            EnumMap<FlagKey, FlagState> m = r.roleFlags().get(role);
            if (m != null) {
                for (var e : m.entrySet()) {
                    rt.putString(e.getKey().name(), e.getValue().name());
                }
            }
            roleFlags.put(role.name(), rt);
        }
        t.put("roleFlags", roleFlags);

        // Each override is one player UUID plus a compound that maps flag names to state names.
        ListTag overrides = new ListTag();
        for (var e : r.overrides().entrySet()) {
            CompoundTag o = new CompoundTag();
            o.putUUID("u", e.getKey());
            CompoundTag flags = new CompoundTag();
            for (var fe : e.getValue().entrySet()) {
                flags.putString(fe.getKey().name(), fe.getValue().name());
            }
            o.put("flags", flags);
            overrides.add(o);
        }
        t.put("overrides", overrides);

        ListTag locked = new ListTag();
        for (FlagKey fk : r.lockedFlags()) {
            locked.add(StringTag.valueOf(fk.name()));
        }
        t.put("locked", locked);

        if (r.teleport() != null) {
            CompoundTag tp = new CompoundTag();
            tp.putInt("x", r.teleport().x());
            tp.putInt("y", r.teleport().y());
            tp.putInt("z", r.teleport().z());
            t.put("tp", tp);
        }
        return t;
    }

    /**
     * Expects a tag in the layout write produces. The bounds array must hold at least six ints, or
     * indexing it fails.
     */
    public static Region read(CompoundTag t) {
        UUID id = t.getUUID("id");
        String name = t.getString("name");
        String dim = t.getString("dim");
        int[] b = t.getIntArray("bounds");
        Cuboid bounds = new Cuboid(b[0], b[1], b[2], b[3], b[4], b[5]);
        // An unknown or missing type name becomes PLAYER, which also subjects the region to the
        // DAMAGE_IMMUNE rule further down.
        RegionType type = enumOr(RegionType.class, t.getString("type"), RegionType.PLAYER);
        UUID owner = t.contains("owner") ? t.getUUID("owner") : null;
        int priority = t.getInt("priority");

        // Starting from the default matrix means that any flag not saved for a role keeps its
        // default value, and only saved keys overwrite it.
        EnumMap<Role, EnumMap<FlagKey, FlagState>> rf = RoleMatrix.defaults();
        CompoundTag roleFlags = t.getCompound("roleFlags");
        for (Role role : Role.values()) {
            CompoundTag rt = roleFlags.getCompound(role.name());
            EnumMap<FlagKey, FlagState> m = rf.get(role);
            // Схема 0: если роль сохранена, её флаги начинаются с INHERIT, а не с дефолтной матрицы.
            if (t.getInt("schema") == 0 && roleFlags.contains(role.name(), net.minecraft.nbt.Tag.TAG_COMPOUND)) {
                for (FlagKey fk : FlagKey.values()) {
                    m.put(fk, FlagState.INHERIT);
                }
            }
            // Unknown flag names are skipped. A known flag with an unreadable state becomes
            // INHERIT, so a stored value of "X" for a real flag loads as INHERIT.
            for (String key : rt.getAllKeys()) {
                FlagKey fk = enumOrNull(FlagKey.class, key);
                if (fk != null) m.put(fk, enumOr(FlagState.class, rt.getString(key), FlagState.INHERIT));
            }
        }
        // The rest of read fills the region through the collections returned by members(),
        // banned(), overrides() and lockedFlags(), so it relies on those being the region's own
        // mutable collections.
        Region region = new Region(id, name, dim, bounds, type, owner, priority, rf);

        if (t.contains("parent")) region.setParentId(t.getUUID("parent"));
        // Missing keys read as false and 0 here, so a tag without timestamps loads with createdAt
        // and updatedAt set to 0.
        region.setInheritParent(t.getBoolean("inheritParent"));
        region.setCreatedAt(t.getLong("createdAt"));
        region.setUpdatedAt(t.getLong("updatedAt"));

        ListTag members = t.getList("members", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < members.size(); i++) {
            CompoundTag m = members.getCompound(i);
            // A role name that no longer exists falls back to MEMBER, so the player stays a member
            // instead of being dropped.
            region.members().put(m.getUUID("u"), enumOr(Role.class, m.getString("r"), Role.MEMBER));
        }

        ListTag banned = t.getList("banned", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < banned.size(); i++) {
            region.banned().add(banned.getCompound(i).getUUID("u"));
        }

        ListTag overrides = t.getList("overrides", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < overrides.size(); i++) {
            CompoundTag o = overrides.getCompound(i);
            EnumMap<FlagKey, FlagState> fm = new EnumMap<>(FlagKey.class);
            CompoundTag flags = o.getCompound("flags");
            for (String key : flags.getAllKeys()) {
                FlagKey fk = enumOrNull(FlagKey.class, key);
                if (fk != null) fm.put(fk, enumOr(FlagState.class, flags.getString(key), FlagState.INHERIT));
            }
            // An override whose flags were all unknown is not stored at all, rather than being
            // kept as an empty map.
            if (!fm.isEmpty()) region.overrides().put(o.getUUID("u"), fm);
        }

        ListTag locked = t.getList("locked", net.minecraft.nbt.Tag.TAG_STRING);
        for (int i = 0; i < locked.size(); i++) {
            FlagKey fk = enumOrNull(FlagKey.class, locked.getString(i));
            if (fk != null) region.lockedFlags().add(fk);
        }

        if (t.contains("tp")) {
            CompoundTag tp = t.getCompound("tp");
            region.setTeleport(new Point(tp.getInt("x"), tp.getInt("y"), tp.getInt("z")));
        }

        // Для PLAYER/SUBAREA при схеме до 1 включительно: DAMAGE_IMMUNE запрещён для всех ролей,
        // персональные override этого флага и его блокировка снимаются.
        if (t.getInt("schema") <= 1 && (type == RegionType.PLAYER || type == RegionType.SUBAREA)) {
            // write always stamps schema 1, so this rule runs on every load of a PLAYER or SUBAREA
            // region, including ones that write itself saved. Like the role loop above, it assumes
            // the matrix holds a map for every role.
            for (Role role : Role.values()) {
                region.roleFlags().get(role).put(FlagKey.DAMAGE_IMMUNE, FlagState.DENY);
            }
            for (var fm : region.overrides().values()) {
                fm.remove(FlagKey.DAMAGE_IMMUNE);
            }
            region.lockedFlags().remove(FlagKey.DAMAGE_IMMUNE);
        }

        return region;
    }

    /**
     * Same as enumOrNull, but returns the given fallback instead of null.
     */
    private static <E extends Enum<E>> E enumOr(Class<E> cls, String name, E fallback) {
        E e = enumOrNull(cls, name);
        return e != null ? e : fallback;
    }

    /**
     * Returns null for a name that matches no constant, and also for a null name, because valueOf
     * throws NullPointerException on null.
     */
    private static <E extends Enum<E>> E enumOrNull(Class<E> cls, String name) {
        try {
            return Enum.valueOf(cls, name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }
}

package com.zalrono.admin.platform.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;

/** Телепорт игроков с поиском безопасной высоты. */
final class Tp {
    private Tp() {}

    /** Телепорт в центр блока на ближайшую высоту, где можно стоять.
     *  Возвращает false, если измерение неизвестно или невалидно. */
    static boolean teleport(ServerPlayer p, String dim, double x, double y, double z,
                            float yaw, float pitch) {
        ServerLevel level = levelFor(p.m_20194_(), dim);
        if (level == null) return false;
        // Math.floor rather than a cast keeps negative coordinates in the right block. For
        // example, x = -0.3 gives block -1 and lands at -0.5.
        int bx = (int) Math.floor(x);
        int by = safeLandingY(level, bx, (int) Math.floor(y), (int) Math.floor(z));
        int bz = (int) Math.floor(z);
        p.m_8999_(level, bx + 0.5, by, bz + 0.5, yaw, pitch);
        return true;
    }

    static ServerLevel levelFor(MinecraftServer server, String dimension) {
        var id = ResourceLocation.m_135820_(dimension);
        if (id == null) return null;
        return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    private static int safeLandingY(ServerLevel level, int x, int y, int z) {
        // The target chunk is loaded first, so the block checks below read real terrain.
        level.m_6325_(x >> 4, z >> 4);
        // The bounds leave one block below for the floor and two blocks for the body inside the
        // world height.
        int minY = level.m_141937_() + 1;
        int maxY = level.m_151558_() - 2;
        if (y >= minY && y <= maxY && canStand(level, x, y, z)) return y;
        // The search alternates one step up, then one step down, up to 8 blocks each way, so the
        // nearest standable height wins and upward wins ties.
        for (int d = 1; d <= 8; d++) {
            int up = y + d;
            if (up <= maxY && canStand(level, x, up, z)) return up;
            int down = y - d;
            if (down >= minY && canStand(level, x, down, z)) return down;
        }
        // If nothing fits within 8 blocks, the surface height ignoring leaves is used, clamped to
        // the same bounds.
        return Mth.m_14045_(level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), minY, maxY);
    }

    private static boolean canStand(ServerLevel level, int x, int y, int z) {
        BlockPos foot = new BlockPos(x, y, z);
        BlockPos head = foot.m_7494_();
        BlockPos floor = foot.m_7495_();
        // The feet and head blocks must have empty collision shapes, and the block underneath must
        // have a non-empty one.
        return level.m_8055_(foot).m_60812_(level, foot).m_83281_()
                && level.m_8055_(head).m_60812_(level, head).m_83281_()
                && !level.m_8055_(floor).m_60812_(level, floor).m_83281_();
    }
}

/*
 * Moves a player to a named dimension and position, adjusting the height to a spot where the
 * player can stand. teleport resolves the level with levelFor and floors the coordinates to a
 * block. It then asks safeLandingY, which tests heights with canStand, for the landing height and
 * teleports the player to the centre of that block.
 */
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

/**
 * Телепорт с поиском безопасной позиции для стояния: свободные ноги и голова,
 * твёрдый блок под ногами.
 */
final class Tp {
    private Tp() {}

    /**
     * Returns false only when the dimension id does not parse or names no loaded level; otherwise
     * it always teleports and returns true.
     */
    static boolean teleport(ServerPlayer player, String dimensionId, double x, double y, double z,
                            float yaw, float pitch) {
        ServerLevel level = levelFor(player.getServer(), dimensionId);
        if (level == null) return false;

        // Math.floor instead of a plain cast so negative values round down, e.g. x of -0.3 gives
        // block -1 and a final x of -0.5.
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        by = safeLandingY(level, bx, by, bz);

        // Центрируем по блоку.
        player.teleportTo(level, Math.floor(x) + 0.5, by, Math.floor(z) + 0.5, yaw, pitch);
        return true;
    }

    static ServerLevel levelFor(MinecraftServer server, String dimensionId) {
        ResourceLocation id = ResourceLocation.tryParse(dimensionId);
        if (id == null) return null;
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    private static int safeLandingY(ServerLevel level, int x, int y, int z) {
        // Loads the target chunk so that the block and heightmap reads below see real terrain.
        level.getChunk(x >> 4, z >> 4);
        // min leaves room for the ground block below the feet, and maxY leaves room for the head
        // block below the build limit.
        int min = level.getMinBuildHeight() + 1;
        int maxY = level.getMaxBuildHeight() - 2;

        if (y >= min && y <= maxY && canStand(level, x, y, z)) {
            return y;
        }

        // Ищем ближайшую позицию для стояния в пределах 8 блоков, поочерёдно вверх и вниз.
        for (int i = 1; i <= 8; i++) {
            // At each distance, up is tried before down, so a requested y of 64 tries 65, 63, 66,
            // 62 and so on, up to 8 blocks away.
            if (y + i <= maxY && canStand(level, x, y + i, z)) return y + i;
            if (y - i >= min && canStand(level, x, y - i, z)) return y - i;
        }

        // Ничего не нашли — берём поверхность по карте высот, ограниченную пределами мира.
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // When nothing within 8 blocks works, the heightmap top is clamped into min..maxY without
        // a canStand check.
        return Mth.clamp(surface, min, maxY);
    }

    /**
     * Standing requires an empty collision shape at the feet and head and a non-empty one in the
     * block below.
     */
    private static boolean canStand(ServerLevel level, int x, int y, int z) {
        BlockPos foot = new BlockPos(x, y, z);
        BlockPos head = foot.above();
        BlockPos ground = foot.below();
        return level.getBlockState(foot).getCollisionShape(level, foot).isEmpty()
                && level.getBlockState(head).getCollisionShape(level, head).isEmpty()
                && !level.getBlockState(ground).getCollisionShape(level, ground).isEmpty();
    }
}

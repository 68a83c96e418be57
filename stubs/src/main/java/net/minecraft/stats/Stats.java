// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.stats;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The statistic types and the custom statistics the mod reads. */
public final class Stats {
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>(BuiltInRegistries.CUSTOM_STAT);
    public static final ResourceLocation PLAY_TIME = custom("play_time");
    public static final ResourceLocation DEATHS = custom("deaths");
    public static final ResourceLocation MOB_KILLS = custom("mob_kills");
    public static final ResourceLocation PLAYER_KILLS = custom("player_kills");

    static {
        BuiltInRegistries.STAT_TYPE.add(ResourceLocation.withDefaultNamespace("custom"), CUSTOM);
    }

    private Stats() {}

    /** Loads this class (and so registers its statistics). */
    public static void bootstrap() {}

    private static ResourceLocation custom(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        BuiltInRegistries.CUSTOM_STAT.add(id, id);
        return id;
    }
}

// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

/** A player's statistic values. */
public class StatsCounter {
    protected final Map<Stat<?>, Integer> stats = new HashMap<>();

    public synchronized void increment(Player player, Stat<?> stat, int amount) {
        setValue(player, stat, (int) Math.min((long) getValue(stat) + amount, Integer.MAX_VALUE));
    }

    public synchronized void setValue(Player player, Stat<?> stat, int value) {
        stats.put(stat, value);
    }

    public synchronized int getValue(Stat<?> stat) {
        return stats.getOrDefault(stat, 0);
    }
}

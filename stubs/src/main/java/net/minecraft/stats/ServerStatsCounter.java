// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.stats;

/** The statistics a server keeps for one player (in memory). */
public class ServerStatsCounter extends StatsCounter {
}

// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft;

/** Facts about the running game version. */
public final class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion("1.21.1", new WorldVersion.DataVersion(3955));

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        // Fixed here; the game detects its version at startup.
        return CURRENT;
    }
}

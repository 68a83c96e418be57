// Stand-in for the host (NeoForge 21.1): only the members this mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The running environment. */
public final class FMLEnvironment {
    /** The side this process runs as; set by the host before the mod loads (CLIENT when it runs a client). */
    public static volatile Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}
}

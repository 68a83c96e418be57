// Stand-in for the host (NeoForge 21.1): only the members this mod calls.
package net.neoforged.neoforgespi.language;

/** One mod as its neoforge.mods.toml describes it. */
public interface IModInfo {
    String getModId();

    /** The version; read through toString(). */
    Object getVersion();

    /** Host: a mod id with its version (from [[mods]] modId / version). */
    static IModInfo of(String modId, String version) {
        return new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public Object getVersion() {
                return version;
            }

            @Override
            public String toString() {
                return modId + " " + version;
            }
        };
    }
}

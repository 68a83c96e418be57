// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft;

/** The game version: its name and the data version written into saved files. */
public final class WorldVersion {
    private final String name;
    private final DataVersion dataVersion;

    public WorldVersion(String name, DataVersion dataVersion) {
        this.name = name;
        this.dataVersion = dataVersion;
    }

    public String getName() {
        return name;
    }

    public DataVersion getDataVersion() {
        return dataVersion;
    }

    public static final class DataVersion {
        private final int version;

        public DataVersion(int version) {
            this.version = version;
        }

        public int getVersion() {
            return version;
        }
    }
}

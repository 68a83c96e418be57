// Stand-in for the host (NeoForge 21.1): only the members this mod calls.
package net.neoforged.fml;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.language.ModFileScanData;

/**
 * The loaded mods. The host fills it with addModFile, once per mod file (jar or classes folder),
 * from the file's META-INF/neoforge.mods.toml.
 */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final List<ModFileInfo> files = new CopyOnWriteArrayList<>();
    private final Map<String, ModContainer> containers = new ConcurrentHashMap<>();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public List<ModFileInfo> getModFiles() {
        return files;
    }

    /**
     * Host: adds one mod file with the mods it declares and its classes (scan may be null), and
     * makes a ModContainer for each mod. Returns the file.
     */
    public ModFileInfo addModFile(List<IModInfo> mods, ModFileScanData scan) {
        ModFileInfo file = new ModFileInfo(List.copyOf(mods), new ModFile(scan));
        for (IModInfo mod : mods) containers.put(mod.getModId(), new ModContainer(mod));
        files.add(file);
        return file;
    }

    /** One mod file and the mods it declares. */
    public static final class ModFileInfo {
        private final List<IModInfo> mods;
        private final ModFile file;

        ModFileInfo(List<IModInfo> mods, ModFile file) {
            this.mods = mods;
            this.file = file;
        }

        public List<IModInfo> getMods() {
            return mods;
        }

        public ModFile getFile() {
            return file;
        }
    }

    /** The file itself. */
    public static final class ModFile {
        private final ModFileScanData scanResult;

        ModFile(ModFileScanData scanResult) {
            this.scanResult = scanResult;
        }

        /** The classes in the file, or null if it was not scanned. */
        public ModFileScanData getScanResult() {
            return scanResult;
        }
    }
}

// Stand-in for the host (NeoForge 21.1): only the members this mod calls.
package net.neoforged.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforgespi.language.IModInfo;

/** One loaded mod. */
public class ModContainer {
    private final IModInfo modInfo;
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    public ModContainer(IModInfo modInfo) {
        this.modInfo = modInfo;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    public String getModId() {
        return modInfo.getModId();
    }

    /** Records a config file of this mod; the host loads it with ModConfig.load. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, this, fileName));
    }

    /** Host: the configs registered so far. */
    public List<ModConfig> getConfigs() {
        return configs;
    }
}

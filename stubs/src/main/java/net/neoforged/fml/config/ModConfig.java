// Stand-in for the host (NeoForge 21.1): only the members this mod calls.
package net.neoforged.fml.config;

import java.io.IOException;
import java.nio.file.Path;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

/** A config file registered by a mod. */
public class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Host: reads the file from configDir (or the defaults when it is absent), writes it back
     * complete, and binds the values to it so ConfigValue.save writes there.
     */
    public void load(Path configDir) throws IOException {
        spec.load(configDir.resolve(fileName));
    }

    public enum Type {
        CLIENT,
        SERVER
    }
}

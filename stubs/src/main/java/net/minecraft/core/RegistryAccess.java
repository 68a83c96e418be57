// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.core;

/** The registries a server or level works with; here always the built-in ones. */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILTIN = new RegistryAccess() {
        @Override
        public String toString() { return "RegistryAccess[builtin]"; }
    };
}

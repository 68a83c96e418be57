// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.renderer;

/** A shader program, known by name; nothing is compiled. */
public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

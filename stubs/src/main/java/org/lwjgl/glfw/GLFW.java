// Stand-in for the host (LWJGL 3 as shipped with Minecraft 1.21.1): only the members this mod calls.
package org.lwjgl.glfw;

/** GLFW key codes. */
public final class GLFW {
    public static final int GLFW_KEY_O = 79;
    public static final int GLFW_KEY_V = 86;
    public static final int GLFW_KEY_BACKSPACE = 259;
    public static final int GLFW_KEY_DELETE = 261;

    private GLFW() {}
}

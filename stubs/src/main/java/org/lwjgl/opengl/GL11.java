// Stand-in for the host (LWJGL 3 as shipped with Minecraft 1.21.1): only the members this mod calls.
package org.lwjgl.opengl;

/** OpenGL 1.1 constants. */
public final class GL11 {
    public static final int GL_LEQUAL = 0x0203;

    private GL11() {}
}

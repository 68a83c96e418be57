// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.world.phys;

/** A pair of floats, e.g. a rotation (x = pitch, y = yaw). */
public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0, 0);

    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}

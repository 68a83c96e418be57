// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** The eye the world is seen from: the camera entity's eye position and facing. */
public class Camera {
    private final Vec3 position;
    private final Quaternionf rotation;

    /**
     * Always the eye; the game's camera backs off in third person.
     */
    public Camera(Entity entity) {
        this.position = entity.getEyePosition();
        // Yaw turns about the vertical axis (0 = facing south), pitch tilts down for positive values.
        this.rotation = new Quaternionf().rotationYXZ((float) Math.toRadians(180f - entity.getYRot()),
                (float) Math.toRadians(-entity.getXRot()), 0f);
    }

    public Vec3 getPosition() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }
}

// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client;

/** The perspective of the camera. */
public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT
}

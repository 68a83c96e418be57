package com.zalrono.admin.core.adventure;

import com.zalrono.admin.core.adventure.Adventure.Scene;
import com.zalrono.admin.core.adventure.Adventure.Shot;

/**
 * Camera poses of a scene over time. Shot offsets are in the player's frame, like the game's
 * local coordinates: x to the player's left, y up, z forward (so z = -4 is behind the player).
 * Shot yaw is added to the player's yaw; pitch is absolute.
 */
public final class CameraPath {

    /** Seconds a shot takes to glide in from the previous shot's pose. */
    public static final double BLEND = 1.0;

    private CameraPath() {
    }

    /**
     * shot indexes scene.shots(); progress runs from 0 to 1 over that shot; x, y, z are the
     * offset in the player's frame.
     */
    public record Pose(int shot, float yaw, float pitch, float progress, double x, double y, double z) {
    }

    /** A world-space offset from the player's eye. */
    public record Offset(double x, double y, double z) {
    }

    /** The sum of the shots' seconds; 0 for an empty scene. */
    public static double duration(Scene scene) {
        double total = 0;
        for (Shot shot : scene.shots()) total += shot.seconds();
        return total;
    }

    /**
     * The pose at elapsed seconds. Each shot after the first moves from the previous shot's
     * pose to its own over its first BLEND seconds with a smooth start and stop, then holds.
     * Elapsed time before 0 counts as 0; at or after the end the last shot is held with progress
     * 1. An empty scene gives shot 0 with every value 0.
     */
    public static Pose sample(Scene scene, double elapsed) {
        var shots = scene.shots();
        if (shots.isEmpty()) return new Pose(0, 0, 0, 0, 0, 0, 0);
        double time = Math.max(0, elapsed);
        double start = 0;
        for (int index = 0; index < shots.size(); index++) {
            Shot shot = shots.get(index);
            boolean last = index == shots.size() - 1;
            // The last shot also matches once time passes the end, so a long elapsed time holds it
            // instead of falling out of the loop.
            if (time < start + shot.seconds() || last) {
                double into = Math.min(time - start, shot.seconds());
                // A shot of zero or negative length counts as finished, which also avoids dividing
                // by zero.
                float progress = shot.seconds() <= 0 ? 1 : (float) Math.min(1, into / shot.seconds());
                // The first shot has no predecessor, so it starts at its own pose with no glide.
                if (index == 0 || into >= BLEND) {
                    return new Pose(index, shot.yaw(), shot.pitch(), progress, shot.x(), shot.y(), shot.z());
                }
                Shot previous = shots.get(index - 1);
                double t = into / BLEND;
                // Smoothstep 3t² - 2t³ has zero slope at 0 and 1. For example, t = 0.5 gives 0.5
                // and t = 0.25 gives 0.15625.
                double eased = t * t * (3 - 2 * t);
                // Yaw turns the short way round, so 350 to 10 passes through 0, not 180.
                double turn = ((shot.yaw() - previous.yaw()) % 360 + 540) % 360 - 180;
                return new Pose(index, (float) (previous.yaw() + turn * eased),
                        (float) (previous.pitch() + (shot.pitch() - previous.pitch()) * eased), progress,
                        previous.x() + (shot.x() - previous.x()) * eased,
                        previous.y() + (shot.y() - previous.y()) * eased,
                        previous.z() + (shot.z() - previous.z()) * eased);
            }
            // start is now the time at which the next shot begins.
            start += shot.seconds();
        }
        // Not reached, because the last index always returns inside the loop.
        throw new IllegalStateException("unreachable");
    }

    /**
     * Turns the pose's player-frame offset into a world offset for a player facing playerYaw
     * (yaw 0 faces +z, yaw 90 faces -x). Forward is (-sin, 0, cos) of the yaw, left is
     * (cos, 0, sin).
     */
    public static Offset relative(Pose pose, float playerYaw) {
        double radians = Math.toRadians(playerYaw);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        // This rotates by the player's yaw. At yaw 90 an offset of z = -4 becomes world x = 4,
        // which is behind a player facing -x.
        return new Offset(pose.x() * cos - pose.z() * sin, pose.y(), pose.x() * sin + pose.z() * cos);
    }
}

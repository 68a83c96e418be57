/*
 * Tests cinematic scenes in two ways: one test plays a quest's two-shot scene through the
 * adventure screen and checks the camera, the captions and the hidden GUI, and the other samples
 * CameraPath directly at chosen times. A scene lasts the sum of its shots' durations, and between
 * shots the camera glides with a smooth step before it settles on the next shot's values. When the
 * last shot is continued, the game returns to the adventure screen, the player is the camera again
 * and the GUI shows.
 */
package com.zalrono.admin.client.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.core.adventure.Adventure;
import com.zalrono.admin.core.adventure.CameraPath;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.adventure.AdventureStore;

import java.util.List;

import net.minecraft.world.entity.Marker;

import org.junit.jupiter.api.Test;

class CinematicScreenTest extends HostTestBase {

    /**
     * The first shot sits at offset 2, 2, 3 with yaw 0 and lasts 3 seconds; the second sits at 4,
     * 3, 2 with yaw 90 and lasts 4; the scene runs 7 seconds in all.
     */
    private static final Adventure.Scene SCENE = new Adventure.Scene(List.of(
            new Adventure.Shot(2, 2, 3, 0, 10, 3, "Guide", "Look here"),
            new Adventure.Shot(4, 3, 2, 90, 20, 4, "Guide", "And there")));

    @Test
    void questScenePlaysShotByShotAndGivesTheCameraBack() throws Exception {
        LicenseGate.set(true, "");
        AdminServerState.setPro(true);
        host.run("join Alice");
        host.server.runAndWait(() -> {
            AdventureStore store = AdventureStore.get(host.server);
            store.quests.put("tour", new Adventure.Quest("tour", "Tour", "", "minecraft:stone",
                    new Adventure.Goal(Adventure.Kind.BREAK, "minecraft:stone", 2, "", 0, 0, 0, 0),
                    new Adventure.Prize("minecraft:bread", 1, 0), true, "", SCENE));
            // An enabled board with selection ALL puts the tour quest on offer, so its scene can
            // be watched from the adventures screen.
            store.board = new Adventure.Board(true, Adventure.Selection.ALL, 3, 0, 0, 1);
            store.revision++;
        });
        host.run("tick 20");
        host.run("key O");
        host.run("tick 1");
        clickText("Adventures");
        clickText("Watch the scene");

        assertInstanceOf(CinematicScreen.class, host.client.screen);
        assertNotNull(host.client.renderFrame(0, 0).find("Shot 1 / 2"));
        assertNotNull(host.client.renderFrame(0, 0).find("Look here"));
        // During playback the camera is a Marker entity, placed at the player's eye position plus
        // the first shot's offset.
        Marker camera = assertInstanceOf(Marker.class, host.client.getCameraEntity());
        assertEquals(0, camera.position().distanceToSqr(host.client.player.getEyePosition().add(2, 2, 3)), 1e-12);
        assertTrue(host.client.options.hideGui);

        clickText("Continue");
        assertNotNull(host.client.renderFrame(0, 0).find("Shot 2 / 2"));
        assertNotNull(host.client.renderFrame(0, 0).find("And there"));
        clickText("Continue");
        host.client.renderFrame(0, 0);
        assertInstanceOf(AdventureScreen.class, host.client.screen);
        // Once the scene ends, the player is the camera again and hideGui is back to false.
        assertSame(host.client.player, host.client.getCameraEntity());
        assertFalse(host.client.options.hideGui);
    }

    @Test
    void sceneLastsItsShotsAndGlidesIntoTheSecondShot() {
        assertEquals(7.0, CameraPath.duration(SCENE));

        CameraPath.Pose first = CameraPath.sample(SCENE, 2.99);
        assertEquals(0, first.shot());
        assertEquals(2, first.x());

        // Half way through the one-second glide, the smooth step is exactly half way too.
        CameraPath.Pose gliding = CameraPath.sample(SCENE, 3.5);
        // 3.5 s is 0.5 s into the second shot, so progress is 0.5 / 4 = 0.125; the glide is at its
        // midpoint, giving yaw 45 between 0 and 90, x 3 between 2 and 4, and z 2.5 between 3 and
        // 2.
        assertEquals(1, gliding.shot());
        assertEquals(0.125f, gliding.progress());
        assertEquals(45f, gliding.yaw(), 1e-4);
        assertEquals(3.0, gliding.x(), 1e-9);
        assertEquals(2.5, gliding.z(), 1e-9);

        // At 5 s, 2 s into the 4-second shot, progress is 0.5 and the glide is over, so yaw and x
        // equal the shot's own values.
        CameraPath.Pose settled = CameraPath.sample(SCENE, 5);
        assertEquals(1, settled.shot());
        assertEquals(0.5f, settled.progress());
        assertEquals(90f, settled.yaw());
        assertEquals(4, settled.x());

        // Sampling long past the end holds progress at 1.
        assertEquals(1f, CameraPath.sample(SCENE, 30).progress());
        // Yaw turns the short way: from 350 to 10 it passes 0, not 180.
        Adventure.Scene wrap = new Adventure.Scene(List.of(new Adventure.Shot(0, 0, 0, 350, 0, 2, "", "a"),
                new Adventure.Shot(0, 0, 0, 10, 0, 2, "", "b")));
        // Half way through the glide the yaw is 350 plus half of the 20-degree turn, which is 360;
        // the value is not wrapped back to 0.
        assertEquals(360f, CameraPath.sample(wrap, 2.5).yaw(), 1e-4);
    }
}

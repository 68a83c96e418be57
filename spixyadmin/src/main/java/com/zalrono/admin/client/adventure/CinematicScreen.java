/*
 * Plays a timed camera scene. init swaps the game camera for a newly created marker entity and
 * hides the HUD. Each frame, render advances the elapsed time, samples the scene's pose and moves
 * the marker there, then draws the letterbox bars, the current shot's dialogue and the buttons.
 * tick ends the scene when anything disturbs it. Every exit goes through restore, which gives back
 * the saved camera entity, perspective and HUD flag once. Only reaching the end of the scene runs
 * the completion callback before the parent screen returns.
 */
package com.zalrono.admin.client.adventure;

import com.zalrono.admin.client.screen.Ui;
import com.zalrono.admin.core.adventure.Adventure;
import com.zalrono.admin.core.adventure.CameraPath;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Plays an adventure scene through a detached marker camera with the GUI hidden.
 *  The camera is kept out of solid blocks, and the scene closes as soon as the
 *  player moves away, takes damage, dies or the camera is taken over. */
public final class CinematicScreen extends Screen {
    private final Screen parent;
    private final Adventure.Scene scene;
    private final Runnable complete;
    /**
     * This is the camera entity active before the scene. restore returns to it unless it was
     * removed or is in another level, in which case it returns to the player.
     */
    private Entity original;
    private Marker camera;
    private CameraType perspective;
    /**
     * This is the player's eye position at the start. Every shot offset is measured from here, and
     * collision rays start here.
     */
    private Vec3 anchor;
    /**
     * This is the feet position at the start. tick closes the scene once the player is more than 2
     * blocks from it (squared distance 4).
     */
    private Vec3 body;
    /**
     * This is the player's yaw at the start. It is added to each shot's yaw and passed to
     * CameraPath.relative with each pose.
     */
    private float yaw;
    /**
     * This is the health at the start. Any drop below it ends the scene.
     */
    private float health;
    /**
     * These fields form the playback clock: elapsed seconds are (now - started) / 1e9 + offset.
     * The Continue button rewrites offset to jump ahead.
     */
    private long started;
    private double offset;
    /**
     * This flag makes restore run only once, even though render, onClose and removed can each call
     * it.
     */
    private boolean restored;
    private boolean hiddenGui;
    /**
     * This is the index of the shot sampled in the last render. Both the Continue button and the
     * dialogue panel read it.
     */
    private int shot;

    public CinematicScreen(Screen parent, Adventure.Scene scene, Runnable complete) {
        super(AdventureUi.tr("scene_title"));
        this.parent = parent;
        this.scene = scene;
        this.complete = complete;
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override protected void init() {
        // init runs again on every resize, so setup happens only while no camera exists; later
        // passes only re-add the buttons. If there is no player or level, camera stays null and
        // render closes the screen.
        if (camera == null && minecraft.player != null && minecraft.level != null) {
            // The scene is validated before any option or the camera is changed.
            scene.validate();
            original = minecraft.getCameraEntity();
            perspective = minecraft.options.getCameraType();
            hiddenGui = minecraft.options.hideGui;
            minecraft.options.hideGui = true;
            anchor = minecraft.player.getEyePosition();
            body = minecraft.player.position();
            yaw = minecraft.player.getYRot();
            health = minecraft.player.getHealth();
            camera = new Marker(EntityType.MARKER, minecraft.level);
            camera.moveTo(anchor.x, anchor.y, anchor.z, yaw, 0);
            // With a third-person setting, the view would orbit the marker instead of looking out
            // from it.
            minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            minecraft.setCameraEntity(camera);
            // Keys held when the scene opened are released, so a held movement key cannot carry
            // the player past the distance check in tick.
            KeyMapping.releaseAll();
            started = System.nanoTime();
        }
        action(width - 112, 12, 100, "scene_skip", this::onClose);
        action(width - 132, height - 34, 120, "scene_continue", () -> {
            // This sums the durations of shots 0 to shot and rewrites offset so that elapsed lands
            // 0.01 s past that sum, inside the next shot. Example: with shots of 3 s and 4 s, shot
            // 1 and 2.5 s of real time, next = 7, offset = 4.51 and elapsed becomes 7.01.
            double next = 0.0;
            for (int index = 0; index <= shot; index++) next += scene.shots().get(index).seconds();
            offset = next + 0.01 - (System.nanoTime() - started) / 1_000_000_000.0;
        });
    }

    /**
     * Adds a button 22 px tall whose drawing is replaced by the shared Ui.button style.
     */
    private void action(int x, int y, int buttonWidth, String label, Runnable action) {
        addRenderableWidget(new Button(x, y, buttonWidth, 22, AdventureUi.tr(label),
                button -> action.run(), Supplier::get) {
            @Override public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY,
                    float partial) {
                Ui.button(graphics, font, getX(), getY(), getWidth(),
                        getHeight(), getMessage(), isHoveredOrFocused() ? 1 : 0, 1, false, true);
            }
        });
    }

    @Override public void tick() {
        LocalPlayer player = minecraft.player;
        // Any of these ends the scene: the player is gone, the level changed, the player died,
        // health fell below the starting value, the player moved more than 2 blocks, or another
        // camera entity was set.
        if (player == null || camera == null || minecraft.level != camera.level()
                || !player.isAlive() || player.getHealth() < health
                || player.position().distanceToSqr(body) > 4
                || minecraft.getCameraEntity() != camera) {
            onClose();
        }
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // This covers a render that happens before init could complete setup.
        if (camera == null || minecraft.player == null) { onClose(); return; }
        double elapsed = (System.nanoTime() - started) / 1_000_000_000.0 + offset;
        // At the natural end, restore runs first so the camera and options are back before the
        // parent opens. The later removed call then finds restore already done. Only this path
        // runs complete.
        if (elapsed >= CameraPath.duration(scene)) {
            restore();
            minecraft.setScreen(parent);
            if (complete != null) complete.run();
            return;
        }
        CameraPath.Pose pose = CameraPath.sample(scene, elapsed);
        shot = pose.shot();
        CameraPath.Offset world = CameraPath.relative(pose, yaw);
        Vec3 target = anchor.add(world.x(), world.y(), world.z());
        // The screen closes rather than move the camera into an unloaded chunk.
        if (!minecraft.level.hasChunkAt(BlockPos.containing(target))) { onClose(); return; }
        // A collision ray runs from the eye to the wanted spot. On a hit, the camera sits 0.3
        // blocks back toward the eye: a wall 2 blocks along a 5-block path leaves it 1.7 blocks
        // out.
        BlockHitResult hit = minecraft.level.clip(new ClipContext(anchor, target,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.player));
        if (hit.getType() != HitResult.Type.MISS) {
            target = hit.getLocation().add(anchor.subtract(target).normalize().scale(.3));
        }
        camera.moveTo(target.x, target.y, target.z, yaw + pose.yaw(), pose.pitch());
        // Setting the previous position and rotation equal to the new ones makes partial-tick
        // interpolation produce exactly this pose instead of blending from the last tick.
        camera.xo = camera.getX();
        camera.yo = camera.getY();
        camera.zo = camera.getZ();
        camera.yRotO = camera.getYRot();
        camera.xRotO = camera.getXRot();

        // Each bar is a ninth of the screen height, at least 36 px, and slides in over the first
        // 0.3 s. A height of 540 gives 60 px, of which 30 px show at 0.15 s.
        int bar = Math.max(36, height / 9);
        int letter = (int) (bar * Math.min(1, elapsed / .3));
        graphics.fill(0, 0, width, letter, 0xEB080D15);
        graphics.fill(0, height - letter, width, height, 0xEB080D15);
        Adventure.Shot current = scene.shots().get(shot);
        int panelWidth = Math.min(width - 48, 440);
        int panelX = (width - panelWidth) / 2;
        // Dialogue wraps 16 px inside each side. The panel grows 13 px per line on a 40 px base
        // and sits 12 px above the bottom bar.
        List<FormattedCharSequence> lines = font.split(AdventureUi.text(current.dialogue()),
                panelWidth - 32);
        int panelHeight = 40 + lines.size() * 13;
        int panelY = height - bar - panelHeight - 12;
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xED101923);
        graphics.fill(panelX, panelY, panelX + 3, panelY + panelHeight, 0xFF35C8FF);
        graphics.drawString(font, AdventureUi.text(current.speaker()), panelX + 16,
                panelY + 12, 0xFF35C8FF, false);
        int line = panelY + 29;
        for (FormattedCharSequence row : lines) {
            graphics.drawString(font, row, panelX + 16, line, 0xFFE6EDF6, false);
            line += 13;
        }
        // The shot counter is shown 1-based.
        graphics.drawString(font, AdventureUi.tr("scene_playback", shot + 1,
                scene.shots().size()), 16, 18, 0xFFAEB8CB, false);
        // A 2 px strip along the panel's bottom fills in proportion to the shot's progress.
        graphics.fill(panelX, panelY + panelHeight - 2,
                panelX + (int) (panelWidth * pose.progress()), panelY + panelHeight, 0xFF35C8FF);
        // super.render is not called, so the widgets are drawn here, above the overlay.
        for (Renderable widget : renderables) widget.render(graphics, mouseX, mouseY, partial);
    }

    private void restore() {
        if (restored) return;
        restored = true;
        if (minecraft == null) return;
        // The camera is replaced only while the marker is still active, so a camera set by
        // something else is left alone.
        if (minecraft.getCameraEntity() == camera) {
            minecraft.setCameraEntity(original != null && !original.isRemoved()
                    && original.level() == minecraft.level ? original : minecraft.player);
        }
        // Only the setup in init sets perspective, so when it is null nothing was changed and
        // there is nothing to put back.
        if (perspective != null) {
            minecraft.options.setCameraType(perspective);
            minecraft.options.hideGui = hiddenGui;
        }
        KeyMapping.releaseAll();
    }

    /**
     * removed also runs when another screen replaces this one without onClose, so state is
     * restored on that path too.
     */
    @Override public void removed() { restore(); super.removed(); }
    @Override public void onClose() { restore(); minecraft.setScreen(parent); }
}

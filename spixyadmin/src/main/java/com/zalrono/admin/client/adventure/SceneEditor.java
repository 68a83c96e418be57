/*
 * Edits a copy of a cutscene's shot list one shot at a time, holding the selected shot's fields as
 * raw strings until they are parsed. load copies the shot at index into the string map, and commit
 * parses and validates the map back into that slot. Switching frame, moving up, adding, previewing
 * and applying all go through safely, so bad input is reported and the action is skipped. Apply
 * passes a new Scene built from the list to the save callback and returns to the parent screen.
 */
package com.zalrono.admin.client.adventure;

import com.zalrono.admin.client.screen.Theme;
import com.zalrono.admin.core.adventure.Adventure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;

final class SceneEditor extends AdventureUi {
    /**
     * Working copy; the passed scene is untouched until Apply.
     */
    private final List<Adventure.Shot> shots;
    private final Consumer<Adventure.Scene> save;
    /**
     * Position of the shot being edited; meaningful only while shots is non-empty.
     */
    private int index;
    /**
     * Maps each field key to unparsed text for the current shot; edits land here without
     * validation.
     */
    private final Map<String, String> values = new HashMap<>();

    SceneEditor(Screen parent, Adventure.Scene scene, Consumer<Adventure.Scene> save) {
        super(parent, tr("scene_title"));
        shots = new ArrayList<>(scene.shots());
        this.save = save;
        load();
    }

    /**
     * With no shots the map stays empty, and build shows no fields.
     */
    private void load() {
        values.clear();
        if (shots.isEmpty()) return;
        var shot = shots.get(index);
        values.put("speaker", text(shot.speaker()).getString());
        values.put("dialogue", text(shot.dialogue()).getString());
        values.put("camera_x", String.valueOf(shot.x())); values.put("camera_y", String.valueOf(shot.y()));
        values.put("camera_z", String.valueOf(shot.z())); values.put("camera_yaw", String.valueOf(shot.yaw()));
        values.put("camera_pitch", String.valueOf(shot.pitch())); values.put("camera_seconds", String.valueOf(shot.seconds()));
    }

    /**
     * Rebuilds the current shot from the map; a non-numeric field, a fractional seconds value or a
     * failed validate throws before the list changes.
     */
    private void commit() {
        if (shots.isEmpty()) return;
        Adventure.Shot shot = new Adventure.Shot(readDouble("camera_x"), readDouble("camera_y"),
                readDouble("camera_z"), (float) readDouble("camera_yaw"), (float) readDouble("camera_pitch"),
                Integer.parseInt(values.get("camera_seconds")), values.get("speaker"), values.get("dialogue"));
        shot.validate();
        shots.set(index, shot);
    }

    private double readDouble(String key) { return Double.parseDouble(values.get(key)); }
    /**
     * commit runs first, so the action happens only if the current shot is valid; on any runtime
     * exception the action is skipped and the editor stays on the same shot with an error footer.
     */
    private void safely(Runnable action) {
        try { commit(); action.run(); } catch (RuntimeException exception) { footer(tr("scene_invalid")); }
    }

    @Override protected void build() {
        paragraph(tr("scene_hint"), Theme.TEXT_DIM);
        for (int i = 0; i < shots.size(); i++) {
            int shot = i;
            rowButton(tr("scene_frame", i + 1, shots.size()),
                    () -> safely(() -> { index = shot; load(); rebuild(); }), i == index);
        }
        if (!shots.isEmpty()) {
            field("speaker", values.get("speaker"), 48, value -> values.put("speaker", value));
            field("dialogue", values.get("dialogue"), 320, value -> values.put("dialogue", value));
            paragraph(tr("scene_offsets"), Theme.TEXT_DIM);
            for (String key : List.of("camera_x", "camera_y", "camera_z", "camera_yaw", "camera_pitch", "camera_seconds")) {
                field(key, values.get(key), 8, value -> values.put(key, value));
            }
            // Zeros the position and angle offsets but keeps seconds and text; the change is
            // committed only by a later safe action.
            rowButton(tr("scene_dialogue_only"), () -> {
                for (String key : List.of("camera_x", "camera_y", "camera_z", "camera_yaw", "camera_pitch")) {
                    values.put(key, "0");
                }
                rebuild();
            }, false);
            if (index > 0) rowButton(tr("up"), () -> safely(() -> {
                Collections.swap(shots, index, index - 1); index--; load(); rebuild();
            }), false);
            // Deletes without committing, so pending edits to the removed shot are dropped; index
            // steps back to stay in range, e.g. deleting the only shot leaves index 0 and an empty
            // map.
            rowButton(tr("delete"), () -> { shots.remove(index); index = Math.max(0, index - 1); load(); rebuild(); }, false);
        }
        // At most eight shots; the current shot is committed before the new one is added and
        // selected.
        if (shots.size() < 8) rowButton(tr("scene_add"), () -> safely(() -> {
            shots.add(new Adventure.Shot(0, 2, -4, 0, 12, 6,
                    tr("scene_default_speaker").getString(), tr("scene_default_dialogue").getString()));
            index = shots.size() - 1; load(); rebuild();
        }), false);
        // Preview runs on the committed list and uses this editor as its parent screen.
        if (!shots.isEmpty()) rowButton(tr("scene_preview"), () -> safely(() -> minecraft.setScreen(
                new CinematicScreen(this, new Adventure.Scene(shots), null))), false);
        rowButton(tr("step_apply"), () -> safely(() -> { save.accept(new Adventure.Scene(shots)); minecraft.setScreen(parent); }), true);
    }
}

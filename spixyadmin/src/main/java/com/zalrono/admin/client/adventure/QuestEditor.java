/*
 * Edits a quest or lesson step as a map of string fields copied from it in the constructor. build
 * lays those fields out and records where the goal and reward sections begin, so the three tab
 * buttons can scroll to them; rebuild re-runs it after each toggle. Saving parses the strings into
 * a goal, prize and quest and validates the result. It then either hands the quest to the local
 * callback and returns to the parent, or, without a callback, sends it to the server. The reward
 * can also be captured from the server: a request id is sent, acceptSample applies the matching
 * reply, and beforeRender drops a request that times out or fails.
 */
package com.zalrono.admin.client.adventure;

import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.client.screen.Theme;
import com.zalrono.admin.core.adventure.Adventure;
import com.zalrono.admin.core.adventure.AdventureState;
import com.zalrono.admin.core.adventure.AdventureTemplates;
import com.zalrono.admin.platform.net.packet.C2SAdventure;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Quest/step editor: text, one goal, one reward, the enabled flag, the scene and,
 *  for quests, the chain prerequisite. */
public final class QuestEditor extends AdventureUi {
    /**
     * The id is fixed for the editor's life, and every save and delete targets it.
     */
    private final String id;
    /**
     * Lesson steps may use READ goals but get no chain prerequisite and no enabled toggle.
     */
    private final boolean lesson;
    /**
     * When set, saving passes the result through this callback instead of contacting the server.
     */
    private final Consumer<Adventure.Quest> localSave;
    private String prerequisite;
    private Adventure.Scene scene;
    private Adventure.Kind kind;
    private boolean enabled;
    /**
     * Holds every text input, keyed by field name. Hidden goal fields keep their loaded values and
     * are still parsed on save.
     */
    private final Map<String, String> values = new LinkedHashMap<>();
    /** Item data captured from the server for the reward item; empty when none was captured. */
    private String rewardData = "";
    /**
     * The id of the pending reward capture; an empty value means none is pending.
     */
    private String sampleRequest = "";
    private long sampleRequestedAt;
    /**
     * These are cursor positions recorded during build where the goal and reward sections start;
     * the tab buttons scroll to them.
     */
    private int goalStart;
    private int rewardStart;

    public QuestEditor(Screen parent, Adventure.Quest quest, boolean lesson,
                       Consumer<Adventure.Quest> localSave) {
        super(parent, tr(lesson ? "step_edit" : "quest_edit"));
        id = quest.id();
        this.lesson = lesson;
        this.localSave = localSave;
        kind = quest.goal().kind();
        enabled = quest.enabled();
        values.put("title", text(quest.title()).getString());
        values.put("description", text(quest.description()).getString());
        values.put("icon", quest.icon());
        Adventure.Goal goal = quest.goal();
        values.put("target", goal.target());
        values.put("amount", goal.amount() + "");
        values.put("dimension", goal.dimension());
        values.put("x", goal.x() + ""); values.put("y", goal.y() + ""); values.put("z", goal.z() + "");
        values.put("radius", goal.radius() + "");
        values.put("reward_item", quest.prize().item());
        values.put("reward_count", quest.prize().count() + "");
        // The xp value is stored under reward_xp_field, the key that prize() and the reward number
        // pair read.
        values.put("reward_xp_field", quest.prize().xp() + "");
        rewardData = quest.prize().data();
        prerequisite = quest.prerequisite();
        scene = quest.scene();
    }

    /** A new quest or lesson step with a default goal and reward. */
    public static Adventure.Quest fresh(boolean lesson) {
        // Lessons start with a READ goal of 1 and no target; quests start with breaking 32 stone.
        // Both reward 4 bread and 10 xp.
        return new Adventure.Quest((lesson ? "step_" : "quest_") + UUID.randomUUID()
                .toString().replace("-", ""), tr(lesson ? "step_new" : "quest_new").getString(),
                "", "minecraft:book", AdventureTemplates.goal(lesson ? Adventure.Kind.READ
                : Adventure.Kind.BREAK, lesson ? "" : "minecraft:stone", lesson ? 1 : 32),
                new Adventure.Prize("minecraft:bread", 4, 10), true);
    }

    private void input(String key, int max) {
        field(key, values.get(key), max, value -> {
            // A different item no longer carries the captured data of the previous one.
            if (key.equals("reward_item") && !value.equals(values.get(key))) rewardData = "";
            values.put(key, value);
        });
    }

    @Override protected boolean hasTabs() { return true; }
    /**
     * Scroll is clamped to the range 0 to maxScroll. A section at 400 with top 60 and maxScroll
     * 250 scrolls to 250.
     */
    void openRewards() { scroll = Math.max(0, Math.min(maxScroll, rewardStart - top)); }

    /** Applies a captured reward if the open editor is still waiting for that request. */
    public static void acceptSample(String request, Adventure.Prize captured) {
        // Replies for an editor that has closed or has started a newer request are ignored. Only
        // the item, count and data are taken; the xp stays.
        if (Minecraft.getInstance().screen instanceof QuestEditor editor
                && editor.sampleRequest.equals(request)) {
            editor.sampleRequest = "";
            editor.rewardData = captured.data();
            editor.values.put("reward_item", captured.item());
            editor.values.put("reward_count", captured.count() + "");
            editor.rebuild();
            editor.footer(tr("reward_copied"));
        }
    }

    /**
     * Because && binds tighter than ||, the failure branch needs a result at or after the request
     * time that was not ok.
     */
    @Override protected void beforeRender() {
        // Give up on a pending capture after five seconds or once the server reports a failure.
        if (!sampleRequest.isEmpty() && (System.currentTimeMillis() - sampleRequestedAt > 5000
                || ClientAdminData.lastResultAt >= sampleRequestedAt
                && !ClientAdminData.lastResultOk)) {
            sampleRequest = "";
            rebuild();
        }
    }

    @Override protected void build() {
        // The three tabs have a 12 px margin and 4 px gaps. With w = 332, each segment is 100 px,
        // placed at 12, 116 and 220.
        int segment = (w - 32) / 3;
        button(x + 12, y + 38, segment, tr("details"), () -> scroll = 0, false, false);
        button(x + 16 + segment, y + 38, segment, tr("objective"),
                () -> scroll = Math.max(0, Math.min(maxScroll, goalStart - top)), false, false);
        button(x + 20 + segment * 2, y + 38, segment, tr("rewards"), this::openRewards, false, false);
        input("title", 64);
        input("description", 512);
        input("icon", 128);
        if (!lesson) {
            rowButton(tr("chain_after", prerequisite.isEmpty() ? tr("chain_none")
                    : predecessorTitle()), () -> minecraft.setScreen(new ChainPicker(this, id,
                    prerequisite, chosen -> { prerequisite = chosen; rebuild(); })), false);
        }
        rowButton(tr("scene_edit", scene.shots().size()), () -> minecraft.setScreen(
                new SceneEditor(this, scene, saved -> { scene = saved; rebuild(); })), false);
        goalStart = cursor;
        rowButton(tr("kind", tr("kind_" + kind.name().toLowerCase(Locale.ROOT))), () -> {
            // Kinds cycle in enum order and wrap around, with READ allowed only for lessons. A
            // quest loaded with READ has index -1, so the first click gives the first allowed
            // kind.
            List<Adventure.Kind> allowed = Arrays.stream(Adventure.Kind.values())
                    .filter(k -> lesson || k != Adventure.Kind.READ).toList();
            kind = allowed.get((allowed.indexOf(kind) + 1) % allowed.size());
            rebuild();
        }, true);
        if (kind == Adventure.Kind.BREAK || kind == Adventure.Kind.KILL
                || kind == Adventure.Kind.CRAFT || kind == Adventure.Kind.CONSUME) {
            input("target", 128);
            paragraph(tr("target_hint"), Theme.TEXT_DIM);
            // KILL targets are not items, so the held-item shortcut is skipped for that kind.
            if (kind != Adventure.Kind.KILL) {
                rowButton(tr("use_held"), () -> {
                    if (minecraft.player == null) return;
                    ItemStack held = minecraft.player.getMainHandItem();
                    // An empty hand leaves the target unchanged.
                    if (!held.isEmpty()) {
                        values.put("target", BuiltInRegistries.ITEM.getKey(held.getItem()) + "");
                        rebuild();
                    }
                }, false);
            }
        }
        if (kind == Adventure.Kind.VISIT) {
            rowButton(tr("use_location"), () -> {
                if (minecraft.player == null) return;
                LocalPlayer player = minecraft.player;
                values.put("dimension", player.level().dimension().location().toString());
                values.put("x", player.blockPosition().getX() + "");
                values.put("y", player.blockPosition().getY() + "");
                values.put("z", player.blockPosition().getZ() + "");
                rebuild();
            }, false);
            // VISIT needs a place and other counted kinds need an amount; single kinds need
            // neither.
            for (String key : List.of("dimension", "x", "y", "z", "radius"))
                input(key, key.equals("dimension") ? 128 : 10);
        } else if (!single(kind)) input("amount", 7);

        rewardStart = cursor;
        paragraph(tr("rewards"), Theme.ACCENT2);
        // Clicks while a capture is pending do nothing. The label shows the wait until the reply
        // arrives or beforeRender gives up.
        rowButton(tr(sampleRequest.isEmpty() ? "reward_use_held" : "reward_reading"), () -> {
            if (!sampleRequest.isEmpty()) return;
            sampleRequest = UUID.randomUUID().toString();
            sampleRequestedAt = System.currentTimeMillis();
            ClientAdventure.action(C2SAdventure.Op.REWARD_CAPTURE, sampleRequest, null);
            rebuild();
        }, true);
        paragraph(tr("reward_mod_hint"), Theme.TEXT_DIM);
        if (!rewardData.isEmpty()) paragraph(tr("reward_properties"), Theme.SUCCESS);
        input("reward_item", 128);
        numberPair("reward_count_short", values.get("reward_count"), value -> values.put("reward_count", value),
                "reward_xp_short", values.get("reward_xp_field"), value -> values.put("reward_xp_field", value));
        // Preview only rebuilds, so the reward section re-reads the current fields.
        rowButton(tr("reward_preview"), this::rebuild, false);
        // A count or xp that is not a number, or any RuntimeException from rewards, shows a
        // warning instead of breaking the build.
        try {
            rewards(prize());
        } catch (RuntimeException invalid) {
            paragraph(tr("reward_unknown"), Theme.WARN);
        }
        paragraph(tr("reward_hint"), Theme.TEXT_DIM);

        // Lessons have no toggle and keep the enabled value they were loaded with.
        if (!lesson) rowButton(tr(enabled ? "enabled" : "disabled"), () -> {
            enabled = !enabled; rebuild();
        }, enabled);
        rowButton(tr(localSave == null ? "save" : "step_apply"), () -> {
            try {
                // Single kinds always save an amount of 1. x, y, z and radius are parsed for every
                // kind, so they must stay numeric even while hidden.
                Adventure.Goal actualGoal = new Adventure.Goal(kind, values.get("target"),
                        single(kind) ? 1 : num("amount"), values.get("dimension"), num("x"),
                        num("y"), num("z"), num("radius"));
                Adventure.Quest saved = new Adventure.Quest(id, values.get("title"),
                        values.get("description"), values.get("icon"), actualGoal, prize(),
                        enabled, prerequisite, scene);
                saved.validate(lesson);
                // The callback runs before the parent returns; EventEditor, for example, checks
                // its minimum against the new goal there.
                if (localSave != null) { localSave.accept(saved); minecraft.setScreen(parent); }
                else submit(C2SAdventure.Op.QUEST_SAVE, id, saved);
            } catch (RuntimeException invalid) { footer(tr("invalid_fields")); }
        }, true);
        // Delete is offered only for server-saved quests already in the catalogue, and only after
        // confirmation.
        if (localSave == null && ClientAdventure.state != null
                && ClientAdventure.state.catalog() != null && ClientAdventure.state.catalog()
                .quests().stream().anyMatch(quest -> quest.id().equals(id))) {
            rowButton(tr("delete"), () -> minecraft.setScreen(new ConfirmScreen(ok -> {
                minecraft.setScreen(this);
                if (ok) submit(C2SAdventure.Op.QUEST_DELETE, id, null);
            }, tr("confirm"), tr("delete_confirm"))), false);
        }
        footer(tr("editor_hint"));
    }

    /**
     * These are the kinds whose amount is fixed at 1 and never edited.
     */
    private static boolean single(Adventure.Kind kind) {
        return kind == Adventure.Kind.READ || kind == Adventure.Kind.HOME
                || kind == Adventure.Kind.VISIT || kind == Adventure.Kind.CLAIM_CREATE
                || kind == Adventure.Kind.CLAN_MEMBER;
    }

    /** The predecessor's title for the button, falling back to its id while the
     *  catalogue has not arrived or the predecessor is not in it. */
    private Component predecessorTitle() {
        AdventureState state = ClientAdventure.state;
        return state != null && state.catalog() != null ? state.catalog().quests().stream()
                .filter(quest -> quest.id().equals(prerequisite)).map(quest -> text(quest.title()))
                .findFirst().orElse(text(prerequisite)) : text(prerequisite);
    }

    /**
     * A parse failure propagates as a NumberFormatException to the caller's RuntimeException
     * catch.
     */
    private int num(String key) { return Integer.parseInt(values.get(key)); }
    private Adventure.Prize prize() {
        // The prize carries rewardData, which input clears when the item text changes and
        // acceptSample replaces.
        return new Adventure.Prize(values.get("reward_item"), num("reward_count"),
                num("reward_xp_field"), rewardData);
    }
}

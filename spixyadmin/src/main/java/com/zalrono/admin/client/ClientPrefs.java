/*
 * Builds a client config spec with sections for chat, tab list, effects and quest tracker, and
 * offers typed getters and setters over it. The static block builds SPEC exactly once. SPEC must
 * be registered as a client config so the values are loaded from and written to a file. Every
 * setter writes its change to disk right away instead of waiting for shutdown.
 */
package com.zalrono.admin.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Player-facing client preferences: chat renderer toggle, chat opacity and width,
 * tab-list toggle, effect toggles and the quest tracker position. Setters save immediately.
 */
public final class ClientPrefs {
    public static final ModConfigSpec SPEC;
    private static final ModConfigSpec.BooleanValue USE_VANILLA_CHAT;
    private static final ModConfigSpec.DoubleValue CHAT_OPACITY;
    private static final ModConfigSpec.IntValue CHAT_WIDTH;
    private static final ModConfigSpec.BooleanValue USE_VANILLA_TAB;
    private static final ModConfigSpec.BooleanValue FX_ANIM;
    private static final ModConfigSpec.BooleanValue FX_GLOW;
    private static final ModConfigSpec.BooleanValue FX_SOUNDS;
    private static final ModConfigSpec.IntValue QUEST_X;
    private static final ModConfigSpec.IntValue QUEST_Y;

    static {
        // push and pop nest keys in sections, so the file holds keys such as chat.opacity and
        // effects.glow. Each push needs a matching pop before the next section starts.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("chat");
        USE_VANILLA_CHAT = b.define("use_vanilla_chat", false);
        // The arguments are default, minimum and maximum. Opacity defaults to 0.85 within 0.30 to
        // 1.0, and width defaults to 180 within 140 to 260.
        CHAT_OPACITY = b.defineInRange("opacity", 0.85, 0.30, 1.0);
        CHAT_WIDTH = b.defineInRange("width", 180, 140, 260);
        b.pop();
        b.push("tab");
        USE_VANILLA_TAB = b.define("use_vanilla_tab", false);
        b.pop();
        b.push("effects");
        FX_ANIM = b.define("animations", true);
        FX_GLOW = b.define("glow", true);
        FX_SOUNDS = b.define("sounds", true);
        b.pop();
        b.push("quest_tracker");
        // Both tracker coordinates default to 10 and accept 0 to 2000.
        QUEST_X = b.defineInRange("left", 10, 0, 2000);
        QUEST_Y = b.defineInRange("top", 10, 0, 2000);
        b.pop();
        SPEC = b.build();
    }

    private ClientPrefs() {}

    public static boolean useVanillaChat() { return USE_VANILLA_CHAT.get(); }
    public static double chatOpacity() { return CHAT_OPACITY.get(); }
    public static int chatWidth() { return CHAT_WIDTH.get(); }
    public static boolean useVanillaTab() { return USE_VANILLA_TAB.get(); }
    public static boolean animations() { return FX_ANIM.get(); }
    public static boolean glow() { return FX_GLOW.get(); }
    public static boolean sounds() { return FX_SOUNDS.get(); }
    /** Saved position of the quest tracker. */
    public static int questHudX() { return QUEST_X.get(); }
    public static int questHudY() { return QUEST_Y.get(); }

    public static void setUseVanillaChat(boolean v) { USE_VANILLA_CHAT.set(v); USE_VANILLA_CHAT.save(); }
    public static void setUseVanillaTab(boolean v) { USE_VANILLA_TAB.set(v); USE_VANILLA_TAB.save(); }
    /**
     * Values are clamped to the spec's own ranges before they are set, so out-of-range input
     * stores the nearest limit. For example, setChatOpacity(1.4) stores 1.0 and setChatWidth(100)
     * stores 140.
     */
    public static void setChatOpacity(double v) { CHAT_OPACITY.set(Math.max(0.30, Math.min(1.0, v))); CHAT_OPACITY.save(); }
    public static void setChatWidth(int v) { CHAT_WIDTH.set(Math.max(140, Math.min(260, v))); CHAT_WIDTH.save(); }
    public static void setAnimations(boolean v) { FX_ANIM.set(v); FX_ANIM.save(); }
    public static void setGlow(boolean v) { FX_GLOW.set(v); FX_GLOW.save(); }
    public static void setSounds(boolean v) { FX_SOUNDS.set(v); FX_SOUNDS.save(); }
}

/*
 * Holds territory claim settings as an immutable record, with a shared default and a shorter
 * constructor that fills in the HUD and border-rendering fields. Every construction path ends in
 * the compact constructor, which clamps opacity and render distance; borderRgb turns the hex color
 * string into a 24-bit RGB int.
 */
package com.zalrono.admin.territory.core.config;

/** Territory claim settings: limits, mode, creation Y, border rendering. */
public record ClaimConfig(
        int maxClaimsPerPlayer,
        long maxAreaPerClaim,
        ClaimMode claimMode,
        int minClaimY,
        int maxClaimY,
        String claimTool,
        boolean pvpInClaim,
        boolean explosionsInClaim,
        boolean showBorders,
        String borderColor,
        String welcomeMessage,
        boolean protectWilderness,
        boolean showSelectionHud,
        double borderOpacity,
        int borderRenderDistance
) {
    public static final ClaimConfig DEFAULT = new ClaimConfig(
            3, 2500L, ClaimMode.FULL_COLUMN, -64, 320,
            "minecraft:wooden_axe", false, false,
            true, "#35c8ff",
            "Добро пожаловать!", false,
            true, 0.04, 192);

    /** Constructor using default selection HUD and border rendering settings. */
    public ClaimConfig(int maxClaimsPerPlayer, long maxAreaPerClaim, ClaimMode claimMode, int minClaimY,
                       int maxClaimY, String claimTool, boolean pvpInClaim, boolean explosionsInClaim,
                       boolean showBorders, String borderColor, String welcomeMessage, boolean protectWilderness) {
        this(maxClaimsPerPlayer, maxAreaPerClaim, claimMode, minClaimY, maxClaimY, claimTool,
                pvpInClaim, explosionsInClaim, showBorders, borderColor, welcomeMessage,
                protectWilderness, true, 0.04, 192);
    }

    public ClaimConfig {
        // NaN or infinite values fall back to 0.04; others clamp to 0..0.20, so 0.5 becomes 0.20.
        borderOpacity = Double.isFinite(borderOpacity) ? Math.max(0.0, Math.min(0.20, borderOpacity)) : 0.04;
        // Clamps to 32..256, so 10 becomes 32 and 500 becomes 256.
        borderRenderDistance = Math.max(32, Math.min(256, borderRenderDistance));
    }

    /** 0xRRGGBB from {@link #borderColor}, or a default color. */
    public int borderRgb() {
        // A null or empty color string, or non-hex text, throws here and lands in the catch.
        try {
            String hex = borderColor.startsWith("#") ? borderColor.substring(1) : borderColor;
            // The mask keeps only the low 24 bits, so "#35c8ff" gives 0x35C8FF and "FF35C8FF" also
            // gives 0x35C8FF.
            return (int) (Long.parseLong(hex, 16) & 0xFFFFFFL);
        } catch (RuntimeException e) {
            return 0x7C5CFF;
        }
    }
}

/*
 * Draws a text panel centred near the bottom of the HUD after each GUI render, guiding claim
 * selection from the server's latest selection update and the client's territory-mode flag. The
 * event handler only forwards to draw, which is public and can also be called directly. Lines are
 * picked by mode and by which selection points exist, wrapped to the panel width, then drawn over
 * a filled background with a status-coloured top strip.
 */
package com.zalrono.admin.territory.client.render;

import com.zalrono.admin.territory.client.ClientClaimData;
import com.zalrono.admin.territory.client.KeyBindings;
import com.zalrono.admin.territory.client.WandVisuals;
import com.zalrono.admin.territory.platform.net.packet.S2CSelectionUpdate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Selection feedback while a player holds the claim wand: the dimensions of the area they are selecting
 * plus a status (first/second point, ready, invalid) reflecting the server's {@link S2CSelectionUpdate}.
 */
@EventBusSubscriber(modid = "spixyadmin", value = Dist.CLIENT)
public final class SelectionHud {
    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        draw(event.getGuiGraphics());
    }

    public static void draw(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.screen != null || mc.options.hideGui || mc.getDebugOverlay().showDebugScreen()) return;
        if (!ClientClaimData.serverLicensed()) return; // no feedback without a licensed server

        S2CSelectionUpdate sel = ClientClaimData.selection();
        boolean holdingWand = mc.player.getMainHandItem().is(Items.WOODEN_AXE);
        // Without the wooden axe in hand the panel stays up only while at least one selection
        // point is set.
        if (!holdingWand && (sel == null || (!sel.hasA && !sel.hasB))) return;
        // Outside territory mode, show how to enter it.
        boolean territoryMode = WandVisuals.active();

        List<Component> lines = new ArrayList<>();
        if (!territoryMode) {
            lines.add(Component.translatable("spixyadmin.territory.wand.enter", KeyBindings.MODE.getTranslatedKeyMessage()));
        } else if (sel == null || !sel.hasA) {
            lines.add(Component.translatable("spixyadmin.territory.wand.first"));
        } else if (!sel.hasB) {
            lines.add(Component.translatable("spixyadmin.territory.wand.second"));
        } else {
            // Bounds are inclusive, so size is max minus min plus one, computed in long so extreme
            // coordinates cannot overflow; minX 10 and maxX 19 give width 10.
            long width = (long) sel.maxX - sel.minX + 1L;
            long depth = (long) sel.maxZ - sel.minZ + 1L;
            lines.add(Component.translatable(sel.valid ? "spixyadmin.territory.wand.ready" : "spixyadmin.territory.wand.invalid", width, depth));
            lines.add(Component.translatable("spixyadmin.territory.wand.confirm", KeyBindings.OPEN.getTranslatedKeyMessage()));
        }
        if (territoryMode) lines.add(Component.translatable("spixyadmin.territory.wand.exit",
                KeyBindings.MODE.getTranslatedKeyMessage(), KeyBindings.CLEAR.getTranslatedKeyMessage()));

        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        int maxW = Math.min(sw - 24, 380);

        // Wrap every line to the chip width so long text never spills past the frame.
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (Component c : lines) {
            // Wrapping is 24 px narrower than the panel to leave the 12 px inset on each side that
            // the text is drawn with.
            wrapped.addAll(mc.font.split(c, maxW - 24));
        }
        int textW = maxW;
        int rowH = 12;
        // Two wrapped rows give 18 + 24 = 42 px, and the panel's bottom edge sits 63 px above the
        // screen bottom.
        int height = 18 + wrapped.size() * rowH;
        int x = (sw - textW) / 2;
        int y = sh - 63 - height;

        // The alternate accent colour appears only when the server reports a complete box that is
        // not valid.
        int borderColor = (sel != null && sel.hasBox && !sel.valid) ? -885114 : -13252353;
        g.fill(x, y, x + textW, y + height, -435152605);
        g.fill(x, y, x + textW, y + 2, borderColor); // top accent = status at a glance

        int ty = y + 10;
        for (var ln : wrapped) {
            g.drawString(mc.font, ln, x + 12, ty, -1643018, false);
            ty += rowH;
        }
    }
}

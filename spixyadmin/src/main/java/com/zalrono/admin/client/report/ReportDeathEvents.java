/*
 * Draws a report card over the death screen while ClientReportData has an offer, and opens
 * ReportScreen when its button is left-clicked. The render handler recomputes the button rectangle
 * every frame into the shared static fields and then sets btnValid. The click handler hit-tests
 * against those same fields, so a click only counts after at least one frame has drawn the card.
 */
package com.zalrono.admin.client.report;

import com.zalrono.admin.client.screen.Theme;
import com.zalrono.admin.client.screen.Ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "spixyadmin", value = Dist.CLIENT)
public final class ReportDeathEvents {

    private ReportDeathEvents() {}

    private static final int CARD_W = 260, CARD_H = 32;
    /**
     * Button rectangle shared between the render and click handlers; both handlers run on the
     * client GUI path.
     */
    private static int bx, by, bw, bh;
    private static boolean btnValid;

    @SubscribeEvent
    public static void onDeathRender(ScreenEvent.Render.Post e) {
        // Reset before any early return, so a frame without the card (no offer left) disables
        // clicks on the stale rectangle.
        btnValid = false;
        if (!(e.getScreen() instanceof DeathScreen)) return;
        if (!ClientReportData.hasOffer()) return;
        Theme.apply("zalrono_neon", 9063935, 3524863);
        GuiGraphics g = e.getGuiGraphics();
        Font font = Minecraft.getInstance().font;
        int w = e.getScreen().width, h = e.getScreen().height;

        int x = (w - CARD_W) / 2;
        // Example: with h = 240, y = 60 + 72 - 32 - 10 = 90.
        int y = h / 4 + 72 - CARD_H - 10;
        Ui.panel(g, x, y, CARD_W, CARD_H, 1f);

        Ui.icon(g, Ui.Icon.DEATH, x + 10, y + 9, 14, Theme.DANGER, 1f);
        Component killed = Component.translatable("spixyadmin.report.killed_by", ClientReportData.killerName());
        g.drawString(font, killed, x + 30, y + 12, Theme.argb(1f, Theme.TEXT), false);

        Component cta = Component.translatable("spixyadmin.report.cta");
        bw = font.width(cta) + 16;
        bh = 18;
        // Right-aligned 8 px inside the card; with bh = 18 and CARD_H = 32 the button sits 7 px
        // below the card top.
        bx = x + CARD_W - bw - 8;
        by = y + (CARD_H - bh) / 2;
        boolean hot = Ui.inside(e.getMouseX(), e.getMouseY(), bx, by, bw, bh);
        Ui.button(g, font, bx, by, bw, bh, cta, hot ? 1f : 0f, 1f, true, true);
        btnValid = true;
    }

    @SubscribeEvent
    public static void onDeathClick(ScreenEvent.MouseButtonPressed.Pre e) {
        if (!(e.getScreen() instanceof DeathScreen)) return;
        if (!btnValid || e.getButton() != 0 || !ClientReportData.hasOffer()) return;
        if (!Ui.inside(e.getMouseX(), e.getMouseY(), bx, by, bw, bh)) return;
        Minecraft.getInstance().setScreen(new ReportScreen(e.getScreen()));
        // Cancelling stops the death screen from also handling this click.
        e.setCanceled(true);
    }
}

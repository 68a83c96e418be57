/*
 * A form for reporting the killer named by ClientReportData: the player picks one of four reasons,
 * may type a comment, and then sends or cancels, returning to the previous screen either way.
 * Every rectangle comes from the cardX/rowY/btn helpers, so render and mouseClicked hit-test
 * exactly what is drawn. Sending emits C2SReport only while ClientAdminData.serverV4() holds and
 * an offer is still present, then consumes that offer.
 */
package com.zalrono.admin.client.report;

import com.mojang.blaze3d.platform.InputConstants;
import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.client.screen.Anim;
import com.zalrono.admin.client.screen.Theme;
import com.zalrono.admin.client.screen.Ui;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SReport;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ReportScreen extends Screen {

    private final Screen previous;
    /**
     * Index into REASON_KEYS, sent as a byte; it starts at 0, so the first reason is preselected.
     */
    private int selectedReason;
    private EditBox comment;
    private long openedAt;

    public ReportScreen(Screen previous) {
        super(Component.translatable("spixyadmin.report.title", ClientReportData.killerName()));
        this.previous = previous;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    protected void init() {
        openedAt = Anim.now();
        int x = (width - CARD_W) / 2;
        int y = (height - CARD_H) / 2;
        // Placed at cardY + 136, inside the 24 px card drawn at cardY + 132 in render; the box has
        // no border, so that card acts as its frame.
        comment = new EditBox(font, x + 14, y + 136, CARD_W - 28, 16, Component.translatable("spixyadmin.report.comment_hint"));
        comment.setMaxLength(120);
        comment.setBordered(false);
        comment.setTextColor(Theme.TEXT);
        comment.setHint(Component.translatable("spixyadmin.report.comment_hint"));
        addRenderableWidget(comment);
        // Focus goes to the comment so typing needs no click; Enter is still caught by keyPressed
        // and sends.
        setFocused(comment);
    }

    private static final String[] REASON_KEYS = {
            "spixyadmin.report.reason.cheats",
            "spixyadmin.report.reason.grief",
            "spixyadmin.report.reason.insult",
            "spixyadmin.report.reason.other"
    };

    private static final int CARD_W = 300;
    private static final int CARD_H = 190;

    private int cardX() { return (width - CARD_W) / 2; }
    private int cardY() { return (height - CARD_H) / 2; }
    private int rowX() { return cardX() + 14; }
    private int rowW() { return CARD_W - 28; }
    private static final int ROW_H = 22, ROW_GAP = 4;
    /**
     * Each row step is 26 px: row 3 starts at cardY + 110 and ends at cardY + 132, exactly where
     * the comment card begins.
     */
    private int rowY(int i) { return cardY() + 32 + i * (ROW_H + ROW_GAP); }
    private int btnY() { return cardY() + CARD_H - 32; }
    /**
     * rowW is 272, so each button is (272 - 8) / 2 = 132 px wide and Cancel starts 140 px right of
     * Send.
     */
    private int btnW() { return (rowW() - 8) / 2; }
    private int sendX() { return rowX(); }
    private int cancelX() { return rowX() + btnW() + 8; }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        Theme.apply("zalrono_neon", 9063935, 3524863);
        renderBackground(g, mx, my, pt);

        // Both curves run over 120 ms. Because easeOutBack overshoots slightly past 1, the scale
        // goes from 0.94 to just above 1.00 and then settles at 1.00. With animations off, the
        // card appears at full size and opacity.
        float pop = Theme.FX_ANIMATIONS ? Anim.easeOutBack(Anim.progress(openedAt, 120)) : 1f;
        float a = Theme.FX_ANIMATIONS ? Anim.easeOutCubic(Anim.progress(openedAt, 120)) : 1f;
        int cx = cardX(), cy = cardY();
        int pcx = cx + CARD_W / 2, pcy = cy + CARD_H / 2;
        // The card is scaled about its centre (translate, scale, translate back), and push/pop
        // keeps the transform off later drawing. Hit tests use the unscaled rectangles.
        g.pose().pushPose();
        g.pose().translate(pcx, pcy, 0);
        g.pose().scale(0.94f + 0.06f * pop, 0.94f + 0.06f * pop, 1f);
        g.pose().translate(-pcx, -pcy, 0);

        Ui.panel(g, cx, cy, CARD_W, CARD_H, a);
        Component title = Component.translatable("spixyadmin.report.title", ClientReportData.killerName());
        g.drawString(font, title, cx + CARD_W / 2 - font.width(title) / 2, cy + 12,
                Theme.argb(a, Theme.TEXT), false);

        for (int i = 0; i < REASON_KEYS.length; i++) drawReasonRow(g, i, mx, my, a);

        Ui.card(g, cx + 14, cy + 132, CARD_W - 28, 24, a, false);

        boolean hSend = Ui.inside(mx, my, sendX(), btnY(), btnW(), 20);
        boolean hCancel = Ui.inside(mx, my, cancelX(), btnY(), btnW(), 20);
        Ui.button(g, font, sendX(), btnY(), btnW(), 20,
                Component.translatable("spixyadmin.report.send"), hSend ? 1f : 0f, a, true, true);
        Ui.button(g, font, cancelX(), btnY(), btnW(), 20,
                Component.translatable("spixyadmin.report.cancel"), hCancel ? 1f : 0f, a, false, true);

        // Widgets are drawn here, inside the scaled pose, so the comment box grows with the card.
        for (var w : renderables) w.render(g, mx, my, pt);
        g.pose().popPose();
    }

    private void drawReasonRow(GuiGraphics g, int i, int mx, int my, float a) {
        int x = rowX(), y = rowY(i), w = rowW();
        boolean sel = i == selectedReason;
        boolean hot = Ui.inside(mx, my, x, y, w, ROW_H);
        Ui.card(g, x, y, w, ROW_H, a, sel);
        // A selected row gets a 2 px accent bar on its left edge; only unselected rows show the
        // faint hover overlay.
        if (sel) {
            Ui.fillRounded(g, x, y, 2, ROW_H, 1, Theme.argb(a, Theme.ACCENT));
        } else if (hot) {
            Ui.fillRounded(g, x, y, w, ROW_H, 4, Theme.argb(a * 0.05f, Theme.ACCENT));
        }
        Ui.fillRounded(g, x + 8, y + 7, 8, 8, 2, Theme.argb(a, reasonColor(i)));
        Component c = Component.translatable(REASON_KEYS[i]);
        g.drawString(font, c, x + 24, y + 7, Theme.argb(a, sel ? Theme.TEXT : Theme.TEXT_DIM), false);
    }

    private static int reasonColor(int i) {
        return switch (i) {
            case 0 -> Theme.DANGER;
            case 1 -> Theme.WARN;
            case 2 -> Theme.ACCENT2;
            // Index 3 (other) and anything higher fall back to dim text colour.
            default -> Theme.TEXT_DIM;
        };
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0) {
            for (int i = 0; i < REASON_KEYS.length; i++) {
                if (Ui.inside(mx, my, rowX(), rowY(i), rowW(), ROW_H)) {
                    selectedReason = i;
                    // Returning true stops the click from reaching super, so a row click does not
                    // move focus.
                    return true;
                }
            }
            if (Ui.inside(mx, my, sendX(), btnY(), btnW(), 20)) { sendReport(); return true; }
            if (Ui.inside(mx, my, cancelX(), btnY(), btnW(), 20)) { close(); return true; }
        }
        // Clicks that miss the rows and buttons go to super, which lets the comment box take focus
        // and place the cursor.
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int code, int scan, int mods) {
        // Enter sends from anywhere on the screen, even while the comment is being edited.
        if (code == InputConstants.KEY_RETURN || code == InputConstants.KEY_NUMPADENTER) {
            sendReport();
            return true;
        }
        return super.keyPressed(code, scan, mods);
    }

    private void sendReport() {
        String c = comment == null ? "" : comment.getValue().trim();
        // Trimmed, then cut to the same 120-character limit set on the box.
        if (c.length() > 120) c = c.substring(0, 120);
        // If either check fails, nothing is sent but the screen still closes.
        if (ClientAdminData.serverV4() && ClientReportData.hasOffer()) {
            Net.toServer(new C2SReport(ClientReportData.offerId(), (byte) selectedReason, c));
            ClientReportData.consume();
        }
        close();
    }

    private void close() {
        if (minecraft != null) minecraft.setScreen(previous);
    }

    /**
     * Escape reaches onClose, so it returns to the previous screen instead of closing all screens.
     */
    @Override public void onClose() { close(); }
}

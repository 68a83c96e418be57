/*
 * Base screen for the player quest views: a subclass's build() calls the helpers here, which lay
 * content out top to bottom by advancing cursor, register widgets in placed and queue deferred
 * draw callbacks in paint. rebuild() clears all of that, reruns build(), derives maxScroll from
 * where cursor ended, then position() shifts scrolling widgets by scroll and hides any that leave
 * the top..bottom band. render() draws the panel chrome, then the paint callbacks and scrolling
 * widgets inside a scissor, then the fixed widgets, scrollbar, footer status and reward tooltips.
 * submit() sends an edit tagged with the revision captured at construction, and render() watches
 * ClientAdminData for the reply and returns to the parent screen on a save. The static helpers
 * turn rewards, durations and goals into display Components.
 */
package com.zalrono.admin.client.adventure;

import com.mojang.blaze3d.platform.InputConstants;
import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.client.ClientPrefs;
import com.zalrono.admin.client.screen.PanelBackdrop;
import com.zalrono.admin.client.screen.PanelLayout;
import com.zalrono.admin.client.screen.Theme;
import com.zalrono.admin.client.screen.Ui;
import com.zalrono.admin.core.adventure.Adventure;
import com.zalrono.admin.core.adventure.AdventurePayload;
import com.zalrono.admin.core.adventure.AdventureTime;
import com.zalrono.admin.platform.adventure.RewardItems;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SAdventure;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Shared scaffold for the player quest screens. It renders the Zalrono shell
 * itself and reuses {@link PanelBackdrop}/{@link PanelLayout}.
 */
public abstract class AdventureUi extends Screen {
    /**
     * Screen restored by onClose and after a successful save.
     */
    protected final Screen parent;
    private final PanelBackdrop backdrop = new PanelBackdrop();
    /**
     * Read once when the screen object is created (0 when there is no state) and sent with every
     * submit, so later rebuilds keep reporting the revision the screen opened on.
     */
    private final long editRevision = ClientAdventure.state == null
            ? 0
            : ClientAdventure.state.revision();

    /**
     * Panel rectangle from PanelLayout, set in init.
     */
    protected int x;
    protected int y;
    protected int w;
    protected int h;
    /**
     * top and bottom bound the scrolling body band in screen coordinates; content positions are
     * stored unscrolled and have scroll subtracted when drawn.
     */
    protected int top;
    protected int bottom;
    /**
     * Next free content y while build() runs; its final value sets maxScroll.
     */
    protected int cursor;
    protected int scroll;
    protected int maxScroll;
    /**
     * Draw callbacks run in list order inside the body scissor each frame; card() inserts at index
     * 0 so its background lands under everything queued before it.
     */
    private final List<Consumer<GuiGraphics>> paint = new ArrayList<>();

    /**
     * baseY is the unscrolled y; body widgets scroll and are clipped to the band, non-body widgets
     * (the back button) stay fixed in the header.
     */
    private record Placed(AbstractWidget widget, int baseY, boolean body) {
    }

    private final List<Placed> placed = new ArrayList<>();

    /**
     * Hover area, in content coordinates, that shows the reward item's tooltip.
     */
    private record RewardHint(ItemStack stack, int y, int height) {
    }

    private final List<RewardHint> rewardHints = new ArrayList<>();

    protected AdventureUi(Screen parent, Component title) {
        super(title);
        this.parent = parent;
    }

    /**
     * Prefixes the key, so tr("back") looks up "spixyadmin.adventure.back".
     */
    public static Component tr(String key, Object... args) {
        return Component.translatable("spixyadmin.adventure." + key, args);
    }

    public static Component text(String encoded) {
        return encoded.startsWith("@spixyadmin.")
                ? Component.translatable(encoded.substring(1))
                : Component.literal(encoded);
    }

    @Override
    public void removed() {
        backdrop.close();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    /**
     * Body starts 70 px below the panel top when a tab row is shown, else 44; bottom leaves 36 px
     * for the footer. Layout then comes from rebuild().
     */
    @Override
    protected void init() {
        PanelLayout l = PanelLayout.fit(width, height);
        this.w = l.width();
        this.h = l.height();
        this.x = l.x();
        this.y = l.y();
        this.top = y + (hasTabs() ? 70 : 44);
        this.bottom = y + h - 36;
        rebuild();
    }

    /**
     * Read only in init, so it decides the body top for the screen's whole layout.
     */
    protected boolean hasTabs() {
        return false;
    }

    /**
     * Subclasses add content here through the layout helpers; cursor already sits at top + 8.
     */
    protected abstract void build();

    /**
     * Remembers the focused widget by index and label, rebuilds everything, and refocuses the
     * widget at the same index only if it is visible and still carries the same label, so focus
     * does not land on a different control when the content changes shape.
     */
    protected final void rebuild() {
        int focused = -1;
        for (int i = 0; i < placed.size(); i++) {
            if (placed.get(i).widget == getFocused()) {
                focused = i;
            }
        }

        String focusedLabel = getFocused() instanceof AbstractWidget focusedWidget
                ? focusedWidget.getMessage().getString() : "";
        clearWidgets();
        paint.clear();
        placed.clear();
        rewardHints.clear();
        this.cursor = top + 8;
        // Registered first, so it is always index 0 in placed, and as non-body so it stays in the
        // header regardless of scroll.
        button(x + w - 68, y + 9, 58, tr("back"), this::onClose, false, false);
        build();
        // E.g. bottom 300 and cursor ending at 350 give maxScroll 60; content that fits gives 0.
        // Clamping scroll keeps the reader's position across rebuilds unless the content got
        // shorter.
        this.maxScroll = Math.max(0, cursor - bottom + 10);
        this.scroll = Math.min(scroll, maxScroll);
        position();
        if (focused >= 0 && focused < placed.size()) {
            AbstractWidget widget = placed.get(focused).widget;
            if (widget.visible && widget.getMessage().getString().equals(focusedLabel)) {
                setFocused(widget);
            }
        }
    }

    /**
     * Buttons are 22 px tall. They are added with addWidget only, so the Screen does not draw them
     * itself; render() draws them so body ones can be clipped. top is stored as the unscrolled
     * base y.
     */
    protected Button button(int left, int top, int width, Component label, Runnable action,
                            boolean primary, boolean body) {
        Button b = new Button(left, top, width, 22, label, p -> action.run(), supplier -> supplier.get()) {
            @Override
            public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
                Ui.button(g, font, getX(), getY(), getWidth(), getHeight(), getMessage(),
                        isHoveredOrFocused() ? 1 : 0, 1, primary, active);
            }
        };
        addWidget(b);
        placed.add(new Placed(b, top, body));
        return b;
    }

    /**
     * Full-width body button; the 28 px advance is its 22 px height plus a 6 px gap.
     */
    protected void rowButton(Component label, Runnable action, boolean primary) {
        button(x + 14, cursor, w - 28, label, action, primary, true);
        cursor += 28;
    }

    /**
     * Button width fits the wider of the two labels plus 34 px for the mark and padding; the title
     * wraps in what is left. E.g. 3 wrapped lines with a 9 px font give 2*12+9 = 33, so the row is
     * max(28, 41) = 41 tall, and icon, text and button are centred in it.
     */
    protected void cardHeader(String iconItem, Component title, boolean tracked, Runnable toggle) {
        int iconX = x + 24;
        int buttonWidth = toggle == null ? 0
                : Math.max(font.width(tr("track")), font.width(tr("tracked"))) + 34;
        int textWidth = Math.max(30, w - 74 - (buttonWidth == 0 ? 0 : buttonWidth + 12));
        List<FormattedCharSequence> lines = font.split(title, textWidth);
        int blockHeight = (Math.max(1, lines.size()) - 1) * 12 + font.lineHeight;
        int rowHeight = Math.max(28, blockHeight + 8);
        int rowTop = cursor;
        icon(iconItem, iconX, rowTop + (rowHeight - 16) / 2);
        int textTop = rowTop + (rowHeight - blockHeight) / 2;
        paint.add(g -> {
            int lineY = textTop - scroll;
            for (FormattedCharSequence line : lines) {
                // Each line is drawn only when it lies wholly inside the band; lines partly
                // scrolled out are skipped rather than cut.
                if (lineY >= top && lineY + font.lineHeight <= bottom) {
                    g.drawString(font, line, iconX + 26, lineY, 0xff000000 | Theme.TEXT, false);
                }
                lineY += 12;
            }
        });
        if (toggle != null) {
            trackButton(x + w - 24 - buttonWidth, rowTop + (rowHeight - 24) / 2, buttonWidth, tracked, toggle);
        }
        cursor += rowHeight + 8;
    }

    /**
     * The label and colours depend on tracked at creation, so the caller must rebuild after
     * toggling for the button to change.
     */
    private void trackButton(int left, int y, int width, boolean tracked, Runnable toggle) {
        Component label = tr(tracked ? "tracked" : "track");
        Button b = new Button(left, y, width, 24, label, p -> toggle.run(), supplier -> supplier.get()) {
            private final String[] mark = {
                    ".....#.....", ".....#.....", "....###....", "###########", ".#########.",
                    "..#######..", "...#####...", "..#######..", "..###.###..", ".##.....##.", ".#.......#."
            };

            @Override
            public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
                // Hover uses the accent border, tracked a blend toward it, otherwise the plain
                // border.
                boolean hot = isHoveredOrFocused();
                int edge = hot ? Theme.ACCENT2 : tracked
                        ? Theme.mix(Theme.BORDER, Theme.ACCENT2, 0.45f) : Theme.BORDER;
                Ui.fillRounded(g, getX(), getY(), getWidth(), getHeight(), 2, 0xff000000 | edge);
                Ui.fillRounded(g, getX() + 1, getY() + 1, getWidth() - 2, getHeight() - 2, 1,
                        0xff000000 | Theme.mix(Theme.PANEL_TOP, Theme.BTN_HOT, hot ? 0.7f : 0.25f));
                int colour = 0xff000000
                        | (tracked ? Theme.ACCENT2 : hot ? Theme.TEXT : Theme.TEXT_DIM);
                for (int row = 0; row < mark.length; row++) {
                    for (int col = 0; col < mark[row].length(); col++) {
                        if (mark[row].charAt(col) != '#') {
                            continue;
                        }
                        // A '#' cell is an outline cell when it sits on the grid edge or has a '.'
                        // above, below, left or right; the edge tests short-circuit first, so
                        // neighbour indices never leave the grid. Untracked draws only outline
                        // cells, tracked fills every '#'.
                        boolean outline = row == 0 || row == mark.length - 1 || col == 0 || col == mark[row].length() - 1
                                || mark[row - 1].charAt(col) == '.' || mark[row + 1].charAt(col) == '.'
                                || mark[row].charAt(col - 1) == '.' || mark[row].charAt(col + 1) == '.';
                        if (tracked || outline) {
                            // Each cell is one pixel, with the grid starting 9 px right and 6 px
                            // down from the button corner.
                            g.fill(getX() + 9 + col, getY() + 6 + row,
                                    getX() + 10 + col, getY() + 7 + row, colour);
                        }
                    }
                }
                g.drawString(font, label, getX() + 26, getY() + (getHeight() - font.lineHeight) / 2,
                        0xff000000 | Theme.TEXT, false);
            }
        };
        b.setTooltip(Tooltip.create(tr(tracked ? "untrack" : "track_hint")));
        addWidget(b);
        placed.add(new Placed(b, y, true));
    }

    /**
     * With no items and no XP only the "none" line appears. If the item cannot be resolved a
     * warning is shown and the method returns before the XP line.
     */
    protected void rewards(Adventure.Prize prize) {
        if (prize.count() == 0 && prize.xp() == 0) {
            paragraph(tr("reward_none"), Theme.TEXT_DIM);
            return;
        }
        paragraph(tr("rewards"), Theme.TEXT_DIM);
        if (prize.count() > 0) {
            ItemStack stack;
            try {
                stack = RewardItems.stack(prize, Minecraft.getInstance().level.registryAccess());
            } catch (RuntimeException unknownItem) {
                paragraph(tr("reward_unknown"), Theme.WARN);
                return;
            }
            // The icon sits at the row's top while the text starts 4 px lower, to the right of the
            // icon at x + 50.
            int iconY = cursor;
            paint.add(g -> {
                if (iconY - scroll >= top && iconY - scroll + 16 <= bottom) {
                    g.renderItem(stack, x + 24, iconY - scroll);
                }
            });
            cursor += 4;
            int textHeight = paragraph(tr("reward_item_line", stack.getHoverName(), prize.count()),
                    Theme.TEXT, x + 50, w - 74);
            // Pads the row to at least 21 px (4 + 17); a one-line name gives height 17 and adds
            // nothing. The hint covers the same height for the tooltip.
            cursor += Math.max(0, 17 - textHeight);
            rewardHints.add(new RewardHint(stack, iconY, Math.max(21, textHeight)));
        }
        if (prize.xp() > 0) {
            paragraph(tr("xp_points", prize.xp()), Theme.ACCENT2);
        }
    }

    /**
     * Limits above 128 chars get a 64 px multi-line box (advance 72); shorter ones a 20 px
     * single-line box (advance 28). The listener is attached after setValue, so filling in the
     * initial value does not report a change.
     */
    protected AbstractWidget field(String labelKey, String value, int maxLength, Consumer<String> responder) {
        paragraph(tr(labelKey), Theme.TEXT_DIM);
        int fieldY = cursor;
        if (maxLength > 128) {
            MultiLineEditBox text = new MultiLineEditBox(font, x + 15, fieldY, w - 30, 64,
                    Component.empty(), tr(labelKey));
            text.setCharacterLimit(maxLength);
            text.setValue(value);
            text.setValueListener(responder);
            addWidget(text);
            placed.add(new Placed(text, fieldY, true));
            cursor += 72;
            return text;
        }
        EditBox box = new EditBox(font, x + 15, fieldY, w - 30, 20, tr(labelKey));
        box.setMaxLength(maxLength);
        box.setValue(value);
        box.setResponder(responder);
        addWidget(box);
        placed.add(new Placed(box, fieldY, true));
        cursor += 28;
        return box;
    }

    /**
     * Two labels side by side, each wrapped to half the width: cursor is reset for the second
     * label and then set to the lower of the two, so both boxes share one row below the taller
     * label. Boxes accept at most 5 characters.
     */
    protected void numberPair(String xKey, String xValue, Consumer<String> xResponder,
                              String zKey, String zValue, Consumer<String> zResponder) {
        int leftY = cursor;
        int wide = (w - 40) / 2;
        paragraph(tr(xKey), Theme.TEXT_DIM, x + 16, wide);
        int rowBottom = cursor;
        cursor = leftY;
        paragraph(tr(zKey), Theme.TEXT_DIM, x + 24 + wide, wide);
        cursor = Math.max(cursor, rowBottom);
        List<String> keys = List.of(xKey, zKey);
        List<String> values = List.of(xValue, zValue);
        List<Consumer<String>> responders = List.of(xResponder, zResponder);
        for (int i = 0; i < keys.size(); i++) {
            EditBox box = new EditBox(font, x + 15 + i * (wide + 10), cursor, wide, 20, tr(keys.get(i)));
            box.setMaxLength(5);
            box.setValue(values.get(i));
            box.setResponder(responders.get(i));
            addWidget(box);
            placed.add(new Placed(box, cursor, true));
        }
        cursor += 28;
    }

    protected int paragraph(Component message, int colour) {
        return paragraph(message, colour, x + 24, w - 48);
    }

    /**
     * Returns the vertical space used, e.g. two wrapped lines take 2*12 + 5 = 29; an empty message
     * still reserves one line.
     */
    protected int paragraph(Component message, int colour, int left, int width) {
        List<FormattedCharSequence> lines = font.split(message, Math.max(30, width));
        int y = cursor;
        int height = Math.max(1, lines.size()) * 12;
        paint.add(g -> {
            int drawY = y - scroll;
            for (FormattedCharSequence line : lines) {
                if (drawY >= top && drawY + font.lineHeight <= bottom) {
                    g.drawString(font, line, left, drawY, 0xff000000 | colour, false);
                }
                drawY += 12;
            }
        });
        cursor += height + 5;
        return height + 5;
    }

    /**
     * top and bottom are content coordinates, so it is normally called after the card's content
     * has been built and cursor is known.
     */
    protected void card(int top, int bottom, boolean tracked) {
        paint.add(0, g -> {
            int border = tracked ? Theme.mix(Theme.BORDER, Theme.ACCENT2, 0.45f) : Theme.BORDER;
            Ui.fillRounded(g, x + 8, top - scroll, w - 16, bottom - top, 2, 0xff000000 | border);
            Ui.fillRounded(g, x + 9, top - scroll + 1, w - 18, bottom - top - 2, 1,
                    0xff000000 | Theme.mix(Theme.PANEL_BOT, Theme.FIELD, 0.55f));
        });
    }

    /**
     * A zero target draws an empty bar instead of dividing by zero; the current time is passed so
     * the bar can animate.
     */
    protected void progress(int current, int target) {
        int barY = cursor;
        paint.add(g -> Ui.progressBar(g, x + 24, barY - scroll, w - 48, 5,
                target == 0 ? 0 : (float) current / target, 1, Theme.ACCENT2, System.currentTimeMillis()));
        cursor += 12;
    }

    /**
     * The id is parsed every frame; an unparsable or unregistered id draws nothing.
     */
    protected void icon(String item, int iconX, int iconY) {
        paint.add(g -> {
            ResourceLocation id = ResourceLocation.tryParse(item);
            if (iconY - scroll >= top && iconY - scroll + 16 <= bottom && id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                g.renderItem(new ItemStack(BuiltInRegistries.ITEM.get(id)), iconX, iconY - scroll);
            }
        });
    }

    /**
     * Shown below the body unless a recent adventure result is overriding it in render().
     */
    protected void footer(Component message) {
        footer = message;
    }

    private Component footer = Component.empty();
    /**
     * Zero means no save is waiting for a reply.
     */
    private long submittedAt;
    private boolean dragging;

    protected void beforeRender() {
        // Hook for subclasses, called at the start of every frame.
    }

    /**
     * A null value sends an empty string. pack is used only as a size check; when it rejects the
     * JSON a message is shown and nothing is sent.
     */
    protected void submit(C2SAdventure.Op op, String subject, Object value) {
        String json = value == null ? "" : ClientAdventure.JSON.toJson(value);
        try {
            AdventurePayload.pack(json);
        } catch (IllegalArgumentException tooLarge) {
            footer(Component.translatable("spixyadmin.result.adventure_reward_size"));
            return;
        }
        submittedAt = System.currentTimeMillis();
        Net.toServer(new C2SAdventure(op, editRevision, subject, json));
        footer(tr("saving"));
    }

    private void position() {
        for (Placed p : placed) {
            int y = p.body ? p.baseY - scroll : p.baseY;
            p.widget.setY(y);
            p.widget.visible = !p.body || (y >= top && y + p.widget.getHeight() <= bottom);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Only a result stamped at or after this submit counts. A successful "adventure_saved"
        // closes to the parent; any other result just clears the pending flag and is shown in the
        // footer.
        if (submittedAt > 0 && ClientAdminData.lastResultAt >= submittedAt) {
            submittedAt = 0;
            if (ClientAdminData.lastResultOk && ClientAdminData.lastResultCode.equals("adventure_saved")) {
                minecraft.setScreen(parent);
                return;
            }
        }

        // The hook may switch screens; drawing stops if it did.
        beforeRender();
        if (minecraft.screen != this) {
            return;
        }

        // Repositioned every frame so widgets follow scroll changes made anywhere.
        position();
        Theme.apply("zalrono_neon", 0x8A4DFF, 0x35C8FF);
        Theme.FX_ANIMATIONS = ClientPrefs.animations();
        Theme.FX_GLOW = ClientPrefs.glow();
        renderBackground(g, mouseX, mouseY, partial);
        backdrop.render(g, partial);
        Ui.panel(g, x, y, w, h, 1);
        // Eight segments across the top edge; dividing by 7 makes the last one reach the second
        // accent colour fully.
        for (int i = 0; i < 8; i++) {
            g.fill(x + 8 + (w - 16) * i / 8, y + 1,
                    x + 8 + (w - 16) * (i + 1) / 8, y + 2,
                    0xff000000 | Theme.mix(Theme.ACCENT, Theme.ACCENT2, i / 7f));
        }
        Ui.icon(g, Ui.Icon.COMPASS, x + 14, y + 11, 14, Theme.ACCENT2, 1);
        // Truncated to w - 116 so it does not run under the back button.
        g.drawString(font, font.plainSubstrByWidth(title.getString(), w - 116), x + 36, y + 14,
                0xff000000 | Theme.TEXT, false);
        g.fill(x + 10, top - 3, x + w - 10, top - 2, 0xff000000 | Theme.BORDER);

        // Callbacks draw first and body widgets after, so widgets sit on top and both are clipped
        // to the band.
        g.enableScissor(x + 8, top, x + w - 8, bottom);
        for (Consumer<GuiGraphics> item : paint) {
            item.accept(g);
        }
        for (Placed p : placed) {
            if (p.body && p.widget.visible) {
                p.widget.render(g, mouseX, mouseY, partial);
            }
        }
        g.disableScissor();
        for (Placed p : placed) {
            if (!p.body) {
                p.widget.render(g, mouseX, mouseY, partial);
            }
        }
        Ui.scrollbar(g, x + w - 6, top, bottom, scroll, maxScroll, 1);
        Component status = footer;
        // A result with an "adventure_" code from the last 5 seconds replaces the footer text; at
        // most two wrapped lines are drawn.
        if (System.currentTimeMillis() - ClientAdminData.lastResultAt < 5000
                && ClientAdminData.lastResultCode.startsWith("adventure_")) {
            status = Component.translatable("spixyadmin.result." + ClientAdminData.lastResultCode);
        }
        List<FormattedCharSequence> lines = font.split(status, w - 30);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            g.drawString(font, lines.get(i), x + 15, y + h - 28 + i * 12,
                    0xff000000 | Theme.TEXT_DIM, false);
        }

        // Drawn last so tooltips overlay everything; only rows fully inside the band respond.
        for (RewardHint hint : rewardHints) {
            int rowY = hint.y - scroll;
            if (rowY >= top && rowY + hint.height <= bottom && mouseX >= x + 24
                    && mouseX < x + w - 24 && mouseY >= rowY && mouseY < rowY + hint.height) {
                g.renderTooltip(font, hint.stack, mouseX, mouseY);
            }
        }
    }

    /**
     * A visible multi-line box under the mouse whose text overflows it gets the wheel first;
     * otherwise the body scrolls 30 px per unit, e.g. scroll 100 with sy 1 becomes 70, clamped to
     * 0..maxScroll.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        for (Placed p : placed) {
            if (p.widget instanceof MultiLineEditBox text && p.widget.visible && text.isMouseOver(mx, my)
                    && text.getInnerHeight() > text.getHeight() - 8
                    && text.mouseScrolled(mx, my, sx, sy)) {
                return true;
            }
        }
        if (mx >= x && mx < x + w && my >= top && my < bottom) {
            scroll = (int) Math.max(0, Math.min(maxScroll, scroll - sy * 30));
            position();
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The rightmost 10 px of the panel act as the scrollbar when there is something to scroll;
        // a left click there starts a drag.
        if (button == 0 && maxScroll > 0 && mx >= x + w - 10 && mx <= x + w
                && my >= top && my <= bottom) {
            dragging = true;
            dragScroll(my);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    private void dragScroll(double mouseY) {
        // Maps the mouse proportionally: with top 100, bottom 300 and maxScroll 400, a mouse at y
        // 200 gives scroll 200.
        scroll = (int) Math.max(0, Math.min(maxScroll, (mouseY - top) / (bottom - top) * maxScroll));
        position();
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            dragScroll(my);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        dragging = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // A page is the band height minus 20, so consecutive pages overlap by 20 px.
        if (key == InputConstants.KEY_PAGEUP || key == InputConstants.KEY_PAGEDOWN) {
            int step = key == InputConstants.KEY_PAGEDOWN ? 1 : -1;
            scroll = Math.max(0, Math.min(maxScroll, scroll + step * (bottom - top - 20)));
            position();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    /**
     * One-line form of rewards(): item and XP joined by " · ". An unresolvable item returns only
     * the "unknown" text, dropping any XP.
     */
    public static Component reward(Adventure.Prize prize) {
        MutableComponent text = Component.empty();
        if (prize.count() > 0) {
            try {
                ItemStack stack = RewardItems.stack(prize, Minecraft.getInstance().level.registryAccess());
                text.append(tr("reward_item_line", stack.getHoverName(), prize.count()));
            } catch (RuntimeException unknownItem) {
                return tr("reward_unknown");
            }
        }
        if (prize.xp() > 0) {
            if (prize.count() > 0) {
                text.append(" · ");
            }
            text.append(tr("xp_points", prize.xp()));
        }
        return prize.count() == 0 && prize.xp() == 0 ? tr("reward_none") : text;
    }

    /**
     * Under a minute shows a fixed phrase; otherwise milliseconds become seconds, e.g. 90_000
     * becomes 90, and seconds are left out.
     */
    public static Component remaining(long millis) {
        return millis < 60_000 ? tr("under_minute") : duration(millis / 1_000, false, true);
    }

    public static Component duration(long totalSeconds, boolean secondsForMinutes) {
        return duration(totalSeconds, secondsForMinutes, false);
    }

    /**
     * Zero parts are skipped and seconds count only when secondsForMinutes is set. For the "ru_ru"
     * language AdventureTime.plural picks the key form, else 1 is "one" and anything larger
     * "many". In the remaining form a minutes part of form "one" gets "_remaining", e.g.
     * "time_minutes_one_remaining". With nothing appended the result is "time_seconds_many" with
     * 0.
     */
    private static Component duration(long totalSeconds, boolean secondsForMinutes, boolean complete) {
        AdventureTime time = AdventureTime.ofSeconds(totalSeconds);
        MutableComponent text = Component.empty();
        boolean russian = Minecraft.getInstance().getLanguageManager().getSelected().equals("ru_ru");
        long[] values = {time.days(), time.hours(), time.minutes(), secondsForMinutes ? time.seconds() : 0};
        String[] units = {"days", "hours", "minutes", "seconds"};
        for (int i = 0; i < values.length; i++) {
            if (values[i] <= 0) {
                continue;
            }
            // After the first part the siblings list is non-empty, so parts after it are separated
            // by a space.
            if (!text.getSiblings().isEmpty()) {
                text.append(" ");
            }
            String form = russian ? AdventureTime.plural(values[i])
                    : values[i] == 1 ? "one" : "many";
            String suffix = complete && i == 2 && form.equals("one") ? "_remaining" : "";
            text.append(tr("time_" + units[i] + "_" + form + suffix, values[i]));
        }
        return text.getSiblings().isEmpty() ? tr("time_seconds_many", 0) : text;
    }

    /**
     * Play-time goals show both numbers through AdventureTime.clock; other kinds show raw counts.
     */
    public static Component progressText(Adventure.Goal goal, int progress) {
        return goal.kind() == Adventure.Kind.PLAY_TIME
                ? tr("progress", AdventureTime.clock(progress), AdventureTime.clock(goal.amount()))
                : tr("progress", progress, goal.amount());
    }

    public static Component goal(Adventure.Goal goal) {
        return switch (goal.kind()) {
            case VISIT -> tr("goal_visit", goal.x(), goal.y(), goal.z(), goal.radius());
            case PLAY_TIME -> tr("goal_time", duration(goal.amount(), true));
            // These kinds have no target or amount, so only the kind's own label is shown.
            case HOME, READ, CLAIM_CREATE, CLAN_MEMBER -> tr("kind_" + goal.kind().name().toLowerCase(Locale.ROOT));
            default -> tr("goal", tr("kind_" + goal.kind().name().toLowerCase(Locale.ROOT)),
                    targetName(goal), goal.amount());
        };
    }

    /**
     * Known block tags map to fixed labels; otherwise the id is looked up in the registry matching
     * the goal kind, and anything unmatched is shown as the raw target text.
     */
    private static Component targetName(Adventure.Goal goal) {
        if (goal.target().equals("#minecraft:logs")) {
            return tr("logs");
        }
        for (String ore : List.of("coal", "copper", "iron")) {
            if (goal.target().equals("#minecraft:" + ore + "_ores")) {
                return tr("ore_" + ore);
            }
        }
        ResourceLocation id = ResourceLocation.tryParse(goal.target());
        if (id != null) {
            if (goal.kind() == Adventure.Kind.BREAK && BuiltInRegistries.BLOCK.containsKey(id)) {
                return BuiltInRegistries.BLOCK.get(id).getName();
            }
            if (goal.kind() == Adventure.Kind.KILL && BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                return BuiltInRegistries.ENTITY_TYPE.get(id).getDescription();
            }
            if ((goal.kind() == Adventure.Kind.CRAFT || goal.kind() == Adventure.Kind.CONSUME)
                    && BuiltInRegistries.ITEM.containsKey(id)) {
                return new ItemStack(BuiltInRegistries.ITEM.get(id)).getHoverName();
            }
        }
        return Component.literal(goal.target());
    }

}

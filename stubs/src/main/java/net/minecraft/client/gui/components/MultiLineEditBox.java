// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A multi-line text area: typing inserts at the cursor, Enter starts a new line, Backspace/Delete
 * remove, arrows and Home/End move. The text is wrapped to the width and scrolls with the wheel.
 */
public class MultiLineEditBox extends AbstractWidget {
    private static final int PADDING = 4;

    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;
    private int cursor;
    private double scrollAmount;
    private Consumer<String> valueListener = s -> {};

    /**
     * A click does not move the cursor in this stub, because onClick is the empty inherited one.
     * Minecraft moves the cursor to the clicked point.
     */
    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public void setCharacterLimit(int limit) {
        if (limit < 0) throw new IllegalArgumentException("Character limit cannot be negative");
        characterLimit = limit;
    }

    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        cursor = value.length();
        valueListener.accept(value);
    }

    public String getValue() {
        return value;
    }

    public void setValueListener(Consumer<String> listener) {
        valueListener = listener;
    }

    private List<FormattedCharSequence> lines() {
        return font.split(Component.literal(value), width - PADDING * 2);
    }

    /** Height of the wrapped text. */
    public int getInnerHeight() {
        return lines().size() * font.lineHeight;
    }

    private double maxScroll() {
        return Math.max(0, getInnerHeight() - (height - PADDING * 2));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!visible) return false;
        scrollAmount = Math.max(0, Math.min(maxScroll(), scrollAmount - scrollY * font.lineHeight / 2.0));
        return true;
    }

    private void insert(String text) {
        StringBuilder allowed = new StringBuilder();
        for (char c : text.toCharArray()) if (c == '\n' || (c != '\u00a7' && c >= ' ' && c != 127)) allowed.append(c);
        int room = characterLimit - value.length();
        String add = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        if (add.isEmpty()) return;
        value = value.substring(0, cursor) + add + value.substring(cursor);
        cursor += add.length();
        valueListener.accept(value);
    }

    private void delete(int count) {
        int from = Math.max(0, Math.min(cursor, cursor + count));
        int to = Math.min(value.length(), Math.max(cursor, cursor + count));
        if (from == to) return;
        value = value.substring(0, from) + value.substring(to);
        cursor = from;
        valueListener.accept(value);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!visible || !isFocused()) return false;
        insert(String.valueOf(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused()) return false;
        // Up and Down are not handled here, while Minecraft moves the cursor a line up or down
        // with them. The Ctrl shortcuts for selection and the clipboard are missing too.
        switch (keyCode) {
            case 257, 335 -> insert("\n");
            case 259 -> delete(-1);
            case 261 -> delete(1);
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 268 -> cursor = cursor == 0 ? 0 : value.lastIndexOf('\n', cursor - 1) + 1;
            case 269 -> {
                int end = value.indexOf('\n', cursor);
                cursor = end < 0 ? value.length() : end;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The wrapped lines inside the box, or the placeholder while it is empty and unfocused. */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF000000);
        if (value.isEmpty() && !isFocused()) {
            graphics.drawString(font, placeholder, getX() + PADDING, getY() + PADDING, 0xCCE0E0E0, false);
            return;
        }
        // Unlike Minecraft, this stub draws no cursor, no scroll bar and no character count under
        // a box that has a limit.
        graphics.enableScissor(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1);
        int y = getY() + PADDING - (int) scrollAmount;
        for (FormattedCharSequence line : lines()) {
            graphics.drawString(font, line, getX() + PADDING, y, 0xFFE0E0E0, false);
            y += font.lineHeight;
        }
        graphics.disableScissor();
    }
}

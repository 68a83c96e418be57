// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;

/**
 * Completion of command names for a text field. While the field holds "/" and part of one word,
 * and suggestions are allowed, the commands the server announced that start with that word are
 * listed above the field: Tab or a click completes, Up/Down and the wheel choose, Escape hides.
 */
public class CommandSuggestions {
    private static final int ROW_HEIGHT = 12;

    private final Minecraft minecraft;
    private final EditBox input;
    private final Font font;
    private final int lineStartOffset;
    private final int suggestionLineLimit;
    private final boolean anchorToBottom;
    private final int fillColor;
    private boolean allowSuggestions;
    private List<String> suggestions = List.of();
    private int selected;

    public CommandSuggestions(Minecraft minecraft, Screen screen, EditBox input, Font font, boolean commandsOnly,
                              boolean onlyShowIfCursorPastError, int lineStartOffset, int suggestionLineLimit,
                              boolean anchorToBottom, int fillColor) {
        // The screen, commandsOnly and onlyShowIfCursorPastError arguments are ignored in this
        // stub, while Minecraft keeps them and uses them when parsing and showing errors.
        this.minecraft = minecraft;
        this.input = input;
        this.font = font;
        this.lineStartOffset = lineStartOffset;
        this.suggestionLineLimit = suggestionLineLimit;
        this.anchorToBottom = anchorToBottom;
        this.fillColor = fillColor;
    }

    public void setAllowSuggestions(boolean allow) {
        allowSuggestions = allow;
        if (!allow) suggestions = List.of();
    }

    /** Recomputes the list for the field's current text. */
    public void updateCommandInfo() {
        suggestions = List.of();
        selected = 0;
        String text = input.getValue();
        ClientPacketListener connection = minecraft.getConnection();
        // Only a slash followed by part of one word gets suggestions here. Minecraft parses the
        // whole line with Brigadier and also suggests arguments after the first word.
        if (!allowSuggestions || connection == null || !text.startsWith("/") || text.contains(" ")) return;
        String typed = text.substring(1);
        List<String> found = new ArrayList<>();
        for (String name : connection.knownCommands) {
            if (name.startsWith(typed) && !name.equals(typed)) found.add(name);
        }
        found.sort(null);
        suggestions = found;
    }

    private int shown() {
        return Math.min(suggestions.size(), suggestionLineLimit);
    }

    private int rowX() {
        return input.getX() + lineStartOffset;
    }

    private int rowY(int row) {
        return anchorToBottom ? input.getY() - 3 - (shown() - row) * ROW_HEIGHT : input.getY() + input.getHeight() + 3 + row * ROW_HEIGHT;
    }

    private int rowWidth() {
        int w = 0;
        for (String s : suggestions) w = Math.max(w, font.width("/" + s));
        return w + 2;
    }

    /** First shown row, so the chosen one stays in view. */
    private int firstRow() {
        return Math.max(0, Math.min(selected - shown() + 1, suggestions.size() - shown()));
    }

    private void complete(int index) {
        input.setValue("/" + suggestions.get(index) + " ");
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY) {
        int first = firstRow();
        for (int row = 0; row < shown(); row++) {
            int index = first + row;
            int y = rowY(row);
            graphics.fill(rowX() - 1, y, rowX() + rowWidth(), y + ROW_HEIGHT, fillColor);
            graphics.drawString(font, "/" + suggestions.get(index), rowX(), y + 2, index == selected ? 0xFFFFFF00 : 0xFFAAAAAA, true);
        }
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (suggestions.isEmpty()) return false;
        switch (keyCode) {
            case 258 -> complete(selected);
            case 265 -> selected = (selected - 1 + suggestions.size()) % suggestions.size();
            case 264 -> selected = (selected + 1) % suggestions.size();
            case 256 -> suggestions = List.of();
            default -> {
                return false;
            }
        }
        return true;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int first = firstRow();
        for (int row = 0; row < shown(); row++) {
            int y = rowY(row);
            if (mouseX >= rowX() - 1 && mouseX < rowX() + rowWidth() && mouseY >= y && mouseY < y + ROW_HEIGHT) {
                complete(first + row);
                return true;
            }
        }
        return false;
    }

    public boolean mouseScrolled(double delta) {
        if (suggestions.isEmpty()) return false;
        int step = delta > 0 ? -1 : delta < 0 ? 1 : 0;
        selected = Math.max(0, Math.min(suggestions.size() - 1, selected + step));
        return true;
    }
}

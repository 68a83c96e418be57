// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** The vanilla chat line: Enter sends the text (a leading "/" makes it a command) and closes. */
public class ChatScreen extends Screen {
    private final String initial;
    private EditBox input;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
        input.setMaxLength(256);
        input.setBordered(false);
        input.setValue(initial);
        input.setCanLoseFocus(false);
        addRenderableWidget(input);
        setInitialFocus(input);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (super.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (keyCode == 257 || keyCode == 335) {
            handleChatInput(input.getValue());
            minecraft.setScreen(null);
            return true;
        }
        return false;
    }

    /** Sends a non-blank line and remembers it in the chat history. */
    public void handleChatInput(String text) {
        String line = text.trim();
        if (line.isEmpty() || minecraft.player == null) return;
        minecraft.gui.getChat().addRecentChat(line);
        if (line.startsWith("/")) minecraft.player.connection.sendCommand(line.substring(1));
        else minecraft.player.connection.sendChat(line);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}

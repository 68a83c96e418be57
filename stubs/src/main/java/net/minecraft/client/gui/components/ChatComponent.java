// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** The chat log on the HUD and the history of lines the player sent. */
public class ChatComponent {
    private static final int MAX = 100;

    private final List<Component> messages = new ArrayList<>();
    private final List<String> recentChat = new ArrayList<>();

    public synchronized void addMessage(Component message) {
        messages.add(message);
        if (messages.size() > MAX) messages.remove(0);
    }

    /** Oldest first. */
    public synchronized List<Component> getMessages() {
        return new ArrayList<>(messages);
    }

    /** A line the player sent; repeating the last one is not stored again. */
    public synchronized void addRecentChat(String message) {
        if (recentChat.isEmpty() || !recentChat.get(recentChat.size() - 1).equals(message)) {
            recentChat.add(message);
            if (recentChat.size() > MAX) recentChat.remove(0);
        }
    }
}

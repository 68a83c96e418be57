// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.network.chat;

/** What clicking a piece of text does. */
public class ClickEvent {
    public enum Action {
        OPEN_URL
    }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }
}

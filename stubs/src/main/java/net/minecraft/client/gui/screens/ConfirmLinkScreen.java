// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Asks before opening a web link; the link is shown as the message. */
public class ConfirmLinkScreen extends ConfirmScreen {
    /**
     * Only yes and no here; Minecraft's link screen also offers copying.
     */
    public ConfirmLinkScreen(Consumer<Boolean> callback, String url, boolean trusted) {
        super(callback, Component.translatable(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"), Component.literal(url));
        this.yesButton = Component.translatable("chat.link.open");
        this.noButton = Component.translatable("gui.cancel");
    }

    /** Opens the question now; yes opens the link, and either answer goes back to lastScreen. */
    public static void confirmLinkNow(Screen lastScreen, String url, boolean trusted) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(new ConfirmLinkScreen(open -> {
            if (open) Util.getPlatform().openUri(url);
            minecraft.setScreen(lastScreen);
        }, url, trusted));
    }
}

// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client's side of its connection to a server: the player list it was sent, the command
 * names the server offers, the system lines it receives, and the chat lines and commands the
 * player sends, handed to the host's handlers, which pass them on to the server.
 */
public class ClientPacketListener {
    private final Connection connection;
    private final Map<UUID, PlayerInfo> listedPlayers = new LinkedHashMap<>();
    /** Root command names the server announced (host fills). */
    public final Set<String> knownCommands = new ConcurrentSkipListSet<>();
    /** Host: receives each chat line sent. */
    public volatile Consumer<String> chatHandler = line -> {};
    /** Host: receives each command sent, without the "/". */
    public volatile Consumer<String> commandHandler = command -> {};

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public synchronized Collection<PlayerInfo> getListedOnlinePlayers() {
        return new ArrayList<>(listedPlayers.values());
    }

    /** Host: a player appears on the list (replacing an earlier entry for the same id). */
    public synchronized void addPlayer(PlayerInfo info) {
        listedPlayers.put(info.getProfile().getId(), info);
    }

    /** Host: a player leaves the list. */
    public synchronized void removePlayer(UUID id) {
        listedPlayers.remove(id);
    }

    public void sendChat(String message) {
        chatHandler.accept(message);
    }

    public void sendCommand(String command) {
        commandHandler.accept(command);
    }

    /**
     * Host: a system line from the server reaches the client. On the Render thread
     * ClientChatReceivedEvent.System is posted; unless cancelled, the (possibly changed) line goes
     * to the action bar (overlay) or the chat.
     */
    public void handleSystemChat(Component message, boolean overlay) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            ClientChatReceivedEvent.System event = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(message, overlay));
            if (event.isCanceled()) return;
            if (overlay) minecraft.gui.setOverlayMessage(event.getMessage(), false);
            else minecraft.gui.getChat().addMessage(event.getMessage());
        });
    }
}

// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

/** A boss bar shown to the players added to it while it is visible. */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player) && visible) send(player, true);
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player) && visible) send(player, false);
    }

    public void removeAllPlayers() {
        for (ServerPlayer player : Set.copyOf(players)) removePlayer(player);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (visible == this.visible) return;
        this.visible = visible;
        for (ServerPlayer player : players) send(player, visible);
    }

    public Collection<ServerPlayer> getPlayers() {
        return Collections.unmodifiableSet(players);
    }

    private void send(ServerPlayer player, boolean add) {
        // A player with no connection is skipped here, where Minecraft sends on the connection
        // without this check.
        if (player.connection == null) return;
        player.connection.send(add ? ClientboundBossEventPacket.createAddPacket(this)
                : ClientboundBossEventPacket.createRemovePacket(getId()));
    }
}

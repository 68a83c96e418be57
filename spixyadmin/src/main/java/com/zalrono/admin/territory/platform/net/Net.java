/*
 * Sets up the territory payload channel and registers every message type on it, each with its
 * encoder, decoder, handler and allowed direction. Each type gets a numeric id from a shared
 * counter in the order of the registerMessage calls, so both sides must run the same sequence.
 * Server code pushes messages to one player through send, which skips players without a
 * connection. Client code uses toServer. register must run during payload registration, before
 * anything is sent.
 */
package com.zalrono.admin.territory.platform.net;

import com.zalrono.admin.platform.net.neoforge.PayloadChannel;
import com.zalrono.admin.territory.platform.net.packet.C2SAdmin;
import com.zalrono.admin.territory.platform.net.packet.C2SCreateRegion;
import com.zalrono.admin.territory.platform.net.packet.C2SRegionAction;
import com.zalrono.admin.territory.platform.net.packet.C2SRequest;
import com.zalrono.admin.territory.platform.net.packet.C2SSelectPoint;
import com.zalrono.admin.territory.platform.net.packet.S2CLicense;
import com.zalrono.admin.territory.platform.net.packet.S2CPlayerList;
import com.zalrono.admin.territory.platform.net.packet.S2CRegions;
import com.zalrono.admin.territory.platform.net.packet.S2CResult;
import com.zalrono.admin.territory.platform.net.packet.S2CSelectionUpdate;
import com.zalrono.admin.territory.platform.net.packet.S2CSharedSelections;
import com.zalrono.admin.territory.platform.net.packet.TerritorySettings;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** The territory payload channel. */
public final class Net {
    private Net() {}

    /** Protocol version of the territory channel. */
    private static final String VERSION = "3";

    /**
     * The channel is named "territories" and carries VERSION. That version has to change whenever
     * the message set or its layout changes.
     */
    public static final PayloadChannel CHANNEL = new PayloadChannel("territories", VERSION);

    /**
     * Ids count up from 0 in call order: Snapshot gets 0, Save 1, the client-to-server requests 2
     * to 6, and the server-to-client updates 7 to 12. Inserting or reordering a registerMessage
     * call therefore shifts the ids of every message after it.
     */
    private static int idx = 0;

    public static void register(RegisterPayloadHandlersEvent event) {
        CHANNEL.begin(event);
        // TerritorySettings travels in both directions. Snapshot goes to the client and Save comes
        // back to the server, so each is registered with its own direction.
        CHANNEL.registerMessage(idx++, TerritorySettings.Snapshot.class, TerritorySettings.Snapshot::encode,
                TerritorySettings.Snapshot::decode, TerritorySettings.Snapshot::handle,
                Optional.of(PayloadChannel.Direction.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(idx++, TerritorySettings.Save.class, TerritorySettings.Save::encode,
                TerritorySettings.Save::decode, TerritorySettings.Save::handle,
                Optional.of(PayloadChannel.Direction.PLAY_TO_SERVER));
        // The next five registrations are client-to-server requests. Each one is decoded and
        // handled on the server.
        CHANNEL.registerMessage(idx++, C2SSelectPoint.class, C2SSelectPoint::encode, C2SSelectPoint::decode,
                C2SSelectPoint::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_SERVER));
        CHANNEL.registerMessage(idx++, C2SCreateRegion.class, C2SCreateRegion::encode, C2SCreateRegion::decode,
                C2SCreateRegion::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_SERVER));
        CHANNEL.registerMessage(idx++, C2SRegionAction.class, C2SRegionAction::encode, C2SRegionAction::decode,
                C2SRegionAction::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_SERVER));
        CHANNEL.registerMessage(idx++, C2SRequest.class, C2SRequest::encode, C2SRequest::decode,
                C2SRequest::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_SERVER));
        CHANNEL.registerMessage(idx++, C2SAdmin.class, C2SAdmin::encode, C2SAdmin::decode,
                C2SAdmin::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_SERVER));
        // From here on, every message flows from the server to the client.
        CHANNEL.registerMessage(idx++, S2CSelectionUpdate.class, S2CSelectionUpdate::encode, S2CSelectionUpdate::decode,
                S2CSelectionUpdate::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(idx++, S2CRegions.class, S2CRegions::encode, S2CRegions::decode,
                S2CRegions::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(idx++, S2CResult.class, S2CResult::encode, S2CResult::decode,
                S2CResult::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(idx++, S2CPlayerList.class, S2CPlayerList::encode, S2CPlayerList::decode,
                S2CPlayerList::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(idx++, S2CLicense.class, S2CLicense::encode, S2CLicense::decode,
                S2CLicense::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(idx++, S2CSharedSelections.class, S2CSharedSelections::encode, S2CSharedSelections::decode,
                S2CSharedSelections::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_CLIENT));
    }

    /**
     * A player whose connection field is null never reaches CHANNEL.send, so calling this for such
     * a player does nothing.
     */
    public static void send(ServerPlayer player, Object message) {
        if (player.connection != null) CHANNEL.send(player, message);
    }

    /**
     * No player is given; the message goes from the client over this channel and must be one of
     * the PLAY_TO_SERVER types.
     */
    public static void toServer(Object message) {
        CHANNEL.sendToServer(message);
    }
}

/*
 * Sets up one shared payload channel for every packet type registered here, and gives the rest of
 * the code one place to send through it. register binds each message class to its encode, decode
 * and handle methods, taking each index from the shared idx counter in call order. send pushes a
 * payload to one player with no check, while sendV2 to sendV5 first ask ClientProto for the level
 * that player reported and drop the payload for clients below the threshold. toServer sends a
 * payload the other way, to the server, over the same channel.
 */
package com.zalrono.admin.platform.net;

import com.zalrono.admin.platform.net.neoforge.PayloadChannel;
import com.zalrono.admin.platform.net.packet.C2SAdventure;
import com.zalrono.admin.platform.net.packet.C2SAnnounce;
import com.zalrono.admin.platform.net.packet.C2SChatSend;
import com.zalrono.admin.platform.net.packet.C2SClaimsAdmin;
import com.zalrono.admin.platform.net.packet.C2SClanDetails;
import com.zalrono.admin.platform.net.packet.C2SClanMutation;
import com.zalrono.admin.platform.net.packet.C2SClansAdmin;
import com.zalrono.admin.platform.net.packet.C2SDeathBack;
import com.zalrono.admin.platform.net.packet.C2SFriend;
import com.zalrono.admin.platform.net.packet.C2SGroup;
import com.zalrono.admin.platform.net.packet.C2SHello;
import com.zalrono.admin.platform.net.packet.C2SHome;
import com.zalrono.admin.platform.net.packet.C2SKitAction;
import com.zalrono.admin.platform.net.packet.C2SKitClaim;
import com.zalrono.admin.platform.net.packet.C2SOpen;
import com.zalrono.admin.platform.net.packet.C2SOptimization;
import com.zalrono.admin.platform.net.packet.C2SPerformance;
import com.zalrono.admin.platform.net.packet.C2SPlayerAction;
import com.zalrono.admin.platform.net.packet.C2SPlayerRefresh;
import com.zalrono.admin.platform.net.packet.C2SPunish;
import com.zalrono.admin.platform.net.packet.C2SRankAction;
import com.zalrono.admin.platform.net.packet.C2SRankConfig;
import com.zalrono.admin.platform.net.packet.C2SRefresh;
import com.zalrono.admin.platform.net.packet.C2SReport;
import com.zalrono.admin.platform.net.packet.C2SReportAction;
import com.zalrono.admin.platform.net.packet.C2SSave;
import com.zalrono.admin.platform.net.packet.C2SServerAction;
import com.zalrono.admin.platform.net.packet.C2SStaff;
import com.zalrono.admin.platform.net.packet.C2SSupport;
import com.zalrono.admin.platform.net.packet.C2STpa;
import com.zalrono.admin.platform.net.packet.C2SWorld;
import com.zalrono.admin.platform.net.packet.S2CAdventure;
import com.zalrono.admin.platform.net.packet.S2CAdventureDelta;
import com.zalrono.admin.platform.net.packet.S2CAnnounceState;
import com.zalrono.admin.platform.net.packet.S2CCaps;
import com.zalrono.admin.platform.net.packet.S2CChatMsg;
import com.zalrono.admin.platform.net.packet.S2CClaimsAdminState;
import com.zalrono.admin.platform.net.packet.S2CClaimsTools;
import com.zalrono.admin.platform.net.packet.S2CClanDetails;
import com.zalrono.admin.platform.net.packet.S2CClanMutationResult;
import com.zalrono.admin.platform.net.packet.S2CClanTools;
import com.zalrono.admin.platform.net.packet.S2CClansAdminState;
import com.zalrono.admin.platform.net.packet.S2CConfigSaveResult;
import com.zalrono.admin.platform.net.packet.S2CConsole;
import com.zalrono.admin.platform.net.packet.S2CHistory;
import com.zalrono.admin.platform.net.packet.S2CInventory;
import com.zalrono.admin.platform.net.packet.S2CKits;
import com.zalrono.admin.platform.net.packet.S2CKitsAvail;
import com.zalrono.admin.platform.net.packet.S2CLicense;
import com.zalrono.admin.platform.net.packet.S2CLog;
import com.zalrono.admin.platform.net.packet.S2CMonitor;
import com.zalrono.admin.platform.net.packet.S2CNotifications;
import com.zalrono.admin.platform.net.packet.S2CNotify;
import com.zalrono.admin.platform.net.packet.S2COptimization;
import com.zalrono.admin.platform.net.packet.S2CPanelState;
import com.zalrono.admin.platform.net.packet.S2CPerformance;
import com.zalrono.admin.platform.net.packet.S2CPlayerState;
import com.zalrono.admin.platform.net.packet.S2CPlayerStats;
import com.zalrono.admin.platform.net.packet.S2CPlayers;
import com.zalrono.admin.platform.net.packet.S2CPlayersEx;
import com.zalrono.admin.platform.net.packet.S2CPunishments;
import com.zalrono.admin.platform.net.packet.S2CRankDefs;
import com.zalrono.admin.platform.net.packet.S2CRankGrants;
import com.zalrono.admin.platform.net.packet.S2CRankPerks;
import com.zalrono.admin.platform.net.packet.S2CReportOffer;
import com.zalrono.admin.platform.net.packet.S2CReports;
import com.zalrono.admin.platform.net.packet.S2CResult;
import com.zalrono.admin.platform.net.packet.S2CRewardSample;
import com.zalrono.admin.platform.net.packet.S2CServerConfig;
import com.zalrono.admin.platform.net.packet.S2CServerInfo;
import com.zalrono.admin.platform.net.packet.S2CStaffList;
import com.zalrono.admin.platform.net.packet.S2CState;
import com.zalrono.admin.platform.net.packet.S2CTabRoster;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Central packet registration + send helpers. */
public final class Net {

    /**
     * Net holds only static state and methods and is not meant to be instantiated.
     */
    private Net() {}

    private static final String VERSION = "1";
    /**
     * The channel is named main and its version string is built from ClientProto.PROTOCOL by
     * string concatenation, so with PROTOCOL at 13 it is "13"; raising PROTOCOL changes this
     * string too, so the two values always move together.
     */
    public static final PayloadChannel CHANNEL = new PayloadChannel("main", ClientProto.PROTOCOL + "");

    /**
     * Shared counter that supplies the index argument of each registerMessage call; idx++ passes
     * the current value and then increments, so on a first call to register C2SOpen gets 0,
     * C2SSave 1, S2CState 2, and so on. Because indices come only from position, inserting,
     * removing or reordering a registration shifts the index of every message after it.
     */
    private static int idx = 0;

    /**
     * Registers 73 message types on CHANNEL in a fixed order during NeoForge's
     * RegisterPayloadHandlersEvent; C2S and S2C types are mixed within groups, and only their
     * position in this method sets their index.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // The channel is handed the event before any registerMessage call, so every registration
        // below goes to a channel that already has this event.
        CHANNEL.begin(event);
        // client -> server
        CHANNEL.registerMessage(idx++, C2SOpen.class, C2SOpen::encode, C2SOpen::decode, C2SOpen::handle);
        CHANNEL.registerMessage(idx++, C2SSave.class, C2SSave::encode, C2SSave::decode, C2SSave::handle);
        // server -> client
        CHANNEL.registerMessage(idx++, S2CState.class, S2CState::encode, S2CState::decode, S2CState::handle);
        CHANNEL.registerMessage(idx++, S2CResult.class, S2CResult::encode, S2CResult::decode, S2CResult::handle);
        CHANNEL.registerMessage(idx++, S2CLicense.class, S2CLicense::encode, S2CLicense::decode, S2CLicense::handle);

        // lazy-tab refresh + admin verbs
        CHANNEL.registerMessage(idx++, C2SRefresh.class, C2SRefresh::encode, C2SRefresh::decode, C2SRefresh::handle);
        CHANNEL.registerMessage(idx++, C2SPunish.class, C2SPunish::encode, C2SPunish::decode, C2SPunish::handle);
        CHANNEL.registerMessage(idx++, C2SWorld.class, C2SWorld::encode, C2SWorld::decode, C2SWorld::handle);
        CHANNEL.registerMessage(idx++, C2SStaff.class, C2SStaff::encode, C2SStaff::decode, C2SStaff::handle);
        CHANNEL.registerMessage(idx++, C2SClaimsAdmin.class, C2SClaimsAdmin::encode, C2SClaimsAdmin::decode, C2SClaimsAdmin::handle);
        CHANNEL.registerMessage(idx++, C2SClansAdmin.class, C2SClansAdmin::encode, C2SClansAdmin::decode, C2SClansAdmin::handle);
        // Counting from 0, this group's C2S types end with C2SClansAdmin at 10, so S2CCaps takes
        // 11 and the S2C state messages through S2CClansAdminState take 12 to 18.
        CHANNEL.registerMessage(idx++, S2CCaps.class, S2CCaps::encode, S2CCaps::decode, S2CCaps::handle);
        CHANNEL.registerMessage(idx++, S2CPanelState.class, S2CPanelState::encode, S2CPanelState::decode, S2CPanelState::handle);
        CHANNEL.registerMessage(idx++, S2CPlayers.class, S2CPlayers::encode, S2CPlayers::decode, S2CPlayers::handle);
        CHANNEL.registerMessage(idx++, S2CStaffList.class, S2CStaffList::encode, S2CStaffList::decode, S2CStaffList::handle);
        CHANNEL.registerMessage(idx++, S2CPunishments.class, S2CPunishments::encode, S2CPunishments::decode, S2CPunishments::handle);
        CHANNEL.registerMessage(idx++, S2CLog.class, S2CLog::encode, S2CLog::decode, S2CLog::handle);
        CHANNEL.registerMessage(idx++, S2CClaimsAdminState.class, S2CClaimsAdminState::encode, S2CClaimsAdminState::decode, S2CClaimsAdminState::handle);
        CHANNEL.registerMessage(idx++, S2CClansAdminState.class, S2CClansAdminState::encode, S2CClansAdminState::decode, S2CClansAdminState::handle);

        // client -> server
        CHANNEL.registerMessage(idx++, C2SHello.class, C2SHello::encode, C2SHello::decode, C2SHello::handle);
        CHANNEL.registerMessage(idx++, C2SPlayerAction.class, C2SPlayerAction::encode, C2SPlayerAction::decode, C2SPlayerAction::handle);
        CHANNEL.registerMessage(idx++, C2SServerAction.class, C2SServerAction::encode, C2SServerAction::decode, C2SServerAction::handle);

        // server -> client
        CHANNEL.registerMessage(idx++, S2CServerInfo.class, S2CServerInfo::encode, S2CServerInfo::decode, S2CServerInfo::handle);
        CHANNEL.registerMessage(idx++, S2CPlayersEx.class, S2CPlayersEx::encode, S2CPlayersEx::decode, S2CPlayersEx::handle);
        CHANNEL.registerMessage(idx++, S2CHistory.class, S2CHistory::encode, S2CHistory::decode, S2CHistory::handle);
        CHANNEL.registerMessage(idx++, S2CMonitor.class, S2CMonitor::encode, S2CMonitor::decode, S2CMonitor::handle);
        CHANNEL.registerMessage(idx++, S2CInventory.class, S2CInventory::encode, S2CInventory::decode, S2CInventory::handle);
        CHANNEL.registerMessage(idx++, S2CNotifications.class, S2CNotifications::encode, S2CNotifications::decode, S2CNotifications::handle);
        CHANNEL.registerMessage(idx++, S2CNotify.class, S2CNotify::encode, S2CNotify::decode, S2CNotify::handle);
        CHANNEL.registerMessage(idx++, S2CServerConfig.class, S2CServerConfig::encode, S2CServerConfig::decode, S2CServerConfig::handle);
        CHANNEL.registerMessage(idx++, S2CConsole.class, S2CConsole::encode, S2CConsole::decode, S2CConsole::handle);

        // player-detail refresh
        CHANNEL.registerMessage(idx++, C2SPlayerRefresh.class, C2SPlayerRefresh::encode, C2SPlayerRefresh::decode, C2SPlayerRefresh::handle);

        // player quick actions
        CHANNEL.registerMessage(idx++, C2SHome.class, C2SHome::encode, C2SHome::decode, C2SHome::handle);
        CHANNEL.registerMessage(idx++, C2SDeathBack.class, C2SDeathBack::encode, C2SDeathBack::decode, C2SDeathBack::handle);
        CHANNEL.registerMessage(idx++, C2SFriend.class, C2SFriend::encode, C2SFriend::decode, C2SFriend::handle);
        CHANNEL.registerMessage(idx++, C2STpa.class, C2STpa::encode, C2STpa::decode, C2STpa::handle);
        CHANNEL.registerMessage(idx++, C2SGroup.class, C2SGroup::encode, C2SGroup::decode, C2SGroup::handle);
        CHANNEL.registerMessage(idx++, C2SChatSend.class, C2SChatSend::encode, C2SChatSend::decode, C2SChatSend::handle);
        // The six player quick-action C2S types above hold 32 to 37, so S2CPlayerState is 38 and
        // S2CChatMsg 39.
        CHANNEL.registerMessage(idx++, S2CPlayerState.class, S2CPlayerState::encode, S2CPlayerState::decode, S2CPlayerState::handle);
        CHANNEL.registerMessage(idx++, S2CChatMsg.class, S2CChatMsg::encode, S2CChatMsg::decode, S2CChatMsg::handle);

        // reports + ranks
        CHANNEL.registerMessage(idx++, C2SReport.class, C2SReport::encode, C2SReport::decode, C2SReport::handle);
        CHANNEL.registerMessage(idx++, C2SReportAction.class, C2SReportAction::encode, C2SReportAction::decode, C2SReportAction::handle);
        CHANNEL.registerMessage(idx++, C2SRankAction.class, C2SRankAction::encode, C2SRankAction::decode, C2SRankAction::handle);
        CHANNEL.registerMessage(idx++, S2CPlayerStats.class, S2CPlayerStats::encode, S2CPlayerStats::decode, S2CPlayerStats::handle);
        CHANNEL.registerMessage(idx++, S2CReportOffer.class, S2CReportOffer::encode, S2CReportOffer::decode, S2CReportOffer::handle);
        CHANNEL.registerMessage(idx++, S2CReports.class, S2CReports::encode, S2CReports::decode, S2CReports::handle);
        CHANNEL.registerMessage(idx++, S2CRankDefs.class, S2CRankDefs::encode, S2CRankDefs::decode, S2CRankDefs::handle);
        CHANNEL.registerMessage(idx++, S2CRankGrants.class, S2CRankGrants::encode, S2CRankGrants::decode, S2CRankGrants::handle);
        CHANNEL.registerMessage(idx++, S2CTabRoster.class, S2CTabRoster::encode, S2CTabRoster::decode, S2CTabRoster::handle);
        // C2SRankConfig sits after the S2C types of its group at index 49, apart from
        // C2SRankAction at 42; moving it up beside C2SRankAction would renumber everything from 43
        // through 49.
        CHANNEL.registerMessage(idx++, C2SRankConfig.class, C2SRankConfig::encode, C2SRankConfig::decode, C2SRankConfig::handle);

        // kits + announcements
        CHANNEL.registerMessage(idx++, C2SKitAction.class,  C2SKitAction::encode,  C2SKitAction::decode,  C2SKitAction::handle);
        // Kits and announcements take indices 50 to 55, C2S types first, then S2CKits,
        // S2CKitsAvail and S2CAnnounceState.
        CHANNEL.registerMessage(idx++, C2SKitClaim.class,   C2SKitClaim::encode,   C2SKitClaim::decode,   C2SKitClaim::handle);
        CHANNEL.registerMessage(idx++, C2SAnnounce.class,   C2SAnnounce::encode,   C2SAnnounce::decode,   C2SAnnounce::handle);
        CHANNEL.registerMessage(idx++, S2CKits.class,       S2CKits::encode,       S2CKits::decode,       S2CKits::handle);
        CHANNEL.registerMessage(idx++, S2CKitsAvail.class,  S2CKitsAvail::encode,  S2CKitsAvail::decode,  S2CKitsAvail::handle);
        CHANNEL.registerMessage(idx++, S2CAnnounceState.class, S2CAnnounceState::encode, S2CAnnounceState::decode, S2CAnnounceState::handle);

        // rank perks + support
        CHANNEL.registerMessage(idx++, S2CRankPerks.class, S2CRankPerks::encode, S2CRankPerks::decode, S2CRankPerks::handle);
        // C2SSupport lands at 57, between S2CRankPerks at 56 and S2CConfigSaveResult at 58.
        CHANNEL.registerMessage(idx++, C2SSupport.class, C2SSupport::encode, C2SSupport::decode, C2SSupport::handle);

        // config-save result + claims tools
        CHANNEL.registerMessage(idx++, S2CConfigSaveResult.class, S2CConfigSaveResult::encode, S2CConfigSaveResult::decode, S2CConfigSaveResult::handle);
        CHANNEL.registerMessage(idx++, S2CClaimsTools.class,      S2CClaimsTools::encode,      S2CClaimsTools::decode,      S2CClaimsTools::handle);
        // clan details + performance + optimization, registered with an explicit direction
        CHANNEL.registerMessage(idx++, C2SClanDetails.class, C2SClanDetails::encode, C2SClanDetails::decode, C2SClanDetails::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_SERVER));
        CHANNEL.registerMessage(idx++, S2CClanDetails.class, S2CClanDetails::encode, S2CClanDetails::decode, S2CClanDetails::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(idx++, C2SClanMutation.class, C2SClanMutation::encode, C2SClanMutation::decode, C2SClanMutation::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_SERVER));
        CHANNEL.registerMessage(idx++, S2CClanMutationResult.class, S2CClanMutationResult::encode, S2CClanMutationResult::decode, S2CClanMutationResult::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(idx++, S2CClanTools.class, S2CClanTools::encode, S2CClanTools::decode, S2CClanTools::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(idx++, C2SPerformance.class, C2SPerformance::encode, C2SPerformance::decode, C2SPerformance::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_SERVER));
        CHANNEL.registerMessage(idx++, S2CPerformance.class, S2CPerformance::encode, S2CPerformance::decode, S2CPerformance::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(idx++, C2SOptimization.class, C2SOptimization::encode, C2SOptimization::decode, C2SOptimization::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_SERVER));
        CHANNEL.registerMessage(idx++, S2COptimization.class, S2COptimization::encode, S2COptimization::decode, S2COptimization::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_CLIENT));
        // adventure
        CHANNEL.registerMessage(idx++, C2SAdventure.class, C2SAdventure::encode, C2SAdventure::decode, C2SAdventure::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_SERVER));
        CHANNEL.registerMessage(idx++, S2CAdventure.class, S2CAdventure::encode, S2CAdventure::decode, S2CAdventure::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(idx++, S2CAdventureDelta.class, S2CAdventureDelta::encode, S2CAdventureDelta::decode, S2CAdventureDelta::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_CLIENT));
        // S2CRewardSample is the last registration and takes index 72, so a first call to register
        // leaves 73 messages indexed 0 to 72 and idx at 73.
        CHANNEL.registerMessage(idx++, S2CRewardSample.class, S2CRewardSample::encode, S2CRewardSample::decode, S2CRewardSample::handle, Optional.of(PayloadChannel.Direction.PLAY_TO_CLIENT));
    }

    /**
     * Sends with no protocol-level check; the sendVn helpers below are the gated versions. Unlike
     * them it does not test target for null and passes it straight to the channel.
     */
    public static void send(ServerPlayer target, Object payload) {
        CHANNEL.send(target, payload);
    }

    /** Send only if the target's client is on protocol ≥ 2. Silently drops packets for old clients. */
    public static void sendV2(ServerPlayer target, Object payload) {
        // ClientProto.supports returns false for a null target and for a player with no stored
        // level, since mark stores only versions of 2 or more and a missing entry reads as 0. A
        // client that reported 1 is never stored, so it counts as 0 here and the payload is
        // dropped without telling the caller.
        if (ClientProto.supports(target)) send(target, payload);
    }

    /** Send only if the target's client is on protocol ≥ 3. */
    public static void sendV3(ServerPlayer target, Object payload) {
        // Example: a client that reported 4 passes this check (4 >= 3) and the one in sendV4, but
        // sendV5 drops the payload for it.
        if (ClientProto.supportsV3(target)) send(target, payload);
    }

    /** Send only if the target's client is on protocol ≥ 4. */
    public static void sendV4(ServerPlayer target, Object payload) {
        // A client that reported 3 is dropped here (3 < 4) yet still receives payloads sent
        // through sendV2 and sendV3.
        if (ClientProto.supportsV4(target)) send(target, payload);
    }

    /** Send only if the target's client is on protocol ≥ 5. */
    public static void sendV5(ServerPlayer target, Object payload) {
        // A player removed with ClientProto.forget, or wiped by ClientProto.clear, reads as level
        // 0 again, so even a client that earlier reported 13 gets nothing from any sendVn helper
        // until it is marked again.
        if (ClientProto.supportsV5(target)) send(target, payload);
    }

    /**
     * Sends to the server through the channel's sendToServer; no ServerPlayer is involved and no
     * ClientProto level is checked for this direction.
     */
    public static void toServer(Object payload) {
        CHANNEL.sendToServer(payload);
    }
}

package com.zalrono.admin.client.chat;

import com.zalrono.admin.client.ClientPlayerData;
import com.zalrono.admin.client.ClientRankData;
import com.zalrono.admin.platform.net.packet.S2CChatMsg;
import com.zalrono.admin.platform.net.packet.S2CPlayerState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Client chat store: lines per channel (GLOBAL, LOCAL and one GROUP per group id), unread counts,
 * the active channel and the sent-message history. LOCAL and GROUP lines come from
 * {@link S2CChatMsg}; GLOBAL lines are the server's ordinary chat as the client receives it.
 * Everything here runs on the render thread.
 */
public final class ChatModel {
    private ChatModel() {}

    public enum Channel { GLOBAL, LOCAL, GROUP }

    /** Lines kept per channel; the oldest are dropped first. */
    private static final int MAX_LINES = 200;
    /** Sent messages kept for Up/Down. */
    private static final int MAX_HISTORY = 50;

    /** One received line. */
    public static final class Line {
        public final Channel ch;
        /** Group of a GROUP line, otherwise null. */
        public final UUID groupId;
        /** Sender of a LOCAL/GROUP line; null for GLOBAL lines (the text carries the sender). */
        public final UUID senderId;
        public final String senderName;
        public final Component text;
        /** True when the line names the local player and somebody else wrote it. */
        public final boolean mention;
        /** Client time of arrival (ms), for the HUD fade. */
        public final long receivedAt;

        Line(Channel ch, UUID groupId, UUID senderId, String senderName, Component text, boolean mention) {
            this.ch = ch;
            this.groupId = groupId;
            this.senderId = senderId;
            this.senderName = senderName;
            this.text = text;
            this.mention = mention;
            // Stamped when the line is built, which is when it arrives.
            this.receivedAt = System.currentTimeMillis();
        }

        /** GLOBAL lines as received; LOCAL/GROUP lines as {@code [RANK] Name: text}. */
        public Component display() {
            // A null sender name marks a GLOBAL line, shown unchanged.
            if (senderName == null) return text;
            MutableComponent out = Component.empty();
            if (senderId != null) out.append(ClientRankData.prefixComponent(senderId));
            return out.append(Component.literal(senderName + ": ")).append(text);
        }
    }

    /** Storage key: the channel plus the group id for GROUP (null otherwise). */
    private record Key(Channel ch, UUID groupId) {
        static Key of(Channel ch, UUID groupId) {
            // The group id is dropped outside GROUP, so all LOCAL or GLOBAL lines share one key
            // whatever group id they carried.
            return new Key(ch, ch == Channel.GROUP ? groupId : null);
        }
    }

    /**
     * Plain HashMaps and lists, relying on render-thread-only access.
     */
    private static final Map<Key, List<Line>> LINES = new HashMap<>();
    private static final Map<Key, Integer> UNREAD = new HashMap<>();
    private static final List<String> HISTORY = new ArrayList<>();
    /** Position in HISTORY while browsing; HISTORY.size() = not browsing. */
    private static int historyPos;

    private static Channel active = Channel.GLOBAL;
    private static UUID activeGroup;

    // ---- incoming -----------------------------------------------------------------------

    /** A LOCAL or GROUP message from the server. */
    public static void onMessage(S2CChatMsg m) {
        // Any channel other than GROUP or LOCAL lands in GLOBAL.
        Channel ch = m.channel() == S2CChatMsg.Channel.GROUP ? Channel.GROUP
                : m.channel() == S2CChatMsg.Channel.LOCAL ? Channel.LOCAL : Channel.GLOBAL;
        // The player's own messages never count as mentions.
        boolean mention = !Objects.equals(m.senderId(), selfId()) && mentionsMe(m.text());
        // The server text is wrapped as a literal component and shown as given.
        add(new Line(ch, m.groupId(), m.senderId(), m.senderName(), Component.literal(m.text()), mention));
    }

    /** An ordinary chat line as the client received it. */
    public static void onGlobal(Component message) {
        // GLOBAL lines are never flagged as mentions.
        add(new Line(Channel.GLOBAL, null, null, null, message, false));
    }

    private static void add(Line line) {
        Key k = Key.of(line.ch, line.groupId);
        List<Line> list = LINES.computeIfAbsent(k, x -> new ArrayList<>());
        list.add(line);
        // Keeps each channel at MAX_LINES; with 200 stored, the 201st drops the oldest.
        if (list.size() > MAX_LINES) list.remove(0);
        // Every added line counts as unread, even in the active channel, until markRead clears it;
        // counts are not capped at MAX_LINES.
        UNREAD.merge(k, 1, Integer::sum);
    }

    private static UUID selfId() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? null : mc.player.getUUID();
    }

    private static boolean mentionsMe(String text) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || text == null) return false;
        // Matching ignores case and quotes the name, so regex characters in it match literally.
        String name = mc.player.getGameProfile().getName();
        // Whole word only, so "Al" is not mentioned by "also".
        return name != null && !name.isEmpty()
                && Pattern.compile("\\b" + Pattern.quote(name) + "\\b", Pattern.CASE_INSENSITIVE).matcher(text).find();
    }

    // ---- reading ------------------------------------------------------------------------

    /** Lines of a channel, oldest first. */
    public static List<Line> linesFor(Channel ch, UUID groupId) {
        List<Line> list = LINES.get(Key.of(ch, groupId));
        // A read-only view, not a copy: it grows as lines arrive.
        return list == null ? List.of() : Collections.unmodifiableList(list);
    }

    public static int unread(Channel ch, UUID groupId) {
        return UNREAD.getOrDefault(Key.of(ch, groupId), 0);
    }

    public static void markRead(Channel ch, UUID groupId) {
        // Removing the entry makes unread() report 0 through its default.
        UNREAD.remove(Key.of(ch, groupId));
    }

    // ---- active channel -----------------------------------------------------------------

    public static Channel activeChannel() {
        return active;
    }

    /** The active group, or null unless the active channel is GROUP. */
    public static UUID activeGroupId() {
        return active == Channel.GROUP ? activeGroup : null;
    }

    public static void setActive(Channel ch, UUID groupId) {
        // A null channel means GLOBAL; a group id is kept only for GROUP.
        active = ch == null ? Channel.GLOBAL : ch;
        activeGroup = active == Channel.GROUP ? groupId : null;
    }

    /** Falls back to GLOBAL when the active entry is no longer offered. */
    public static void validateActive() {
        if (indexOfActive(entries()) < 0) setActive(Channel.GLOBAL, null);
    }

    /** Moves to the next ({@code dir > 0}) or previous offered entry, wrapping around. */
    public static void cycleChannel(int dir) {
        List<Key> list = entries();
        int i = indexOfActive(list);
        int n = list.size();
        // GLOBAL is always offered, so n is at least 1. At index 0 of 3 with dir -1, floorMod(-1,
        // 3) = 2 wraps to the last entry; an active entry no longer offered moves to GLOBAL.
        int next = i < 0 ? 0 : Math.floorMod(i + (dir < 0 ? -1 : 1), n);
        setActive(list.get(next).ch(), list.get(next).groupId());
    }

    /**
     * Offered entries, in the chat screen's tab order: GLOBAL always, LOCAL with the chat bit
     * (32), one GROUP per group with the groups bit (16).
     */
    private static List<Key> entries() {
        List<Key> out = new ArrayList<>();
        out.add(Key.of(Channel.GLOBAL, null));
        S2CPlayerState st = ClientPlayerData.state();
        if (st != null && st.has(S2CPlayerState.F_CHAT)) out.add(Key.of(Channel.LOCAL, null));
        if (st != null && st.has(S2CPlayerState.F_GROUPS)) {
            for (S2CPlayerState.GroupDto g : st.groups()) out.add(Key.of(Channel.GROUP, g.id()));
        }
        return out;
    }

    private static int indexOfActive(List<Key> list) {
        // Record equality compares channel and group id together.
        return list.indexOf(Key.of(active, activeGroup));
    }

    // ---- sent history -------------------------------------------------------------------

    public static void pushHistory(String text) {
        if (text == null || text.isEmpty()) return;
        // A message equal to the newest entry is not stored twice, but browsing still resets.
        if (HISTORY.isEmpty() || !HISTORY.get(HISTORY.size() - 1).equals(text)) HISTORY.add(text);
        if (HISTORY.size() > MAX_HISTORY) HISTORY.remove(0);
        // Browsing restarts past the newest entry.
        historyPos = HISTORY.size();
    }

    /** The previous sent message, or null when there is none further back. */
    public static String historyPrev() {
        if (historyPos <= 0) return null;
        // The clamp keeps the index in range; with 3 entries and not browsing, the first call
        // returns index 2.
        historyPos = Math.min(historyPos, HISTORY.size()) - 1;
        return HISTORY.get(historyPos);
    }

    /** The next sent message; "" after the newest (back to an empty input); null when not browsing. */
    public static String historyNext() {
        // Not browsing, so Down leaves the input alone.
        if (historyPos >= HISTORY.size()) return null;
        historyPos++;
        return historyPos == HISTORY.size() ? "" : HISTORY.get(historyPos);
    }

    /** World-leave: drop every line, count and the history; back to GLOBAL. */
    public static void reset() {
        LINES.clear();
        UNREAD.clear();
        HISTORY.clear();
        // With HISTORY empty, 0 equals its size, which means not browsing.
        historyPos = 0;
        active = Channel.GLOBAL;
        activeGroup = null;
    }
}

/*
 * Draws a custom player list while the player-list key is held and ClientPlayerData reports the
 * tab as active. Listed online players are sorted by rank weight from ClientRankData, then by
 * name, and up to 80 are laid out column-major in one to three columns under a header showing the
 * server name and online count. Each row shows a face, an optional rank badge, the name, optional
 * kills/deaths and a five-bar ping meter, and the name is trimmed to the space left between them.
 * A footer counts the players beyond the row cap.
 */
package com.zalrono.admin.client.tab;

import com.zalrono.admin.client.ClientPlayerData;
import com.zalrono.admin.client.ClientRankData;
import com.zalrono.admin.client.screen.Anim;
import com.zalrono.admin.client.screen.HudLayer;
import com.zalrono.admin.client.screen.Theme;
import com.zalrono.admin.client.screen.Ui;
import com.zalrono.admin.platform.net.packet.S2CPlayerState;
import com.zalrono.admin.platform.net.packet.S2CRankDefs;
import com.zalrono.admin.platform.net.packet.S2CTabRoster;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

// Custom TAB overlay. Players are grouped by server rank, highest weight
// first, and sorted A-Z within a group. Your own row gets an accent underline.
public final class TabOverlay implements HudLayer {
    public static final TabOverlay INSTANCE = new TabOverlay();

    /**
     * Rows past this cap are not drawn and are counted in the footer instead.
     */
    private static final int MAX_ROWS = 80;
    private static final int ROW_H = 14;
    private static final int COL_W = 190;
    private static final int PAD = 8;
    private static final int HEADER_H = 20;

    private TabOverlay() {}

    @Override
    public void render(Gui gui, GuiGraphics g, float pt, int screenWidth, int screenHeight) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.options.hideGui || !minecraft.options.keyPlayerList.isDown()) return;
        if (!ClientPlayerData.tabActive()) return;
        ClientPacketListener conn = minecraft.getConnection();
        if (conn == null) return;
        // Copied so that sorting never reorders the connection's own collection.
        List<PlayerInfo> players = new ArrayList<>(conn.getListedOnlinePlayers());
        if (players.isEmpty()) return;
        Theme.apply("zalrono_neon", 9063935, 3524863);
        Font font = minecraft.font;

        // Rank hierarchy first (highest weight -> top), then name A-Z.
        players.sort(Comparator.comparingInt(TabOverlay::weightOf).reversed()
                .thenComparing(TabOverlay::nameOf, String.CASE_INSENSITIVE_ORDER));

        int total = players.size();
        int shown = Math.min(total, MAX_ROWS);
        // Column thresholds: 12 or fewer players use one column, 13 to 40 use two, and more use
        // three.
        int cols = total <= 12 ? 1 : (total <= 40 ? 2 : 3);
        // Ceiling division: 41 players in 3 columns give (41+2)/3 = 14 rows, so the last column
        // holds 13.
        int rows = (shown + cols - 1) / cols;
        int bodyH = rows * ROW_H;
        int footerH = total > MAX_ROWS ? 12 : 0;
        int panelW = cols * COL_W + PAD * 2;
        // The trailing 8 is bottom padding below the body and footer.
        int panelH = HEADER_H + bodyH + footerH + 8;
        // Centered horizontally; three columns make the panel 3*190+16 = 586 wide.
        int x = (screenWidth - panelW) / 2;
        int y = 10;
        Ui.panel(g, x, y, panelW, panelH, 1f);
        ServerData sd = minecraft.getCurrentServer();
        Component header = (sd != null && sd.name != null) ? Component.literal(sd.name)
                : Component.translatable("spixyadmin.tab.server_name");
        g.drawString(font, header, x + PAD, y + 6, Theme.argb(1f, Theme.TEXT), false);
        Component online = Component.translatable("spixyadmin.tab.online", total);
        Ui.chip(g, font, online, x + panelW - PAD - Ui.chipWidth(font, online), y + 4, Theme.ACCENT2, 1f);
        g.fill(x + PAD, y + HEADER_H - 3, x + panelW - PAD, y + HEADER_H - 2, Theme.argb(0.35f, Theme.BORDER));

        UUID self = minecraft.player.getUUID();
        long now = Anim.now();
        for (int i = 0; i < shown; i++) {
            // Column-major fill: with 14 rows, index 14 goes to column 1, row 0.
            int col = i / rows, row = i % rows;
            drawRow(g, font, players.get(i), x + PAD + col * COL_W, y + HEADER_H + row * ROW_H, self, now);
        }

        if (total > MAX_ROWS) {
            Component more = Component.translatable("spixyadmin.tab.more", total - MAX_ROWS);
            g.drawString(font, more, x + panelW / 2 - font.width(more) / 2, y + HEADER_H + bodyH + 2,
                    Theme.argb(0.8f, Theme.TEXT_FAINT), false);
        }
    }

    private void drawRow(GuiGraphics g, Font font, PlayerInfo info, int x, int y, UUID self, long now) {
        UUID id = info.getProfile().getId();
        String name = info.getProfile().getName();

        PlayerFaceRenderer.draw(g, info.getSkin().texture(), x, y + 1, 10);
        // Text starts after the 10 px face plus a 5 px gap.
        int tx = x + 10 + 5;

        // Server-rank prefix badge.
        S2CRankDefs.RankDto rank = ClientRankData.rankOf(id);
        if (rank != null && rank.prefix() != null && !rank.prefix().isEmpty()) {
            Component badge = Component.literal(rank.prefix());
            // Three px of padding on each side of the badge text, then a 4 px gap before the name.
            int bw = font.width(badge) + 6;
            Ui.fillRounded(g, tx, y + 2, bw, 10, 5, Theme.argb(0.22f, rank.color()));
            g.drawString(font, badge, tx + 3, y + 3, Theme.argb(1f, rank.color()), false);
            tx += bw + 4;
        }

        int pingW = 15;
        // The ping meter spans 15 px, five 2 px bars spaced 3 px apart, and a 6 px margin is kept
        // from the column edge.
        int rightLimit = x + COL_W - 6 - pingW;
        drawPing(g, rightLimit, y, info.getLatency());

        S2CPlayerState me = ClientPlayerData.state();
        // K/D needs the stats flag in our own state and a roster row for this player. rightLimit
        // then moves to the K/D start so the name trims before it.
        if (me != null && me.has(S2CPlayerState.F_STATS)) {
            S2CTabRoster.Row r = ClientRankData.roster(id);
            if (r != null) {
                Component kd = Component.literal(r.kills() + "/" + r.deaths());
                int kdx = rightLimit - 6 - font.width(kd);
                g.drawString(font, kd, kdx, y + 3, Theme.argb(0.65f, Theme.TEXT_DIM), false);
                rightLimit = kdx;
            }
        }

        boolean isSelf = id.equals(self);
        boolean friend = !isSelf && isFriend(me, id);
        int nameColor = isSelf ? Theme.ACCENT : (friend ? Theme.SUCCESS : Theme.TEXT);
        // The width left for the name is reduced by a 4 px gap and, for friends, 8 px for the dot,
        // with a floor of 8 px.
        String shown = trim(font, name, Math.max(8, rightLimit - 4 - tx - (friend ? 8 : 0)));
        g.drawString(font, shown, tx, y + 3, Theme.argb(1f, nameColor), false);
        int nameEnd = tx + font.width(shown);
        if (isSelf) {
            g.fill(tx, y + ROW_H - 2, nameEnd, y + ROW_H - 1, Theme.argb(0.8f, Theme.ACCENT));
        } else if (friend) {
            Ui.liveDot(g, nameEnd + 3, y + 5, Theme.SUCCESS, now, 1f);
        }
    }

    private static void drawPing(GuiGraphics g, int right, int y, int ping) {
        int bars; int color;
        // A negative latency is drawn as all bars dimmed. For example, ping 150 falls in the
        // under-200 branch: 3 bars in WARN.
        if (ping < 0) { bars = 0; color = Theme.TEXT_FAINT; }
        else if (ping < 50) { bars = 5; color = Theme.SUCCESS; }
        else if (ping < 100) { bars = 4; color = Theme.SUCCESS; }
        else if (ping < 200) { bars = 3; color = Theme.WARN; }
        else if (ping < 400) { bars = 2; color = Theme.WARN; }
        else { bars = 1; color = Theme.DANGER; }
        for (int b = 0; b < 5; b++) {
            // Bar b is 2+2b tall, bottom-aligned at y+12; bar 4 is 10 tall, spanning y+2 to y+12
            // at x right+12 to right+14.
            int bh = 2 + b * 2, bx = right + b * 3, by = y + 12 - bh;
            boolean on = b < bars;
            g.fill(bx, by, bx + 2, y + 12, Theme.argb(on ? 0.95f : 0.22f, on ? color : Theme.TEXT_FAINT));
        }
    }

    private static boolean isFriend(S2CPlayerState me, UUID id) {
        if (me == null || !me.has(S2CPlayerState.F_FRIENDS)) return false;
        for (S2CPlayerState.FriendDto f : me.friends()) if (f.id().equals(id)) return true;
        return false;
    }

    /**
     * Characters are appended while prefix plus next character plus the ellipsis still fits; if
     * even one character overflows, only the ellipsis is returned.
     */
    private static String trim(Font font, String s, int max) {
        if (s == null) return "";
        if (font.width(s) <= max) return s;
        String ell = "\u2026";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (font.width(sb.toString() + s.charAt(i) + ell) > max) break;
            sb.append(s.charAt(i));
        }
        return sb + ell;
    }

    private static int weightOf(PlayerInfo p) {
        S2CRankDefs.RankDto r = ClientRankData.rankOf(p.getProfile().getId());
        // Unranked players get MIN_VALUE, so the reversed comparator places them after every
        // ranked group.
        return r != null ? r.weight() : Integer.MIN_VALUE;
    }

    private static String nameOf(PlayerInfo p) {
        String s = p.getProfile().getName();
        // A null name sorts as empty, which puts it first within its rank group.
        return s == null ? "" : s;
    }
}

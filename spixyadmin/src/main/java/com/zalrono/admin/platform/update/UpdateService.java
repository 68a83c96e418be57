/*
 * Holds the latest verified release in a static field and tells the console and players with
 * MOD_CONFIGS capability about it. acceptVerified clears the release, then rebuilds it only if
 * every field check passes, and then notifies the console and every online player through onLogin.
 * mark reads the last version and day noted for each key in PlayerStore and lets ReleasePolicy
 * decide whether to notify again, recording the new notice when it does. reset clears the release.
 */
package com.zalrono.admin.platform.update;

import com.google.gson.JsonObject;
import com.zalrono.admin.ZalronoAdmin;
import com.zalrono.admin.core.perm.Cap;
import com.zalrono.admin.core.update.ReleasePolicy;
import com.zalrono.admin.platform.panel.PanelService;
import com.zalrono.admin.platform.store.PlayerStore;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

/**
 * Notifies operators about a new mod version reported in verified data.
 * This class never downloads or installs anything; operators get a
 * clickable link, throttled per player by ReleasePolicy.
 */
public final class UpdateService {
    private UpdateService() {}

    /**
     * Read once when the class loads; the fallback string is used when the mod container is not
     * found.
     */
    public static final String INSTALLED = ModList.get()
            .getModContainerById("spixyadmin")
            .map(c -> c.getModInfo().getVersion().toString())
            .orElse("1.13.2");

    private record Release(String version, String download, String changelog) {}

    private static Release release;

    public static void acceptVerified(MinecraftServer server, JsonObject update) {
        // Cleared first so that a rejected or malformed update leaves no notice behind.
        release = null;
        if (update == null) return;
        try {
            // A missing required field throws here, and the catch below leaves release null.
            String latest = update.get("latest_version").getAsString();
            String installed = update.get("installed_version").getAsString();
            String download = update.get("download_url").getAsString();
            String changelog = update.has("changelog_url") && !update.get("changelog_url").isJsonNull()
                    ? update.get("changelog_url").getAsString() : "";
            // Requires the update flag, an installed version that matches INSTALLED, a newer
            // latest version and safe URLs; an empty changelog is allowed.
            if (!update.get("update_available").getAsBoolean()
                    || !INSTALLED.equals(installed)
                    || !ReleasePolicy.newer(latest, INSTALLED)
                    || !ReleasePolicy.safeUrl(download)
                    || !changelog.isEmpty() && !ReleasePolicy.safeUrl(changelog)) return;
            if (!"compatible".equals(update.get("compatibility").getAsString())
                    || !"neoforge".equals(update.get("loader").getAsString())
                    || !"1.21.1".equals(update.get("mc_version").getAsString())) return;
            release = new Release(latest, download, changelog);
            if (mark(server, "console"))
                ZalronoAdmin.LOG.info("[Zalrono Admin] Доступна версия {} (установлена {}). Скачать: {} Изменения: {}",
                        latest, INSTALLED, download, changelog);
            // Players who are online now are told at once; the others are told by onLogin when
            // they join.
            for (ServerPlayer player : server.getPlayerList().getPlayers()) onLogin(player);
        } catch (Exception invalid) {
            release = null;
        }
    }

    private static boolean mark(MinecraftServer server, String key) {
        if (release == null) return false;
        var store = PlayerStore.get(server);
        // Day number counted from the epoch; for example, 172,800,000 ms is day 2.
        long today = System.currentTimeMillis() / 86_400_000L;
        var previous = store.updateNotice(key);
        if (previous != null
                && !ReleasePolicy.shouldNotify(previous.version(), previous.day(), release.version(), today))
            return false;
        // The record is written before the commit, and a failed commit only logs a warning and
        // still returns true, so the notice is shown even if it was not saved.
        store.updateNotice(key, release.version(), today);
        try { store.commit(server); }
        catch (Exception e) { ZalronoAdmin.LOG.warn("[Zalrono Admin] update notification persistence failed: {}", e.toString()); }
        return true;
    }

    public static void onLogin(ServerPlayer player) {
        // mark runs last, so players without the capability never create a notice record.
        if (release == null || !PanelService.hasCap(player, Cap.MOD_CONFIGS)
                || !mark(player.server, player.getStringUUID())) return;
        player.sendSystemMessage(Component.literal(
                "Zalrono Admin: доступно обновление " + release.version()
                + " (сейчас " + INSTALLED + "). ").withStyle(ChatFormatting.GOLD)
            .append(Component.literal("Скачать").withStyle(s -> s
                .withColor(ChatFormatting.AQUA).withUnderlined(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, release.download()))))
            .append(release.changelog().isEmpty() ? Component.empty()
                : Component.literal(" · Изменения").withStyle(s -> s
                    .withColor(ChatFormatting.AQUA).withUnderlined(true)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, release.changelog())))));
    }

    public static void reset() { release = null; }
}

package com.zalrono.admin.core.config;

/**
 * Серверная конфигурация: уровень доступа, включённые модули и их ограничения.
 *
 * <p>{@code String tpaMode} — {@code "request" | "instant" | "off"}.
 */
public record AdminConfig(
        // authority
        int minOpLevel,
        // разрешено ли редактирование конфига
        boolean allowConfigEdit,
        // модули
        boolean modulePlayerPanel, boolean moduleHomes, int maxHomes,
        int homeCooldownSec, boolean moduleDeathPoint, boolean moduleFriends,
        // tpa
        String tpaMode, int tpaCooldownSec, boolean moduleGroups,
        int maxGroupsPerPlayer, int maxGroupMembers,
        boolean moduleChat, int localChatRadius,
        boolean moduleStats,
        boolean moduleReports, int reportCooldownSec,
        boolean moduleTab, boolean moduleRanks, boolean modulePerks,
        boolean moduleKits, boolean moduleAnnouncements, boolean moduleCommands
) {
    // Значения по умолчанию.
    public static final AdminConfig DEFAULT = new AdminConfig(
            4, true,
            true, true, 3, 60, true, true,
            "request", 30,
            true, 2, 10,
            true, 100,
            true,
            true, 60,
            true, true, true,
            true, true, true);

    /**
     * Allowed values for tpaMode; DEFAULT uses TPA_REQUEST.
     */
    public static final String TPA_REQUEST = "request";
    public static final String TPA_INSTANT = "instant";
    public static final String TPA_OFF      = "off";
}

package com.zalrono.admin.core.perm;

import java.util.Locale;

/** Переключаемая возможность. Роль хранит битовую маску из этих значений. */
public enum Cap {
    /** Открывать админ-панель. */
    PANEL_OPEN,
    /** Редактировать конфиги модов с панели. */
    MOD_CONFIGS,
    /** Включать/выключать чат сервера. */
    CHAT_TOGGLE,
    /** Мутить / размучивать игроков. */
    MUTE,
    /** Кикать игроков. */
    KICK,
    /** Банить игроков. */
    BAN,
    /** Менять погоду. */
    WEATHER,
    /** Менять время суток. */
    TIME,
    /** Администрировать клеймы. */
    CLAIMS_ADMIN,
    /** Управлять кланами. */
    CLANS_ADMIN,
    /** Фриз игроков. */
    FREEZE,
    /** Телепортация к игроку. */
    TELEPORT,
    /** Ванишиться. */
    VANISH,
    /** Осматривать игроков. */
    INSPECT,
    /** Управлять сервером. */
    SERVER_MANAGE,
    /** Видеть жалобы игроков. */
    REPORTS_VIEW,
    /** Управлять рангами. */
    RANKS_MANAGE,
    /** Управлять наборами (киты). */
    KITS_MANAGE,
    /** Управлять анонсами. */
    ANNOUNCE_MANAGE;

    /** Строковый ключ: имя константы в нижнем регистре. */
    public String key() {
        // Locale.ROOT keeps the key independent of the default locale. The key follows the
        // constant name, so renaming a constant changes its key.
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Разобрать ключ обратно в {@link Cap}; null — если ключ неизвестен. */
    public static Cap byKey(String key) {
        // This is a case-sensitive linear scan: "KICK" or a null key matches nothing and yields
        // null.
        for (Cap c : values()) {
            if (c.key().equals(key)) {
                return c;
            }
        }
        return null;
    }
}

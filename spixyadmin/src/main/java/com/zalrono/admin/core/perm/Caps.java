package com.zalrono.admin.core.perm;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/** Наборы возможностей по умолчанию и помощники битовых масок. */
public final class Caps {
    private Caps() {}

    // Флаги в старших битах маски, вне битов возможностей.
    public static final int FLAG_V2 = 1 << 30;
    /**
     * Flags use bits 30 down to 27, below the sign bit, and are combined with capability bits by
     * |.
     */
    public static final int FLAG_V3 = 1 << 29;
    public static final int FLAG_V4 = 1 << 28;
    public static final int FLAG_V5 = 1 << 27;
    /** Маска всех битов возможностей. */
    public static final int CAP_BITS = (1 << Cap.values().length) - 1;

    /** Все возможности (неизменяемый набор). */
    public static final Set<Cap> ALL = Set.copyOf(EnumSet.allOf(Cap.class));

    /** Модератор — базовый набор возможностей. */
    public static final Set<Cap> MODERATOR = Set.of(
            Cap.PANEL_OPEN, Cap.CHAT_TOGGLE, Cap.MUTE, Cap.KICK,
            Cap.FREEZE, Cap.TELEPORT, Cap.VANISH, Cap.INSPECT, Cap.REPORTS_VIEW);

    /** Администратор — все возможности. */
    public static final Set<Cap> ADMIN = ALL;

    /**
     * Возможности только владельца — пусто. Ни одна возможность в коде не помечена как
     * владельческая: все проверки идут через PanelService.gate(Cap), а действия только для
     * владельца (персонал, настройки производительности, профилировщик, деньги и уровень кланов,
     * консоль сервера) проверяются отдельно через gateOp / OwnerAccess.isOwner, а не через Cap.
     */
    public static final Set<Cap> OWNER_ONLY = Set.of();

    /**
     * Оставить только возможности, которые может хранить запись персонала: всё, кроме
     * {@link #OWNER_ONLY}. Пресет «admin» (client/screen/Preset) выдаёт персоналу весь набор
     * {@link #ADMIN}, значит запись персонала может хранить любую не владельческую возможность.
     */
    public static Set<Cap> staffOnly(Set<Cap> caps) {
        // The EnumSet is mutable and iterates in Cap declaration order.
        EnumSet<Cap> out = EnumSet.noneOf(Cap.class);
        for (Cap c : caps) {
            // While OWNER_ONLY is empty, every capability passes, so the result holds the same
            // elements as the input.
            if (!OWNER_ONLY.contains(c)) {
                out.add(c);
            }
        }
        return out;
    }

    public static int mask(Set<Cap> caps) {
        int m = 0;
        for (Cap c : caps) {
            // The bit position is the ordinal, so reordering or inserting Cap constants changes
            // the meaning of stored masks. Ordinals must stay below 27 to keep clear of the flags.
            m |= 1 << c.ordinal();
        }
        return m;
    }

    public static Set<Cap> fromMask(int m) {
        EnumSet<Cap> out = EnumSet.noneOf(Cap.class);
        for (Cap c : Cap.values()) {
            // Flag bits and bits with no matching Cap are ignored.
            if ((m & (1 << c.ordinal())) != 0) {
                out.add(c);
            }
        }
        return out;
    }

    /** Есть ли в маске m возможность c. */
    public static boolean has(int m, Cap c) {
        // m may still carry flags; only bit c.ordinal() is tested.
        return (m & (1 << c.ordinal())) != 0;
    }

    /** Только биты возможностей маски (старшие флаги отбрасываются). */
    public static int capsOnly(int m) {
        // CAP_BITS covers bits 0 to count - 1. For example, three capabilities give 0b111.
        return m & CAP_BITS;
    }

    /** Разобрать строковые ключи Cap, отбросив неизвестные. */
    public static Set<Cap> fromKeys(java.util.Collection<String> keys) {
        EnumSet<Cap> out = EnumSet.noneOf(Cap.class);
        for (String k : keys) {
            Cap c = Cap.byKey(k);
            // Unmatched keys are dropped instead of failing the whole parse, and duplicate keys
            // collapse in the set.
            if (c != null) {
                out.add(c);
            }
        }
        return out;
    }
}

package com.zalrono.admin.client.screen;

/**
 * Единая палитра интерфейса Zalrono Admin. Все цвета — RGB (0xRRGGBB).
 * Палитра переключается пресетами через {@link #apply}; флаг {@link #LIGHT} отмечает светлую тему.
 * Интерфейс целиком опирается на эти поля, так что смена темы перекрашивает всё окно.
 */
public final class Theme {

    private Theme() {
    }

    /* ===================== Палитра по умолчанию ===================== */
    /** Фон панели (градиент). */
    public static int PANEL_TOP = 0x191C26;
    /**
     * apply overwrites these fields. Their starting values match its default branch, so the window
     * looks like zalrono_neon before the first call.
     */
    public static int PANEL_BOT = 0x12141B;
    /** Обводка рамок. */
    public static int BORDER = 0x2A2E3A;

    /** Главный акцент. */
    public static int ACCENT = 0x8A4DFF;
    public static int ACCENT_SOFT = 0x5B43C7;
    /** Второй акцент (голубой). */
    public static int ACCENT2 = 0x35C8FF;

    public static int TEXT = 0xE6E8EF;
    public static int TEXT_DIM = 0x9AA0B5;
    public static int TEXT_FAINT = 0x676C7E;

    public static int BTN = 0x222733;
    public static int BTN_HOT = 0x2E3340;
    public static int FIELD = 0x0E1016;

    public static int SUCCESS = 0x3DDC84;
    public static int DANGER = 0xFF5C7A;
    public static int WARN = 0xFFB454;

    /** Линии фоновой сетки. */
    public static int GRID = 0x2A2E3A;

    /** Светлая ли тема сейчас. */
    public static boolean LIGHT = false;

    /* Постоянные параметры (одинаковые во всех темах). */
    public static final int RADIUS = 6;

    /** Флаги эффектов. */
    public static boolean FX_GLOW = true;
    public static boolean FX_ANIMATIONS = true;
    public static boolean FX_SOUNDS = true;
    public static boolean FX_PARTICLES = true;

    /** Непрозрачность фона панели. */
    public static float BG_OPACITY = 0.90f;

    /* ===================== Стандартные (дефолтные) цвета пресета ===================== */
    private static final int DEFAULT_MAIN = 0x8A4DFF;
    /**
     * Besides being the zalrono_neon accents, these act as the "unchanged" marker in apply. An
     * incoming color equal to them is replaced by the preset's own color, even when the user
     * picked it by hand.
     */
    private static final int DEFAULT_SECOND = 0x35C8FF;

    /**
     * Подогнать цвета под пресет. Каждый пресет задаёт СВОЮ пару цветов (controlColor /
     * adminColor). Если пользователь не менял цвет (значение — дефолтное), берём цвет пресета,
     * иначе используется выбранный вручную цвет.
     */
    public static void apply(String preset, int controlColor, int adminColor) {
        // A switch on a null String throws NullPointerException, hence the substitution.
        // "zalrono_neon" has no case of its own, so it and any unknown key fall to default.
        if (preset == null) preset = "zalrono_neon";
        // Every branch assigns both, as definite assignment requires before they are read below.
        int presetMain;
        int presetSecond;
        switch (preset) {
            case "war_room" -> {
                // Военное управление: тёмно-красный боевой режим.
                PANEL_TOP = 0x1E1012;   // тёмно-красный фон
                PANEL_BOT = 0x140A0B;
                BORDER = 0x3D2126;
                presetMain = 0xE3242B;    // красный акцент
                presetSecond = 0xFFB454;
                TEXT = 0xF3E2E2;
                TEXT_DIM = 0xB39191;
                TEXT_FAINT = 0x7A5D5D;
                BTN = 0x2C181B;           // кнопки — тёмно-бордовые
                BTN_HOT = 0x3B2226;
                FIELD = 0x0F0708;         // поля ввода — почти чёрные
                GRID = 0x3A1E22;
                LIGHT = false;
            }
            case "frost" -> {
                // Ледяной синий: холодная светлая тема.
                PANEL_TOP = 0xE7F1F8;
                PANEL_BOT = 0xD3E5F1;
                BORDER = 0x9FC0D6;
                presetMain = 0x2E93C9;
                presetSecond = 0x5AC8E0;
                TEXT = 0x1C2E3A;
                TEXT_DIM = 0x4E6879;
                TEXT_FAINT = 0x86A2B3;
                BTN = 0xCADFEC;
                BTN_HOT = 0xB6D2E3;
                FIELD = 0xF3F9FD;
                GRID = 0xB0CEDE;
                LIGHT = true;
            }
            case "clean_light" -> {
                // Чистый свет: минималистичная светлая тема.
                PANEL_TOP = 0xF4F6FA;
                PANEL_BOT = 0xE9ECF4;
                BORDER = 0xC9CFDD;
                presetMain = 0x3B82F6;
                presetSecond = 0x10B981;
                TEXT = 0x23262E;
                TEXT_DIM = 0x5A6072;
                TEXT_FAINT = 0x9AA0B0;
                BTN = 0xDDE2EC;
                BTN_HOT = 0xCBD3E3;
                FIELD = 0xFFFFFF;
                GRID = 0xD3D9E6;
                LIGHT = true;
            }
            case "neon_grid" -> {
                // Неон-сетка: тёмный киберпанк, неоновые цвета.
                PANEL_TOP = 0x0B1020;
                PANEL_BOT = 0x070A16;
                BORDER = 0x1D2A4A;
                presetMain = 0x00E5FF;    // неоновый циан
                presetSecond = 0xFF2E97;  // неоновый маджента
                TEXT = 0xDCF3FF;
                TEXT_DIM = 0x8FB2C9;
                TEXT_FAINT = 0x55708A;
                BTN = 0x121A30;
                BTN_HOT = 0x1B2745;
                FIELD = 0x060912;
                GRID = 0x1B345C;
                LIGHT = false;
            }
            case "fantasy_parchment" -> {
                // Пергамент: светлый фэнтезийный, тёплые тона.
                PANEL_TOP = 0xEFE3C6;
                PANEL_BOT = 0xE3D3AC;
                BORDER = 0xB59A63;
                presetMain = 0x8A5A2B;   // тёмное золото
                presetSecond = 0x3E7D5A; // лесной зелёный
                TEXT = 0x342A1A;
                TEXT_DIM = 0x6E5E42;
                TEXT_FAINT = 0x9A8A66;
                BTN = 0xD9C69A;
                BTN_HOT = 0xCBB482;
                FIELD = 0xF6ECD3;
                GRID = 0xC2A96F;
                LIGHT = true;
            }
            default -> {
                // zalrono_neon — исходная тёмная палитра.
                PANEL_TOP = 0x191C26;
                PANEL_BOT = 0x12141B;
                BORDER = 0x2A2E3A;
                presetMain = DEFAULT_MAIN;
                presetSecond = DEFAULT_SECOND;
                TEXT = 0xE6E8EF;
                TEXT_DIM = 0x9AA0B5;
                TEXT_FAINT = 0x676C7E;
                BTN = 0x222733;
                BTN_HOT = 0x2E3340;
                FIELD = 0x0E1016;
                GRID = 0x2A2E3A;
                LIGHT = false;
            }
        }
        // Цвет задаётся пресетом; ручной ввод (чем пользователь заменил дефолт) приоритетнее.
        ACCENT = (controlColor != DEFAULT_MAIN) ? controlColor : presetMain;
        ACCENT2 = (adminColor != DEFAULT_SECOND) ? adminColor : presetSecond;
        // Мягкая версия акцента: на светлой теме смешивается с белым, на тёмной — с чёрным.
        ACCENT_SOFT = LIGHT ? mix(ACCENT, 0xFFFFFF, 0.25f) : mix(ACCENT, 0x000000, 0.28f);
    }

    /* ===================== Утилиты цвета ===================== */

    /** Подставить альфу к RGB. alpha 0–255. */
    public static int argb(int alpha, int rgb) {
        // Only the low 8 bits of alpha survive, so 256 becomes 0. Any high byte already in rgb is
        // dropped.
        return ((alpha & 0xFF) << 24) | (rgb & 0xFFFFFF);
    }

    /** То же, но альфа в пределах 0–1. */
    public static int argb(float alpha, int rgb) {
        // alpha is clamped to 0..1 first, then rounded: 0.5f gives 127.5, which rounds to 128.
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        return argb(a, rgb);
    }

    /** Смешать два цвета. t — доля color2 (0..1). Результат — RGB без альфы. */
    public static int mix(int color1, int color2, float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Channels are masked out, so any alpha byte in either input is ignored.
        int r1 = (color1 >> 16) & 0xFF, g1 = (color1 >> 8) & 0xFF, b1 = color1 & 0xFF;
        int r2 = (color2 >> 16) & 0xFF, g2 = (color2 >> 8) & 0xFF, b2 = color2 & 0xFF;
        // Each channel rounds separately. t=0 returns color1 and t=1 returns color2, without their
        // alpha.
        int r = Math.round(r1 + (r2 - r1) * t);
        int g = Math.round(g1 + (g2 - g1) * t);
        int b = Math.round(b1 + (b2 - b1) * t);
        return (r << 16) | (g << 8) | b;
    }
}

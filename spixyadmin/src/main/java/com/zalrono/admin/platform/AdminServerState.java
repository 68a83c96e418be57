package com.zalrono.admin.platform;

import com.zalrono.admin.core.config.AdminConfig;

/** Текущий конфиг {@link AdminConfig} сервера. */
public final class AdminServerState {

    private AdminServerState() {}

    /**
     * Volatile, so a config set on one thread is seen by readers on any other thread without
     * locking.
     */
    private static volatile AdminConfig config = AdminConfig.DEFAULT;

    public static AdminConfig config() {
        return config;
    }

    public static void setConfig(AdminConfig c) {
        // A null argument is ignored and the previous config stays.
        if (c != null) {
            config = c;
        }
    }

    /** Платный тариф Pro; нигде в сборке не включается. */
    private static volatile boolean pro = false;

    public static boolean pro() {
        return pro;
    }

    public static void setPro(boolean on) {
        pro = on;
    }
}

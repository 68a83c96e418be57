// Stand-in for the host (Minecraft 1.21.1): only the members this mod calls.
package net.minecraft;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/** Clock and operating system helpers. */
public final class Util {
    private static final Logger LOGGER = LogUtils.getLogger();

    private Util() {
    }

    /** Milliseconds of a monotonic clock (not the wall clock). */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static OS getPlatform() {
        return OS.CURRENT;
    }

    /** The operating system; the stand-in opens no browser, it only logs the address. */
    public enum OS {
        CURRENT;

        public void openUri(String uri) {
            LOGGER.info("Open URI: {}", uri);
        }
    }
}

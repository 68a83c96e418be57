package com.zalrono.admin;

import com.zalrono.admin.platform.AdminServerState;

import host.Host;

import java.nio.file.Path;

import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Starts the mod in the example host once per test class (the host's game state is one per JVM). */
public abstract class HostTestBase {
    @TempDir
    protected static Path gameDir;
    protected static Host host;

    @BeforeAll
    static void startHost() throws Exception {
        host = Host.start(gameDir.resolve("world"));
    }

    /** Clicks the middle of the first text on the open screen that contains the given part. */
    protected static void clickText(String part) throws Exception {
        GuiGraphics.Text t = host.client.renderFrame(0, 0).find(part);
        if (t == null) throw new AssertionError("no text '" + part + "' on " + host.screenText());
        host.run("click " + (t.x() + t.width() / 2) + " " + (t.y() + 4));
    }

    /** The licence and Pro stay off unless a test sets them. */
    @AfterEach
    void resetLicence() {
        LicenseGate.set(false, "unlicensed");
        AdminServerState.setPro(false);
    }
}

package com.zalrono.admin;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

/** A stable id of this machine for backend requests: a SHA-256 hash, so nothing shows in clear. */
public final class MachineId {
    private MachineId() {}

    private static volatile String id;

    public static String machineId() {
        // Computed on first use; concurrent first calls may each compute, and the last write is
        // kept.
        if (id == null) id = compute();
        return id;
    }

    private static String compute() {
        String source;
        try {
            // The OS machine id survives restarts; the host name is the fallback where there is none.
            source = Files.readString(Path.of("/etc/machine-id")).trim();
        } catch (Exception e) {
            // A read error is treated like an empty file, so the host-name fallback below takes
            // over.
            source = "";
        }
        if (source.isEmpty()) {
            try {
                source = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                // Last resort when the host name cannot be resolved: OS name and home directory
                // joined.
                source = System.getProperty("os.name") + System.getProperty("user.home");
            }
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(("spixyadmin:" + source).getBytes(StandardCharsets.UTF_8));
            // Only the first 16 of the 32 digest bytes are kept, giving a 32-character hex id.
            return HexFormat.of().formatHex(hash, 0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Grants a player a support session limited in time after checking a signed JSON envelope
 * presented for that player. Sessions exist only in the static ACTIVE map, which holds an
 * epoch-second deadline for each UUID, so nothing here keeps them across restarts. present checks
 * the envelope shape, key, signature, project, subject name and time window before it records a
 * deadline. isSupport reads that map and removes entries that have expired, and forget removes an
 * entry straight away.
 */
package com.zalrono.admin.platform.support;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrono.admin.ZalronoAdmin;
import com.zalrono.admin.AdminConfig2;
import com.zalrono.admin.SignatureVerifier;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.platform.store.AdminStore;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Grants time-limited vendor access only from a project-bound Ed25519 payload. */
public final class SupportService {
    private SupportService() {}
    /**
     * 1800 seconds: a session never lasts longer than this, whatever exp says.
     */
    private static final long MAX_SESSION_SECONDS = 30 * 60;
    private static final ConcurrentHashMap<UUID, Long> ACTIVE = new ConcurrentHashMap<>();

    public static boolean isSupport(ServerPlayer player) {
        return player != null && isSupport(player.getUUID());
    }

    public static boolean isSupport(UUID player) {
        Long expires = ACTIVE.get(player);
        if (expires == null) return false;
        // The comparison is strict, so access ends at the deadline second, and an expired entry is
        // removed when it is read.
        if (System.currentTimeMillis() / 1000 < expires) return true;
        ACTIVE.remove(player);
        return false;
    }

    public static void forget(UUID player) { ACTIVE.remove(player); }

    public static boolean present(ServerPlayer player, String envelope) {
        // Every failed check returns false without giving a reason.
        if (player == null || envelope == null || envelope.isBlank()) return false;
        String project = AdminConfig2.getProjectId();
        if (project == null || project.isBlank() || !LicenseGate.isLicensed()) return false;
        try {
            var root = JsonParser.parseString(envelope).getAsJsonObject();
            if (!root.has("payload") || !root.get("payload").isJsonObject()
                    || !root.has("signature") || !root.get("signature").isJsonPrimitive()) return false;
            // alg may be absent; if it is present it must be exactly "ed25519".
            if (root.has("alg") && !"ed25519".equals(str(root, "alg"))) return false;
            var payload = root.getAsJsonObject("payload");
            if (!"zalrono.mod.support".equals(str(payload, "typ"))) return false;
            String keyId = str(payload, "kid");
            // An untrusted key id is rejected before the signature over the payload object is
            // checked.
            if (!SignatureVerifier.isTrustedKey(keyId) || !SignatureVerifier.verify(payload, str(root, "signature"), keyId)) return false;
            if (!project.equals(str(payload, "p"))) return false;
            String subject = str(payload, "sub");
            // The subject is compared with the profile name, ignoring case.
            if (subject.isBlank() || !player.getGameProfile().getName().equalsIgnoreCase(subject)) return false;
            long now = System.currentTimeMillis() / 1000;
            long expires = lng(payload, "exp"); long issued = lng(payload, "iat");
            // iat may be up to 300 seconds in the future to allow for clock skew, and exp must be
            // later than now.
            if (expires <= now || issued > now + 300) return false;
            // Example: with now 1000 and exp 5000, the deadline is 2800.
            long deadline = Math.min(expires, now + MAX_SESSION_SECONDS);
            ACTIVE.put(player.getUUID(), deadline);
            String agent = str(payload, "agent"); if (agent.isBlank()) agent = player.getGameProfile().getName();
            // A failure to write the audit log is ignored, because the session has already been
            // recorded.
            try { AdminStore.get(player.server).log(agent + " (Zalrono)", "support_access", player.getGameProfile().getName(), ""); } catch (Throwable ignored) {}
            ZalronoAdmin.LOG.info("[Zalrono Admin] Zalrono Support access granted to {} (agent {}).", player.getGameProfile().getName(), agent);
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Returns "" for a field that is missing, JSON null or not readable as a string.
     */
    private static String str(JsonObject object, String name) {
        try { return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : ""; }
        catch (Exception e) { return ""; }
    }
    /**
     * A missing or invalid value gives 0, and an exp of 0 then fails the expiry check.
     */
    private static long lng(JsonObject object, String name) {
        try { return object.has(name) ? object.get(name).getAsLong() : 0; } catch (Exception e) { return 0; }
    }
}

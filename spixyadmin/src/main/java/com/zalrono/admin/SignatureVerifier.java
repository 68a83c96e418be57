/*
 * Checks a detached Ed25519 signature over a Gson JSON payload. The key id picks a Base64 X.509
 * public key from TRUSTED, and verify rebuilds that key for each call. With TRUSTED empty,
 * isTrustedKey is false for any id, so verify returns false before any key is read.
 */
package com.zalrono.admin;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

/** Checks Ed25519 signatures with the vendor's trusted keys, by key id. No key ships: every payload is refused. */
public final class SignatureVerifier {
    private SignatureVerifier() {}

    /** Key id to Base64 X.509 public key. */
    private static final Map<String, String> TRUSTED = Map.of();

    public static boolean isTrustedKey(String keyId) {
        return keyId != null && TRUSTED.containsKey(keyId);
    }

    /**
     * The key id is tested before anything is decoded, so an unknown id costs no parsing.
     */
    public static boolean verify(JsonObject payload, String signature, String keyId) {
        if (payload == null || signature == null || !isTrustedKey(keyId)) return false;
        try {
            PublicKey key = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(TRUSTED.get(keyId))));
            Signature ed = Signature.getInstance("Ed25519");
            ed.initVerify(key);
            // The signed bytes are payload.toString() in UTF-8, which is Gson's compact form in
            // the object's member order; a signer that orders or spaces the JSON differently fails
            // here.
            ed.update(payload.toString().getBytes(StandardCharsets.UTF_8));
            return ed.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            // Bad Base64, a malformed key or a missing algorithm all end as a refusal, not an
            // exception.
            return false;
        }
    }
}

/*
 * Compresses JSON text with gzip for transfer and restores it, checking sizes on both sides. pack
 * limits the text to MAX_TEXT chars and the compressed result to MAX_WIRE bytes. unpack limits its
 * input to MAX_WIRE bytes and its output to MAX_UTF8 bytes and MAX_TEXT chars. Every failure,
 * including an IOException, surfaces as IllegalArgumentException.
 */
package com.zalrono.admin.core.adventure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class AdventurePayload {

    public static final int MAX_WIRE = 23_000;
    public static final int MAX_TEXT = 131_072;
    /**
     * 393_216 is 3 × 131_072, the most UTF-8 bytes that MAX_TEXT UTF-16 chars can encode to.
     */
    public static final int MAX_UTF8 = 393_216;

    private AdventurePayload() {
    }

    public static byte[] pack(String json) {
        Adventure.require(json != null && json.length() <= MAX_TEXT, "payload_size");
        try {
            var output = new ByteArrayOutputStream();
            try (var gzip = new GZIPOutputStream(output)) {
                gzip.write(json.getBytes(StandardCharsets.UTF_8));
            }
            var bytes = output.toByteArray();
            Adventure.require(bytes.length <= MAX_WIRE, "payload_size");
            return bytes;
        } catch (IOException ex) {
            throw new IllegalArgumentException("payload", ex);
        }
    }

    public static String unpack(byte[] bytes) {
        Adventure.require(bytes.length <= MAX_WIRE, "payload_size");
        try (var gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            // Reading one byte past the limit detects oversized output without inflating the rest
            // of the stream, so a small input that expands hugely is stopped early.
            var raw = gzip.readNBytes(MAX_UTF8 + 1);
            Adventure.require(raw.length <= MAX_UTF8, "payload_size");
            var json = new String(raw, StandardCharsets.UTF_8);
            Adventure.require(json.length() <= MAX_TEXT, "payload_size");
            return json;
        } catch (IOException ex) {
            throw new IllegalArgumentException("payload", ex);
        }
    }
}

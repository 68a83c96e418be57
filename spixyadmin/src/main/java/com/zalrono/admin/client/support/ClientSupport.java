package com.zalrono.admin.client.support;

import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SSupport;

/**
 * Presents a support grant to the server with {@link C2SSupport}, at most once per session.
 * This client has no source of grants, so {@link #grant} stays null and nothing is sent.
 */
public final class ClientSupport {
    private ClientSupport() {}

    /** The grant at hand, if any; nothing in the client supplies one. */
    private static volatile String grant;
    /** Set once the grant went out this session; cleared by {@link #reset()}. */
    private static volatile boolean presented;

    /** Called when the server reports protocol 6 or newer. */
    public static void maybePresent() {
        String g = grant;
        if (presented || g == null || g.isEmpty()) return;
        // The flag is set before sending, so any later call in the same session returns early. An
        // empty grant counts as none and never sets the flag.
        presented = true;
        Net.toServer(new C2SSupport(g));
    }

    /** Session reset: the next session may present again. */
    public static void reset() {
        presented = false;
    }
}

package com.zalrono.admin.core.config;

import java.util.Objects;
import java.util.UUID;

/**
 * Holds a single pending clan mutation until its outcome is known. A request whose outcome is
 * uncertain can only be retried with the same parameters, never replaced by another operation.
 */
public final class ClanMutationDraft {
    public enum Kind {
        BANK, CANCEL_WAR
    }

    public record Request(Kind kind, UUID clanId, UUID warId, long delta, String reason,
            UUID requestId, long expectedRevision) {
    }

    private Request pending;
    private boolean inFlight;
    private long sentAt;
    private boolean uncertainOutcome;

    /** Creates the pending mutation, or retries it when the parameters match the pending one. */
    public Request begin(Kind kind, UUID clanId, UUID warId, long delta, String reason,
            long expectedRevision, long nowMillis) {
        Objects.requireNonNull(kind);
        Objects.requireNonNull(clanId);
        // A null reason is stored as an empty string, and surrounding whitespace is dropped, so a
        // retry with " x " matches a pending "x".
        final var normalizedReason = reason == null ? "" : reason.trim();
        if (pending == null) {
            // The request id is generated once per pending mutation; retries reuse it so the
            // receiver can recognise a repeated attempt.
            pending = new Request(kind, clanId, warId, delta, normalizedReason, UUID.randomUUID(),
                    expectedRevision);
            uncertainOutcome = false;
        } else if (pending.kind() != kind || !pending.clanId().equals(clanId)
                || !Objects.equals(pending.warId(), warId) || pending.delta() != delta
                || !pending.reason().equals(normalizedReason)) {
            // expectedRevision is not compared, so a retry keeps the revision of the first attempt
            // even when the caller passes a newer one.
            throw new IllegalStateException("An uncertain request cannot be replaced by another operation");
        }
        // Any call that does not throw marks the request as sent again and restarts the 45 second
        // timeout window.
        inFlight = true;
        sentAt = nowMillis;
        return pending;
    }

    /** Clears the pending request only when the response matches its clan and request id. */
    public boolean complete(UUID clanId, UUID requestId) {
        // A response for another clan or an older request id is ignored and leaves the pending
        // request untouched.
        if (pending == null || !pending.clanId().equals(clanId)
                || !pending.requestId().equals(requestId)) {
            return false;
        }
        pending = null;
        inFlight = false;
        uncertainOutcome = false;
        return true;
    }

    /** Marks the matching pending request as having an unknown outcome. */
    public boolean uncertain(UUID clanId, UUID requestId) {
        if (pending == null || !pending.clanId().equals(clanId)
                || !pending.requestId().equals(requestId)) {
            return false;
        }
        inFlight = false;
        uncertainOutcome = true;
        return true;
    }

    /** A request without a response after 45 seconds becomes an uncertain attempt. */
    public boolean timeout(long nowMillis) {
        // The timeout only applies while a send is outstanding; for example, sent at 10_000 and
        // checked at 54_999 is still in flight, at 55_000 it times out.
        if (!inFlight || nowMillis - sentAt < 45_000L) {
            return false;
        }
        inFlight = false;
        uncertainOutcome = true;
        return true;
    }

    public Request pending() {
        return pending;
    }

    public boolean inFlight() {
        return inFlight;
    }

    public boolean uncertainOutcome() {
        return uncertainOutcome;
    }

    /** Discards an uncertain request once it has been checked; it never edits the amount or reason. */
    public boolean acknowledgeChecked() {
        // Only an uncertain request that is not currently in flight can be dropped, so a retry in
        // progress cannot be discarded here.
        if (inFlight || !uncertainOutcome || pending == null) {
            return false;
        }
        pending = null;
        uncertainOutcome = false;
        return true;
    }
}

/*
 * Feeds hand-built release JSON to UpdateService.acceptVerified on the server thread and checks
 * which players are told, and how often. release builds the update record, accept hands it over,
 * and received and last read what each player's connection got. The tests cover three things: only
 * operators are told, and late joiners on login; a release must be strictly newer than the
 * installed 1.13.2 and carry acceptable links; and a player is told again only on another day or
 * for another version. The remembered release is cleared after every test.
 */
package com.zalrono.admin.platform.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.platform.store.PlayerStore;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UpdateServiceTest extends HostTestBase {

    /** Forgets the release as the server's stop does. */
    @AfterEach
    void forgetRelease() {
        // Without this, a release accepted in one test would still be announced to operators who
        // join in the next.
        UpdateService.reset();
    }

    @Test
    void aVerifiedReleaseIsToldToOperatorsOnceOnTheirLogin() throws Exception {
        host.run("join Alice op");
        host.run("join Bob");
        accept(release("1.14.0", "1.13.2", "https://example.org/dl", "https://example.org/changes"));
        assertTrue(last("Alice").startsWith("Zalrono Admin: ") && last("Alice").contains("1.14.0"), last("Alice"));
        // Bob is not an operator, so his connection receives nothing.
        assertEquals(List.of(), host.player("Bob").connection.received());

        host.run("join Carl op");
        // Carl joins after the release was accepted, and on login he gets the same message Alice
        // got.
        assertEquals(List.of(last("Alice")), host.player("Carl").connection.received());
        host.run("quit Alice");
        host.run("join Alice op");
        // Alice's rejoin on the same day, for the same version, sends her nothing new.
        assertEquals(List.of(), host.player("Alice").connection.received());
        host.run("quit Carl");
        host.run("quit Bob");
        host.run("quit Alice");
    }

    @Test
    void onlyAStrictlyNewerReleaseForThisBuildWithSafeLinksIsTold() throws Exception {
        host.run("join Dora op");
        String dl = "https://example.org/dl";
        int told = 0;
        // None of these counts as newer than 1.13.2: an equal version, a pre-release of it, an
        // older one, a form with a leading v, and one that differs only in build metadata.
        for (String version : List.of("1.13.2", "1.13.2-rc.1", "1.13.1", "v1.15", "1.13.2+build.7")) {
            accept(release(version, "1.13.2", dl, ""));
            assertEquals(told, received("Dora"), version);
        }
        // 1.13.10 is newer because its parts compare as numbers (10 > 2), and 1.14-beta.2 is a
        // pre-release of a higher minor version; each adds one message.
        for (String version : List.of("1.13.10", "1.14-beta.2")) {
            accept(release(version, "1.13.2", dl, ""));
            assertEquals(++told, received("Dora"), version);
        }
        // This release reports installed version 1.13.1, not 1.13.2, and it is not told.
        accept(release("1.15.0", "1.13.1", dl, ""));
        // Plain http, embedded credentials, a space in the host and a relative path are each
        // refused, whether used as the download link or the changelog link.
        for (String link : List.of("http://example.org/dl", "https://user:pw@example.org/dl", "https://exa mple.org/dl", "/dl")) {
            accept(release("1.15.0", "1.13.2", link, ""));
            accept(release("1.15.0", "1.13.2", dl, link));
        }
        assertEquals(told, received("Dora"));
        host.run("quit Dora");
    }

    @Test
    void aRecipientIsToldAgainOnAnotherDayOrForAnotherVersion() throws Exception {
        host.run("join Eve op");
        accept(release("2.0.0", "1.13.2", "https://example.org/dl", ""));
        // Accepting the same release twice tells Eve only once.
        accept(release("2.0.0", "1.13.2", "https://example.org/dl", ""));
        assertEquals(1, received("Eve"));
        String eve = host.player("Eve").getStringUUID();
        // Marks Eve as told of 2.0.0 on the previous day, where the day number is milliseconds /
        // 86,400,000 and this sets it one lower.
        host.server.runAndWait(() -> PlayerStore.get(host.server).updateNotice(eve, "2.0.0", System.currentTimeMillis() / 86_400_000L - 1));
        host.run("quit Eve");
        host.run("join Eve op");
        // The fresh connection's single message shows she was told again because the stored day is
        // earlier.
        assertEquals(1, received("Eve"));
        accept(release("2.0.1", "1.13.2", "https://example.org/dl", ""));
        // A different version is told at once, on the same connection.
        assertEquals(2, received("Eve"));
        host.run("quit Eve");
    }

    /** Update data as the backend reports it once its signature was checked. */
    private static JsonObject release(String latest, String installed, String download, String changelog) {
        JsonObject o = new JsonObject();
        o.addProperty("update_available", true);
        o.addProperty("latest_version", latest);
        o.addProperty("installed_version", installed);
        o.addProperty("download_url", download);
        o.addProperty("changelog_url", changelog);
        o.addProperty("compatibility", "compatible");
        o.addProperty("loader", "neoforge");
        o.addProperty("mc_version", "1.21.1");
        return o;
    }

    private static void accept(JsonObject update) {
        host.server.runAndWait(() -> UpdateService.acceptVerified(host.server, update));
    }

    private static int received(String player) {
        return host.player(player).connection.received().size();
    }
}

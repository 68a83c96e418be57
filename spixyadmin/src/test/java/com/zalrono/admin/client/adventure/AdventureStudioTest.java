/*
 * Drives the adventure studio screen end to end: each test clicks labels on the client screen,
 * lets the server tick, and then checks the server's AdventureStore and the last result code the
 * client received. Before each test the store's quests and events are emptied, the board is reset,
 * the tutorial is set to its template and the revision is raised, so the studio opens on a known
 * catalog and must fetch fresh state. The server takes one adventure request per 150 ms, so each
 * step that sends one goes through act, which waits 160 ms first; plain navigation clicks use
 * clickText directly. Screens are set and cleared on the client thread, and get() blocks the test
 * until that is done.
 */
package com.zalrono.admin.client.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.ClientAdminData;
import com.zalrono.admin.core.adventure.Adventure;
import com.zalrono.admin.core.adventure.AdventureTemplates;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.adventure.AdventureStore;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AdventureStudioTest extends HostTestBase {

    @BeforeAll
    static void ownerJoins() throws Exception {
        // The license is set before the join so the player arrives on a licensed server; the
        // console command then makes that player the mod's owner by UUID.
        LicenseGate.set(true, "");
        host.run("join Alice");
        host.run("cmd console spixyadmin owner " + host.player("Alice").getUUID());
    }

    /** Pro, and an empty catalog; the studio itself is opened from the admin panel (AdminScreenTest). */
    @BeforeEach
    void openStudio() throws Exception {
        LicenseGate.set(true, "");
        AdminServerState.setPro(true);
        host.server.runAndWait(() -> {
            AdventureStore store = AdventureStore.get(host.server);
            store.quests.clear();
            store.events.clear();
            // The board starts disabled with selection ALL, so the rotation test can see the
            // preset switch it on and change the selection.
            store.board = new Adventure.Board(false, Adventure.Selection.ALL, 3, 0, 0, 1);
            store.tutorial = AdventureTemplates.tutorial();
            // Raising the revision after the reset means the studio's opening request sees a newer
            // state than any earlier test left behind.
            store.revision++;
        });
        host.run("tick 1");
        Thread.sleep(160); // the studio asks for the new revision; the last test's request must be 150 ms old
        // The screen is set on the client thread, and get() waits until it has been set; settle
        // then lets the opening request and its answer pass before the first click.
        CompletableFuture.runAsync(() -> host.client.setScreen(new AdventureStudio(null)), host.client::execute).get();
        host.settle();
    }

    @AfterEach
    void closeStudio() throws Exception {
        CompletableFuture.runAsync(() -> host.client.setScreen(null), host.client::execute).get();
    }

    private static AdventureStore store() {
        return AdventureStore.get(host.server);
    }

    /** The server takes one adventure request per 150 ms (the studio asked for state on opening). */
    private static void act(String text) throws Exception {
        Thread.sleep(160);
        clickText(text);
        host.run("tick 1");
        host.client.renderFrame(0, 0); // an editor closes itself on the next frame after "saved"
    }

    private static void pageDown(int times) throws Exception {
        // Sends key 267 once for each count; the tests use it to reach buttons further down an
        // editor before clicking them.
        for (int i = 0; i < times; i++) host.run("key 267");
    }

    @Test
    void questIsSavedAndDeleted() throws Exception {
        clickText("New quest");
        pageDown(4);
        act("Save");
        assertInstanceOf(AdventureStudio.class, host.client.screen);
        // The catalog was emptied before this test, so the only quest in the store is the one just
        // saved.
        Adventure.Quest saved = store().quests.values().iterator().next();
        assertEquals("New quest", saved.title());
        // A new quest keeps the editor's default goal: breaking 32 stone in the overworld, with
        // the remaining fields as listed.
        assertEquals(new Adventure.Goal(Adventure.Kind.BREAK, "minecraft:stone", 32, "minecraft:overworld", 0, 64, 0, 8), saved.goal());

        // The list entry shows the saved quest together with its on state; the delete asks for
        // confirmation, which is answered with the translated yes.
        clickText("New quest (on)");
        pageDown(5);
        clickText("Delete");
        act(tr("gui.yes"));
        assertTrue(store().quests.isEmpty());
        assertEquals("adventure_saved", ClientAdminData.lastResultCode);
    }

    @Test
    void presetAndCustomRotationAreSaved() throws Exception {
        clickText("Rotation");
        act("new every week");
        act(tr("gui.yes"));
        // Anchor and seed are read back from the store, so this only checks that the board is
        // enabled, uses SHARED_RANDOM, keeps the third field at 3 and sets 168 hours, seven days
        // of 24.
        assertEquals(new Adventure.Board(true, Adventure.Selection.SHARED_RANDOM, 3, 168, store().board.anchor(),
                store().board.seed()), store().board);
        // Besides setting the board, the preset also fills the catalog with every template quest.
        assertEquals(AdventureTemplates.quests().size(), store().quests.size());

        act("Set up the rotation myself");
        // Clicking the selector while it reads shared random moves it on, so the save stores
        // PERSONAL_RANDOM; the 168 hours carry over from the preset.
        clickText("The same random quests for everyone");
        act("Save");
        assertEquals(Adventure.Selection.PERSONAL_RANDOM, store().board.selection());
        assertEquals(168, store().board.hours());
    }

    @Test
    void eventAndGuideArePublished() throws Exception {
        clickText("Events");
        clickText("community mining");
        pageDown(3);
        // Switches the event from not published to published before it is saved.
        clickText("Not published");
        act("Save");
        Adventure.Event event = store().events.values().iterator().next();
        assertTrue(event.published());
        assertEquals(Adventure.EventMode.COMMUNITY, event.mode());
        assertEquals(10, event.minimum());

        clickText("Guide");
        clickText("Use the cinematic guide template");
        // Turns the guide on; after publishing, the tutorial's steps are the cinematic template's
        // three quest ids, in order.
        clickText("off");
        pageDown(4);
        act("Publish the guide");
        assertTrue(store().tutorial.enabled());
        assertEquals(List.of("cinema_welcome", "cinema_claim", "base_first_home"),
                store().tutorial.steps().stream().map(Adventure.Quest::id).toList());
    }

    @Test
    void templatesAndChainsAreAdded() throws Exception {
        act("Add template quests");
        assertEquals(AdventureTemplates.quests().size(), store().quests.size());
        act("Add the home journey chain");
        act("Add the clan journey chain");
        // The two chains together add four quests, and the clan chain's quest names the home
        // chain's quest as its prerequisite.
        assertEquals(AdventureTemplates.quests().size() + 4, store().quests.size());
        assertEquals("journey_home", store().quests.get("journey_clan").prerequisite());
    }

    @Test
    void editBasedOnAnOldRevisionIsRefused() throws Exception {
        clickText("New quest");
        // The editor is already open when the server's revision is bumped, so it still holds the
        // older revision; its save is refused and nothing is stored.
        host.server.runAndWait(() -> store().revision++); // another edit lands first
        pageDown(4);
        act("Save");
        assertEquals("adventure_conflict", ClientAdminData.lastResultCode);
        assertNotNull(host.client.renderFrame(0, 0).find("Someone else changed this"));
        assertTrue(store().quests.isEmpty());
    }

    @Test
    void rewardIsCopiedFromTheHeldItem() throws Exception {
        clickText("New quest");
        clickText("Rewards");
        act("Use the item in my hand");
        // With nothing in hand, the request comes back as adventure_empty_hand.
        assertEquals("adventure_empty_hand", ClientAdminData.lastResultCode);

        host.run("hold Alice minecraft:diamond 5");
        act("Use the item in my hand");
        assertNotNull(host.client.renderFrame(0, 0).find("minecraft:diamond"));
        pageDown(4);
        act("Save");
        // The held stack's item and its count of 5 become the prize; the third prize field, which
        // this test never edits, is expected to be 10.
        assertEquals(new Adventure.Prize("minecraft:diamond", 5, 10), store().quests.values().iterator().next().prize());
    }
}

/*
 * Tests kit saving, claiming, cooldowns, one-time kits and the access modes. Bob, an op, saves
 * kits through KitService.kitAction, and players claim through KitService.claim on the server
 * thread. Results are read from inventories, from the last chat line, and from ClientKitData,
 * which the client fills from S2CKitsAvail. The three players join once in the BeforeAll hook and
 * are shared by every test, so kits and claims stay between tests and each test uses its own kit
 * names. Claims refer to a kit by its lower-cased name, for example Snack as snack.
 */
package com.zalrono.admin.platform.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.client.ClientKitData;
import com.zalrono.admin.platform.net.packet.C2SKitAction;
import com.zalrono.admin.platform.net.packet.C2SRankConfig;
import com.zalrono.admin.platform.net.packet.S2CKitsAvail;
import com.zalrono.admin.platform.rank.RankService;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KitServiceTest extends HostTestBase {

    @BeforeAll
    static void players() throws Exception {
        // The players stay online for the whole class, so they are never quit.
        LicenseGate.set(true, "");
        host.run("join Alice");
        host.run("join Bob op");
        host.run("join Carol");
    }

    @Test
    void kitIsClaimedFromThePlayerPanel() throws Exception {
        LicenseGate.set(true, "");
        ServerPlayer alice = host.player("Alice");
        // Starter has a 3600 s cooldown and open access. Ranked uses access mode 1 with rank vip,
        // which Alice lacks, so her panel does not list it.
        kit("Starter", 3600, false, 0, List.of(), new ItemStack(Items.BREAD, 8), new ItemStack(Items.DIAMOND_SWORD));
        kit("Ranked", 0, false, 1, List.of("vip"), new ItemStack(Items.GOLD_INGOT));
        // The O key opens the panel, and a tick lets it fill before Kits is clicked.
        host.run("key O");
        host.run("tick 1");
        clickText("Kits");
        GuiGraphics frame = host.client.renderFrame(0, 0);
        assertNotNull(frame.find("Starter"));
        assertNull(frame.find("Ranked"));

        clickClaimOf("Starter");
        assertEquals(8, count(alice, Items.BREAD));
        assertEquals(1, count(alice, Items.DIAMOND_SWORD));
        assertEquals("You claimed the kit Starter.", last(alice));
        // After the claim, the row shows the time left on the 3600 s cooldown.
        assertNotNull(host.client.renderFrame(0, 0).find("Available in 1ч 0м"));
        // A kit on cooldown shows its button but takes no click.
        clickClaimOf("Starter");
        assertEquals(8, count(alice, Items.BREAD));
        host.run("key ESCAPE");
    }

    @Test
    void aClaimedKitWaitsForItsCooldownAndAOneTimeKitNeverComesBack() throws Exception {
        LicenseGate.set(true, "");
        ServerPlayer alice = host.player("Alice");
        kit("Snack", 1, false, 0, List.of(), new ItemStack(Items.APPLE, 2));
        kit("Welcome", 1, true, 0, List.of(), new ItemStack(Items.EMERALD, 3));
        kit("Sticks", 0, false, 0, List.of(), new ItemStack(Items.STICK));
        // Snack has a 1 s cooldown, Welcome is one-time, and Sticks has no cooldown, so the two
        // Sticks claims give 2 sticks.
        for (String id : new String[] {"snack", "welcome", "sticks", "sticks"}) claim(alice, id);
        assertEquals(2, count(alice, Items.APPLE));
        assertEquals(3, count(alice, Items.EMERALD));
        assertEquals(2, count(alice, Items.STICK));

        claim(alice, "snack");
        assertEquals("You can claim this kit again in 1 s.", last(alice));
        claim(alice, "welcome");
        assertEquals("You have already claimed this kit.", last(alice));
        // ClientKitData already reflects the claims because every claim ends with settle.
        assertTrue(avail("snack").cooldownRemainingMs() > 0);
        assertTrue(avail("welcome").claimed());

        // No tick runs here, so the 1 s cooldown runs on wall-clock time.
        Thread.sleep(1000);
        claim(alice, "snack");
        claim(alice, "welcome");
        // Snack could be claimed again, giving 4 apples, while Welcome is still refused.
        assertEquals(4, count(alice, Items.APPLE));
        assertEquals(3, count(alice, Items.EMERALD));
        assertEquals("You have already claimed this kit.", last(alice));
    }

    @Test
    void theAccessModeDecidesWhoMayClaim() throws Exception {
        LicenseGate.set(true, "");
        ServerPlayer bob = host.player("Bob");
        ServerPlayer carol = host.player("Carol");
        // Bob defines rank Gold, which is referred to as gold in Goldkit's rank list.
        host.server.runAndWait(() -> RankService.configureRank(bob, new C2SRankConfig("", "Gold", 0xFFAA00, "G", 5, 0, 0,
                -1, -1, "", "", 0, false, false, false, 0, 0)));
        // Goldkit needs rank gold (mode 1), and Bought uses mode 2, which these claims show needs
        // a kit grant.
        kit("Goldkit", 0, false, 1, List.of("gold"), new ItemStack(Items.GOLD_INGOT));
        kit("Bought", 0, false, 2, List.of(), new ItemStack(Items.OBSIDIAN));
        // Carol has neither the rank nor a grant, so both claims give nothing; only the last
        // refusal message is checked.
        claim(carol, "goldkit");
        claim(carol, "bought");
        assertEquals(0, count(carol, Items.GOLD_INGOT) + count(carol, Items.OBSIDIAN));
        assertEquals("You do not have access to this kit.", last(carol));

        boolean[] granted = new boolean[3];
        // The three calls run together on the server thread, and the array carries their results
        // out of the lambda. Granting an unknown kit id returns false.
        host.server.runAndWait(() -> {
            granted[0] = RankService.systemGrant(host.server, "Carol", "gold", "store", 0);
            granted[1] = KitService.systemGrantKit(host.server, "Carol", "bought");
            granted[2] = KitService.systemGrantKit(host.server, "Carol", "nokit");
        });
        assertTrue(granted[0] && granted[1]);
        assertFalse(granted[2]);
        claim(carol, "goldkit");
        claim(carol, "bought");
        assertEquals(1, count(carol, Items.GOLD_INGOT));
        assertEquals(1, count(carol, Items.OBSIDIAN));

        // Revoking the grant takes access away again, and an id with no kit gets its own message.
        host.server.runAndWait(() -> KitService.systemRevokeKit(host.server, "Carol", "bought"));
        claim(carol, "bought");
        assertEquals("You do not have access to this kit.", last(carol));
        claim(carol, "nokit");
        assertEquals("This kit no longer exists.", last(carol));
    }

    /** Bob saves a kit from the kit editor, as C2SKitAction does. */
    private static void kit(String name, int cooldownSec, boolean oneTime, int access, List<String> ranks, ItemStack... items) {
        // The server-side call runs on the server thread, and settle lets the updated kit list
        // reach the client.
        ServerPlayer bob = host.player("Bob");
        host.server.runAndWait(() -> KitService.kitAction(bob, new C2SKitAction(C2SKitAction.Op.SAVE_ITEMS, null, name, "",
                cooldownSec, oneTime, (byte) access, ranks, List.of(items))));
        host.settle();
    }

    /** Clicks the Claim button on the kit's row of the panel. */
    private static void clickClaimOf(String kitName) throws Exception {
        // The Claim text counts as on the kit's row when its y is within 10 of the name's y. The
        // click goes to its horizontal centre, 4 below its top.
        GuiGraphics frame = host.client.renderFrame(0, 0);
        GuiGraphics.Text name = frame.find(kitName);
        for (GuiGraphics.Text t : frame.texts) {
            if (t.text().equals("Claim") && Math.abs(t.y() - name.y()) <= 10) {
                host.run("click " + (t.x() + t.width() / 2) + " " + (t.y() + 4));
                return;
            }
        }
        // The failure message carries the screen text, so it shows what the panel drew.
        throw new AssertionError("no Claim beside " + kitName + " on " + host.screenText());
    }

    /** The player claims a kit, as C2SKitClaim does. */
    private static void claim(ServerPlayer p, String kitId) {
        host.server.runAndWait(() -> KitService.claim(p, kitId));
        host.settle();
    }

    private static S2CKitsAvail.KitAvailDto avail(String kitId) {
        // Throws if the client list has no kit with that id.
        return ClientKitData.get().stream().filter(k -> k.id().equals(kitId)).findFirst().orElseThrow();
    }

    private static int count(ServerPlayer p, Item item) {
        // Sums only the main inventory list, so armour and offhand stacks are not counted.
        return p.getInventory().items.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }
}

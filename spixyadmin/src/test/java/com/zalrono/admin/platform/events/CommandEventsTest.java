/*
 * Tests the perk commands heal, feed, hat, ec, craft, back and fly, as typed by simulated players
 * on the scripted host, and reads each result from player state or from the player's last chat
 * line. Each test turns the licence on with LicenseGate before it acts. Access comes from a rank
 * whose perk mask holds the command's bit, or from op level once minOpLevel is set. A config
 * change alone does not add or remove commands. CommandEvents.refresh has to run on the server
 * thread after AdminServerState.setConfig, so the reset hook and switchTo both make the two calls
 * in that order.
 */
package com.zalrono.admin.platform.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.LicenseGate;
import com.zalrono.admin.core.config.AdminConfig;
import com.zalrono.admin.platform.AdminServerState;
import com.zalrono.admin.platform.net.Net;
import com.zalrono.admin.platform.net.packet.C2SRankAction;
import com.zalrono.admin.platform.net.packet.C2SRankConfig;
import com.zalrono.admin.platform.perk.Perks;

import java.lang.reflect.RecordComponent;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CommandEventsTest extends HostTestBase {

    @AfterEach
    void defaultConfig() {
        // The tests share the static host, so this puts back the default config and rebuilds the
        // command tree. Without it, a module switched off or a minOpLevel set in one test would
        // still apply in the next.
        AdminServerState.setConfig(AdminConfig.DEFAULT);
        host.server.runAndWait(() -> CommandEvents.refresh(host.server));
    }

    @Test
    void perkCommandsRunForAnOperator() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Alice op");
        ServerPlayer alice = host.player("Alice");
        // Alice is damaged first so heal has something to restore; 20 is full health.
        host.run("hurt Alice 5");
        host.run("cmd Alice heal");
        assertEquals(20f, alice.getHealth());
        assertEquals(tr("spixyadmin.perk.healed"), last("Alice"));

        host.run("cmd Alice feed");
        assertEquals(tr("spixyadmin.perk.fed"), last("Alice"));

        // The helmet goes in the main hand; hat moves it to the head slot and leaves the hand
        // empty.
        host.run("hold Alice minecraft:diamond_helmet");
        host.run("cmd Alice hat");
        assertEquals(Items.DIAMOND_HELMET, alice.getItemBySlot(EquipmentSlot.HEAD).getItem());
        assertTrue(alice.getMainHandItem().isEmpty());

        host.run("cmd Alice ec");
        assertInstanceOf(ChestMenu.class, alice.containerMenu);
        host.run("cmd Alice craft");
        assertInstanceOf(CraftingMenu.class, alice.containerMenu);

        // No death has been recorded yet, so back answers with no_death instead of teleporting.
        host.run("cmd Alice back");
        assertEquals(tr("spixyadmin.perk.no_death"), last("Alice"));
        // The teleport runs on the server thread to a known spot, and the lethal hurt then records
        // the death there at x 100, z -50.
        host.server.runAndWait(() -> alice.teleportTo(alice.serverLevel(), 100, 70, -50, 0, 0));
        host.run("hurt Alice 100");
        // The player is fetched again because respawning gives a new ServerPlayer object; y is not
        // checked after back.
        ServerPlayer respawned = host.player("Alice");
        host.run("cmd Alice back");
        assertEquals(tr("spixyadmin.perk.back"), last("Alice"));
        assertEquals(100, respawned.getX());
        assertEquals(-50, respawned.getZ());

        // Fly toggles: the first call sets mayfly and the second clears it and reports fly_off.
        host.run("cmd Alice fly");
        assertTrue(respawned.getAbilities().mayfly);
        host.run("cmd Alice fly");
        assertFalse(respawned.getAbilities().mayfly);
        assertEquals(tr("spixyadmin.perk.fly_off"), last("Alice"));
        host.run("quit Alice");
    }

    @Test
    void aRankBitOrTheOpLevelAllowsEachCommand() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Admin op");
        host.run("join Bob");
        host.run("join Carl");
        // Defines rank Vip with a perk mask of only HEAL and FEED; settle lets the packet be
        // handled before the grant that refers to the rank as vip.
        Net.toServer(new C2SRankConfig("", "Vip", 0xFFAA00, "", 10, 0, 100, -1, -1, "", "",
                Perks.HEAL | Perks.FEED, false, false, false, 100, 100));
        host.settle();
        Net.toServer(new C2SRankAction(C2SRankAction.Op.GRANT, "vip", host.player("Bob").getUUID(), "", 0, "", 0, 0, 0));
        host.settle();

        host.run("cmd Bob heal");
        assertEquals(tr("spixyadmin.perk.healed"), last("Bob"));
        host.run("cmd Bob feed");
        assertEquals(tr("spixyadmin.perk.fed"), last("Bob"));
        // Hat's bit is not in Vip's mask, so Bob is refused.
        host.run("cmd Bob hat");
        assertEquals(tr("spixyadmin.perk.no_access"), last("Bob"));

        // Carl has no rank, and op level 2 alone is still refused under the default config.
        host.run("cmd Carl heal");
        assertEquals(tr("spixyadmin.perk.no_access"), last("Carl"));
        host.server.getPlayerList().op(host.player("Carl").getGameProfile(), 2);
        host.run("cmd Carl heal");
        assertEquals(tr("spixyadmin.perk.no_access"), last("Carl"));
        // No refresh is needed here: the command is already registered, and the access check reads
        // the new minOpLevel when the command runs.
        AdminServerState.setConfig(with("minOpLevel", 2));
        host.run("cmd Carl heal");
        assertEquals(tr("spixyadmin.perk.healed"), last("Carl"));
        host.run("quit Carl");
        host.run("quit Bob");
        host.run("quit Admin");
    }

    @Test
    void theCommandsLeaveAndReturnWithTheirModules() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Dora op");
        // Each module, switched off on its own, removes the command, so the vanilla dispatcher
        // reports an unknown command. Switching back restores it, and the module name is passed as
        // the assertion message to show which pass failed.
        for (String module : List.of("moduleCommands", "modulePerks")) {
            switchTo(with(module, false));
            host.run("cmd Dora heal");
            assertTrue(last("Dora").startsWith("Unknown or incomplete command"), module);
            switchTo(AdminConfig.DEFAULT);
            host.run("cmd Dora heal");
            assertEquals(tr("spixyadmin.perk.healed"), last("Dora"), module);
        }
        host.run("quit Dora");
    }

    @Test
    void flightEndsWhenNoLongerAllowedAndOnLogout() throws Exception {
        LicenseGate.set(true, "");
        host.run("join Finn op");
        host.run("cmd Finn fly");
        // The tick lets the server check flight once with everything allowed, so mayfly is still
        // on.
        host.run("tick 1");
        assertTrue(host.player("Finn").getAbilities().mayfly);
        // Without a refresh, the next tick already sees modulePerks off, takes flight away and
        // sends fly_revoked.
        AdminServerState.setConfig(with("modulePerks", false));
        host.run("tick 1");
        assertFalse(host.player("Finn").getAbilities().mayfly);
        assertEquals(tr("spixyadmin.perk.fly_revoked"), last("Finn"));

        AdminServerState.setConfig(AdminConfig.DEFAULT);
        host.run("cmd Finn fly");
        // Losing the licence also takes flight away on the next tick.
        LicenseGate.set(false, "unlicensed");
        host.run("tick 1");
        assertFalse(host.player("Finn").getAbilities().mayfly);

        LicenseGate.set(true, "");
        host.run("cmd Finn fly");
        host.run("quit Finn");
        // After a quit and a new join the flight is not kept, so the next fly turns it on and
        // reports fly_on.
        host.run("join Finn op");
        host.run("tick 1");
        assertFalse(host.player("Finn").getAbilities().mayfly);
        host.run("cmd Finn fly");
        assertEquals(tr("spixyadmin.perk.fly_on"), last("Finn"));
        host.run("quit Finn");
    }

    /** Switches the modules the way the licence code does: new config, then the command tree is reconciled. */
    private static void switchTo(AdminConfig config) {
        // The order matters because refresh reconciles the tree against whatever config is
        // current.
        AdminServerState.setConfig(config);
        host.server.runAndWait(() -> CommandEvents.refresh(host.server));
    }

    /** The current config with one component changed. */
    private static AdminConfig with(String name, Object value) throws Exception {
        // Builds the argument list for the canonical record constructor: each component is read
        // from the current config, except the one whose name matches, which gets value. The types
        // array in declaration order selects that constructor. A name that matches nothing yields
        // an equal copy, and a value of the wrong type makes newInstance throw.
        RecordComponent[] parts = AdminConfig.class.getRecordComponents();
        Object[] values = new Object[parts.length];
        Class<?>[] types = new Class<?>[parts.length];
        for (int i = 0; i < parts.length; i++) {
            types[i] = parts[i].getType();
            values[i] = parts[i].getName().equals(name) ? value : parts[i].getAccessor().invoke(AdminServerState.config());
        }
        return AdminConfig.class.getDeclaredConstructor(types).newInstance(values);
    }
}

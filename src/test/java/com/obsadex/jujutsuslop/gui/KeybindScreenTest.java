/*
 * Tests the keybind menu. Opening it lists the current technique's abilities. A slot is given an
 * ability and a key, the choice is stored in the player's persistent data under a list, and
 * pressing the slot key sets the selected technique. The second test checks that opening the menu
 * leaves the selected cost and physical flag unchanged. Both tests bind the menu key to f13 before
 * pressing it and unbind it at the end.
 */
package com.obsadex.jujutsuslop.gui;

import launcher.Launcher;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class KeybindScreenTest {
    static final Launcher game = Launcher.boot();

    // J12: the scan lists the technique; slot 1 gets an ability by click and the key R by SET KEY and a press; the slot key casts it on the server.
    @Test
    void boundSlotKeyCastsOnServer() {
        game.run("/jjcvar PlayerCurseTechnique 1");
        game.run("/jjcvar SecondTechnique false");
        game.run("/effect clear Dev");
        // Gives the menu key a binding so the press below reaches it.
        game.run("bind key.jujutsuslop.open_keybind_menu f13");
        game.run("press key.jujutsuslop.open_keybind_menu");
        game.run("release key.jujutsuslop.open_keybind_menu");
        assertTrue(game.run("screen").contains("text: Cleave"));
        // Order matters: pick the slot, then the ability, then SET KEY, so the next key press (r)
        // is captured for that slot.
        game.run("click 1");
        game.run("click Cleave");
        game.run("click SET KEY");
        game.run("press r");
        game.run("release r");
        game.run("click < DONE");
        assertNull(game.mc.screen);
        // Reads the first compound entry (tag type 10) of the saved keybind list.
        CompoundTag saved = game.player.getPersistentData().m_128437_("jujutsuslop_keybinds", 10).m_128728_(0);
        assertEquals(1, saved.m_128451_("ct"));
        assertEquals(6, saved.m_128451_("select"));

        JujutsucraftModVariables.PlayerVariables vars = game.player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElseThrow(IllegalStateException::new);
        // Clears the selection so the assertions below can only pass if the slot key sets it.
        vars.PlayerSelectCurseTechnique = 0;
        vars.PlayerSelectCurseTechniqueName = "";
        game.run("press key.jujutsuslop.ability_slot_1");
        game.run("release key.jujutsuslop.ability_slot_1");
        assertEquals(6.0, vars.PlayerSelectCurseTechnique);
        assertEquals("Cleave", vars.PlayerSelectCurseTechniqueName);
        assertEquals(106.0, game.mc.player.getPersistentData().m_128459_("skill"));
        // Resets slot 0's binding with no modifiers and unbinds the menu key, so later tests start
        // unbound.
        com.obsadex.jujutsuslop.KeyModifiers.bind(0, com.mojang.blaze3d.platform.InputConstants.f_84822_, java.util.List.of());
        com.obsadex.jujutsuslop.KeyModifiersTest.unbind("key.jujutsuslop.open_keybind_menu");
    }

    // J12: opening the menu scans the technique and leaves the selected Attack's cost and physical flag as they were.
    @Test
    void scanKeepsSelectedAbilityValues() {
        game.run("/jjcvar PlayerCurseTechnique 1");
        game.run("/jjcvar SecondTechnique false");
        JujutsucraftModVariables.PlayerVariables vars = game.player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElseThrow(IllegalStateException::new);
        // Sets values the scan could overwrite; the assertions after DONE check they are
        // unchanged.
        vars.PlayerSelectCurseTechnique = 0;
        vars.PlayerSelectCurseTechniqueCost = 0;
        vars.PhysicalAttack = true;
        game.run("bind key.jujutsuslop.open_keybind_menu f13");
        game.run("press key.jujutsuslop.open_keybind_menu");
        game.run("release key.jujutsuslop.open_keybind_menu");
        assertTrue(game.run("screen").contains("text: Cleave"));
        game.run("click < DONE");
        assertEquals(0.0, vars.PlayerSelectCurseTechniqueCost);
        assertTrue(vars.PhysicalAttack);
        com.obsadex.jujutsuslop.KeyModifiersTest.unbind("key.jujutsuslop.open_keybind_menu");
    }
}

/*
 * Tests slot binding with key modifiers end to end: slots are set in KeybindConfig, bound to keys
 * through KeyModifiers and fired by simulated key presses, and the result is read from the
 * player's capability. fire presses G, optionally while left control is held, and returns the
 * technique that the press selected. Tests put back the bindings and slots they change, because
 * the launcher and its key state are shared.
 */
package com.obsadex.jujutsuslop;

import com.mojang.blaze3d.platform.InputConstants;
import com.obsadex.jujutsuslop.gui.KeybindScreen;
import launcher.Launcher;
import net.minecraft.client.KeyMapping;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

public class KeyModifiersTest {
    static final Launcher game = Launcher.boot();

    /** Puts key mappings back to their default key (none for those the tests bind), as the Controls screen's Reset does. */
    public static void unbind(String... mappings) {
        for (String name : mappings) { KeyMapping k = KeyMapping.byName(name); k.m_90848_(k.m_90861_()); }
        KeyMapping.m_90854_();
    }

    static double fire(boolean ctrl) {
        // orElseThrow makes a missing capability fail the test with IllegalStateException instead
        // of leaving a null.
        JujutsucraftModVariables.PlayerVariables vars = game.player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElseThrow(IllegalStateException::new);
        // Resetting to 0 first means that any nonzero return can only come from this press.
        vars.PlayerSelectCurseTechnique = 0;
        game.run("/effect clear Dev");
        if (ctrl) game.run("press left.control");
        game.run("press g");
        game.run("release g");
        if (ctrl) game.run("release left.control");
        // The selection is read only after 30 ticks have run, so the value returned is the outcome
        // of the press.
        game.run("tick 30");
        return vars.PlayerSelectCurseTechnique;
    }

    // J12: a slot captured as Ctrl+G fires only with Ctrl held; G alone fires the plain G slot instead.
    @Test
    void modifierSlotFiresOnlyWithModifierHeld() {
        game.run("/jjcvar PlayerCurseTechnique 1");
        game.run("/jjcvar SecondTechnique false");
        KeybindConfig.setSlot(0, new KeybindConfig.Ability(1, 1, "Dismantle"));
        KeyModifiers.bind(0, InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_G), List.of());
        // f13 is a key that no test here binds to anything else, and unbind restores the mapping
        // at the end.
        game.run("bind key.jujutsuslop.open_keybind_menu f13");
        game.run("press key.jujutsuslop.open_keybind_menu");
        game.run("release key.jujutsuslop.open_keybind_menu");
        assertInstanceOf(KeybindScreen.class, game.mc.screen);
        game.run("screen");
        // The button labelled 2 picks slot index 1, the index that label(1) is checked against
        // below.
        game.run("click 2");
        game.run("click Furnace");
        game.run("click SET KEY");
        game.run("press left.control");
        game.run("press g");
        game.run("release g");
        game.run("release left.control");
        game.run("click < DONE");
        assertNull(game.mc.screen);
        assertEquals("LEFT CONTROL + G", KeyModifiers.label(1));
        // Ctrl+G fires slot 1's Furnace, which selects 7, while G alone fires slot 0's Dismantle,
        // which selects 1.
        assertEquals(7.0, fire(true));
        assertEquals(1.0, fire(false));
        // Slots 0 and 1 are both rebound to f_84822_, the value the other tests also use to
        // release a slot.
        for (int i = 0; i < 2; i++) KeyModifiers.bind(i, InputConstants.f_84822_, List.of());
        unbind("key.jujutsuslop.open_keybind_menu");
    }

    // J12: a shared slot (technique -1) casts under the active technique while an absorbed technique is stored.
    @Test
    void sharedSlotFiresWithStoredAbsorbedTechnique() {
        game.run("/jjcvar PlayerCurseTechnique 1");
        game.run("/jjcvar SecondTechnique false");
        // A stored secondary technique of 2 while the active technique is 1.
        game.player.getPersistentData().m_128347_("jujutsuslop_secondary_ct", 2);
        KeybindConfig.setSlot(0, new KeybindConfig.Ability(-1, 6, "Cleave"));
        KeyModifiers.bind(0, InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_G), List.of());
        try {
            // Ability 6 is selected although the slot's technique is -1, so the slot cast under
            // the active technique.
            assertEquals(6.0, fire(false));
        } finally {
            KeyModifiers.bind(0, InputConstants.f_84822_, List.of());
            KeybindConfig.setSlot(0, KeybindConfig.Ability.UNBOUND);
            game.player.getPersistentData().m_128473_("jujutsuslop_secondary_ct");
        }
    }
}

/*
 * Binds keybind slot index 2 to row 2 of Cursed Spirit Manipulation (technique 51), then presses
 * the third ability-slot mapping. The test checks that the native technique cursor moved from 0 to
 * 2 and that the selected technique name matches the attack3 translation. The press goes through
 * key.jujutsuslop.ability_slot_3 by name, so slot index 2 answers to the mapping numbered 3.
 */
package com.obsadex.jujutsuslop;

import com.mojang.blaze3d.platform.InputConstants;
import com.obsadex.jujutsuslop.csm.CsmNativeTechnique;
import launcher.Launcher;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class KeybindConfigTest {
    static final Launcher game = Launcher.boot();

    // J12: a slot bound to a Cursed Spirit Manipulation (CT 51) row moves the native technique cursor to that row.
    @Test
    void csmSlotSelectsItsNativeRow() {
        game.run("/jjcvar PlayerCurseTechnique 51");
        game.run("/jjcvar SecondTechnique false");
        game.run("/effect clear Dev");
        game.run("tick 10");
        // The cursor starts at 0, so a reading of 2 can only come from the press.
        game.player.getPersistentData().m_128405_(CsmNativeTechnique.CURSOR, 0);
        KeybindConfig.setSlot(2, new KeybindConfig.Ability(51, 2, "Attack 3"));
        KeyModifiers.bind(2, InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_H), List.of());
        game.run("press key.jujutsuslop.ability_slot_3");
        game.run("release key.jujutsuslop.ability_slot_3");
        assertEquals(2, game.player.getPersistentData().m_128451_(CsmNativeTechnique.CURSOR));
        JujutsucraftModVariables.PlayerVariables vars = game.player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElseThrow(IllegalStateException::new);
        assertEquals(Component.m_237115_("jujutsu.technique.attack3").getString(), vars.PlayerSelectCurseTechniqueName);
        // The binding and the slot are released for the shared world.
        KeyModifiers.bind(2, InputConstants.f_84822_, List.of());
        KeybindConfig.setSlot(2, null);
    }
}

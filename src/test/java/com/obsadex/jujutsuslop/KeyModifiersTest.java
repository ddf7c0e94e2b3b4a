package com.obsadex.jujutsuslop;

import com.mojang.blaze3d.platform.InputConstants;
import com.obsadex.jujutsuslop.gui.KeybindScreen;
import launcher.Launcher;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class KeyModifiersTest {
    static final Launcher game = Launcher.boot();

    static void click(Screen s, double cx, double cy) {
        int w = game.mc.m_91268_().m_85445_(), h = game.mc.m_91268_().m_85446_();
        float scale = Math.max(0.10F, Math.min(1.5F, Math.min((w - 12.0F) / 720, (h - 12.0F) / 440)));
        s.m_6375_((w - 720 * scale) / 2.0 + cx * scale, (h - 440 * scale) / 2.0 + cy * scale, 0);
        s.m_6348_((w - 720 * scale) / 2.0 + cx * scale, (h - 440 * scale) / 2.0 + cy * scale, 0);
        game.run("screen");
    }

    static double fire(boolean ctrl) {
        JujutsucraftModVariables.PlayerVariables vars = game.player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElseThrow(IllegalStateException::new);
        vars.PlayerSelectCurseTechnique = 0;
        game.run("/effect clear Dev");
        if (ctrl) InputConstants.holdKey(GLFW.GLFW_KEY_LEFT_CONTROL);
        game.run("press key.jujutsuslop.ability_slot_2");
        game.run("release key.jujutsuslop.ability_slot_2");
        InputConstants.releaseKey(GLFW.GLFW_KEY_LEFT_CONTROL);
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
        game.run("press key.jujutsuslop.open_keybind_menu");
        game.run("release key.jujutsuslop.open_keybind_menu");
        Screen s = game.mc.screen;
        assertInstanceOf(KeybindScreen.class, s);
        game.run("screen");
        click(s, 154, 104);     // key 2
        click(s, 500, 181);     // row 3: Furnace
        click(s, 130, 408);     // Set Key
        s.m_7933_(GLFW.GLFW_KEY_LEFT_CONTROL, 0, 0);
        s.m_7933_(GLFW.GLFW_KEY_G, 0, 0);
        s.m_7920_(GLFW.GLFW_KEY_G, 0, 0);
        click(s, 60, 26);       // Done
        assertNull(game.mc.screen);
        assertEquals("LEFT CONTROL + G", KeyModifiers.label(1));
        assertEquals(7.0, fire(true));
        assertEquals(1.0, fire(false));
        for (int i = 0; i < 2; i++) KeyModifiers.bind(i, InputConstants.f_84822_, List.of());
    }
}

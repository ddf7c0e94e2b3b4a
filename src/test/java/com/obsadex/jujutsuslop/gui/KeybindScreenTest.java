package com.obsadex.jujutsuslop.gui;

import launcher.Launcher;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.*;

class KeybindScreenTest {
    static final Launcher game = Launcher.boot();

    /** Clicks a point of the screen's 720x440 canvas, as the screen centres and scales it in the window. */
    static void click(Screen s, double cx, double cy) {
        int w = game.mc.m_91268_().m_85445_(), h = game.mc.m_91268_().m_85446_();
        float scale = Math.max(0.10F, Math.min(1.5F, Math.min((w - 12.0F) / 720, (h - 12.0F) / 440)));
        double x = (w - 720 * scale) / 2.0 + cx * scale, y = (h - 440 * scale) / 2.0 + cy * scale;
        s.m_6375_(x, y, 0);
        s.m_6348_(x, y, 0);
        game.run("screen");
    }

    // J12: the scan lists the technique, a slot gets an ability and a key, and the slot key casts it on the server.
    @Test
    void boundSlotKeyCastsOnServer() {
        game.run("/jjcvar PlayerCurseTechnique 1");
        game.run("/jjcvar SecondTechnique false");
        game.run("/effect clear Dev");
        game.run("press key.jujutsuslop.open_keybind_menu");
        game.run("release key.jujutsuslop.open_keybind_menu");
        assertTrue(game.run("screen").contains("text: Cleave"));
        Screen s = game.mc.screen;
        click(s, 81, 104);      // key 1
        click(s, 500, 159);     // row 2: Cleave
        click(s, 130, 408);     // Set Key
        s.m_7933_(GLFW.GLFW_KEY_R, 0, 0);
        s.m_7920_(GLFW.GLFW_KEY_R, 0, 0);
        click(s, 60, 26);       // Done: saves and closes
        assertNull(game.mc.screen);
        CompoundTag saved = game.player.getPersistentData().m_128437_("jujutsuslop_keybinds", 10).m_128728_(0);
        assertEquals(1, saved.m_128451_("ct"));
        assertEquals(6, saved.m_128451_("select"));

        JujutsucraftModVariables.PlayerVariables vars = game.player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElseThrow(IllegalStateException::new);
        vars.PlayerSelectCurseTechnique = 0;
        vars.PlayerSelectCurseTechniqueName = "";
        game.run("press key.jujutsuslop.ability_slot_1");
        game.run("release key.jujutsuslop.ability_slot_1");
        assertEquals(6.0, vars.PlayerSelectCurseTechnique);
        assertEquals("Cleave", vars.PlayerSelectCurseTechniqueName);
        assertEquals(106.0, game.mc.player.getPersistentData().m_128459_("skill"));
    }
}

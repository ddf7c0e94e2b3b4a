/*
 * Walks the wheel from configuration to use. It opens the config screen by key, puts an ability in
 * the first slot of the first page, closes the screen with Escape, and reads the saved layout back
 * from the server. It then places the mouse over that slice, holds the wheel key and releases it.
 * Finally it checks that the player's selected technique changed to the slot's ability.
 */
package com.obsadex.jujutsuslop.gui;

import com.mojang.blaze3d.platform.InputConstants;
import com.obsadex.jujutsuslop.KeyBindings;
import com.obsadex.jujutsuslop.KeybindConfig;
import com.obsadex.jujutsuslop.WheelConfig;
import com.obsadex.jujutsuslop.WheelPersistence;
import com.obsadex.jujutsuslop.client.WheelHudSettings;
import launcher.Launcher;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.*;

class AbilityWheelScreenTest {
    static final Launcher game = Launcher.boot();

    // J13: a slice set in the wheel configuration is saved on the server, and picking it on the wheel selects it there.
    @Test
    void configuredSliceIsSavedAndSelected() {
        game.run("/jjcvar PlayerCurseTechnique 1");
        game.run("/jjcvar SecondTechnique false");
        // Binds the two wheel keys to U and B so the press commands can reach them.
        KeyBindings.WHEEL_CONFIG.m_90848_(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_U));
        KeyBindings.WHEEL_OPEN.m_90848_(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_B));
        game.run("press key.jujutsuslop.wheel_config");
        game.run("release key.jujutsuslop.wheel_config");
        assertInstanceOf(AbilityWheelConfigScreen.class, game.mc.screen);
        // The config screen must report the layout as synced before the slot is edited.
        assertTrue(WheelConfig.isSynced());
        WheelConfig.getPage(0).setSlot(0, new WheelConfig.Slot(new KeybindConfig.Ability(1, 6, "Cleave"), 3));
        game.run("press escape");
        // Reads page 0, slot 0 from the saved layout. The 10 is the NBT list element type for
        // compound tags.
        CompoundTag slot = WheelPersistence.load(game.player).m_128437_("pages", 10).m_128728_(0).m_128437_("slots", 10).m_128728_(0);
        assertEquals(6, slot.m_128451_("select"));

        var win = game.mc.m_91268_();
        WheelHudSettings.Bounds b = WheelHudSettings.load().bounds(win.m_85445_(), win.m_85446_());
        // Mouse position is in window pixels, so GUI coordinates from the HUD bounds are
        // multiplied by the GUI scale. The cursor sits at the wheel's centre x, 60 scaled units
        // above centre, where the test expects the first slice.
        game.mc.f_91067_.x = b.cx() * win.m_85449_();
        game.mc.f_91067_.y = (b.cy() - 60 * b.scale()) * win.m_85449_();
        JujutsucraftModVariables.PlayerVariables vars = game.player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElseThrow(IllegalStateException::new);
        // Zeroing the selection first proves that the 6.0 read after release comes from the wheel.
        vars.PlayerSelectCurseTechnique = 0;
        game.run("press key.jujutsuslop.wheel_open");
        assertTrue(AbilityWheelScreen.isOpen());
        assertTrue(game.run("hud").contains("text: C"));
        game.run("release key.jujutsuslop.wheel_open");
        assertFalse(AbilityWheelScreen.isOpen());
        assertEquals(6.0, vars.PlayerSelectCurseTechnique);
        assertEquals("Cleave", vars.PlayerSelectCurseTechniqueName);
    }
}

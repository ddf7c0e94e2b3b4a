/*
 * Tests that choosing a wheel slice for the CSM technique moves the native CSM cursor and the
 * selected technique together. The helper puts an ability into slot 0 of page 0 and moves the
 * mouse above the wheel centre. It then presses the wheel key, draws one HUD frame and releases,
 * in that order, so the hovered slice is resolved on release.
 */
package com.obsadex.jujutsuslop;

import com.mojang.blaze3d.platform.InputConstants;
import com.obsadex.jujutsuslop.client.WheelHudSettings;
import com.obsadex.jujutsuslop.csm.CsmNativeTechnique;
import launcher.Launcher;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.*;

class WheelConfigTest {
    static final Launcher game = Launcher.boot();

    static void pickTopSlice(KeybindConfig.Ability ability) {
        WheelConfig.getPage(0).setSlot(0, new WheelConfig.Slot(ability, 3));
        var win = game.mc.m_91268_();
        // Bounds are computed in the window's scaled size; multiplying by the GUI scale turns them
        // into raw mouse coordinates.
        WheelHudSettings.Bounds b = WheelHudSettings.load().bounds(win.m_85445_(), win.m_85446_());
        game.mc.f_91067_.x = b.cx() * win.m_85449_();
        // Points 60 wheel units above the centre, inside the top slice. With wheel scale 1 and GUI
        // scale 2, the mouse sits 120 pixels above the centre.
        game.mc.f_91067_.y = (b.cy() - 60 * b.scale()) * win.m_85449_();
        game.run("press key.jujutsuslop.wheel_open");
        game.run("hud");
        game.run("release key.jujutsuslop.wheel_open");
    }

    // J13: a wheel slice holding a CSM (CT 51) row selects that native row; a spirit row whose spirit is gone selects nothing.
    @Test
    void csmSliceSelectsNativeRow() {
        game.run("/jjcvar PlayerCurseTechnique 51");
        game.run("/jjcvar SecondTechnique false");
        KeyBindings.WHEEL_OPEN.m_90848_(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_N));
        // Cursor and selection start at 0, so a move to 1 shows the slice was applied to both.
        game.player.getPersistentData().m_128405_(CsmNativeTechnique.CURSOR, 0);
        JujutsucraftModVariables.PlayerVariables vars = game.player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElseThrow(IllegalStateException::new);
        vars.PlayerSelectCurseTechnique = 0;
        pickTopSlice(new KeybindConfig.Ability(51, 1, "Attack 2"));
        assertEquals(1, game.player.getPersistentData().m_128451_(CsmNativeTechnique.CURSOR));
        assertEquals(1.0, vars.PlayerSelectCurseTechnique);
        // A row whose spirit does not exist; both values must stay at the 1 left by the previous
        // pick.
        pickTopSlice(new KeybindConfig.Ability(51, 1000, "Gone", "no-such-spirit"));
        assertEquals(1, game.player.getPersistentData().m_128451_(CsmNativeTechnique.CURSOR));
        assertEquals(1.0, vars.PlayerSelectCurseTechnique);
        // Empties the slot again so other tests see the default wheel.
        WheelConfig.getPage(0).setSlot(0, WheelConfig.Slot.EMPTY);
    }
}

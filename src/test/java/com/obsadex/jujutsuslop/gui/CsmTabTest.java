package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.AdvTechPoints;
import com.obsadex.jujutsuslop.AdvancedJujutsuScreen;
import launcher.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** J18: the Cursed Spirit Manipulation tab, reached from the menu key as a CSM user. */
class CsmTabTest {
    static final Launcher game = Launcher.boot();

    @Test
    void csmTabUnlocksDefensiveTechForOneAtp() {
        game.run("/jjcvar PlayerCurseTechnique 51");
        game.player.getPersistentData().m_128473_("jslop_csm_guard_unlocked");
        game.player.getPersistentData().m_128473_("jslop_csm_decoy_unlocked");
        game.run("/jslop advtech add Dev 1");
        int before = AdvTechPoints.getAvailable(game.player);
        game.run("press key.jujutsuslop.open_menu");
        game.run("release key.jujutsuslop.open_menu");
        ((AdvancedJujutsuScreen) game.mc.screen).previewTab(-2, 0);
        ((AdvancedJujutsuScreen) game.mc.screen).previewCsmSection(1);
        assertTrue(game.run("screen").contains("CURSED GUARD"));
        game.run("click Unlock  (1 ATP)");
        assertTrue(game.player.getPersistentData().m_128471_("jslop_csm_guard_unlocked"));
        assertEquals(before - 1, AdvTechPoints.getAvailable(game.player));
        game.mc.m_91152_(null);
    }
}

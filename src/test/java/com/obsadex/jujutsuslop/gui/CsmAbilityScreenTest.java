package com.obsadex.jujutsuslop.gui;

import com.mojang.blaze3d.platform.InputConstants;
import com.obsadex.jujutsuslop.KeyBindings;
import com.obsadex.jujutsuslop.csm.CsmControlSession;
import com.obsadex.jujutsuslop.csm.CsmTestSpirits;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketCsmSelectSpirit;
import launcher.Launcher;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** J18: holding the show-abilities key over the commanded spirit selects the hovered ability. */
class CsmAbilityScreenTest {
    static final Launcher game = Launcher.boot();

    @Test
    void releasingOverAbilitySelectsIt() {
        KeyBindings.CSM_SHOW_ABILITIES.m_90848_(InputConstants.Type.KEYSYM.m_84895_(303));
        String id = CsmTestSpirits.deployUnique(game, List.of(1907, 1910));
        ModNetwork.CHANNEL.sendToServer(new PacketCsmSelectSpirit(id));
        game.run("tick 1");
        game.run("press key.jujutsuslop.csm_show_abilities");
        String screen = game.run("screen");
        assertTrue(screen.contains("1. First") && screen.contains("2. Second"), screen);
        CsmTestSpirits.hoverRow(game, 1, 2);
        game.run("release key.jujutsuslop.csm_show_abilities");
        assertNull(game.mc.screen);
        assertEquals(1, CsmControlSession.selectedAbility(game.player, id));
    }
}

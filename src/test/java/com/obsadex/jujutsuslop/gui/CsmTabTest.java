package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.AdvTechPoints;
import com.obsadex.jujutsuslop.AdvancedJujutsuScreen;
import com.obsadex.jujutsuslop.csm.CsmSpiritStorage;
import com.obsadex.jujutsuslop.csm.CsmTestSpirits;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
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

    @Test
    void rosterRitesMarkFeedSpareDefendAndDiscardCapturedSpirit() {
        CsmSpiritStorage.clear(game.player);
        String id = CsmTestSpirits.capture(game, "jujutsucraft:cursed_spirit_grade_16");
        game.run("press key.jujutsuslop.open_menu");
        game.run("release key.jujutsuslop.open_menu");
        ((AdvancedJujutsuScreen) game.mc.screen).previewTab(-2, 0);
        ((AdvancedJujutsuScreen) game.mc.screen).previewCsmSection(0);
        game.run("screen");
        game.run("click Mark Unique");
        game.run("screen");
        game.run("click Confirm");
        assertTrue(CsmSpiritStorage.get(game.player, id).m_128471_("unique"));
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftModItems.SUKUNA_FINGER.get(), 2));
        game.run("screen");
        game.run("click Feed Finger");
        game.run("screen");
        game.run("click Spare");
        game.run("screen");
        game.run("click Defensive");
        var record = CsmSpiritStorage.get(game.player, id);
        assertEquals(1, record.m_128451_("fingers"));
        assertEquals(1, game.player.m_21205_().m_41613_());
        assertTrue(record.m_128471_("spared") && record.m_128471_("defensive"));
        assertTrue(game.run("screen").contains("[Not Defensive]"));
        game.run("screen");
        game.run("click Discard");
        game.run("screen");
        game.run("click Confirm");
        assertNull(CsmSpiritStorage.get(game.player, id));
        game.mc.m_91152_(null);
    }

    @Test
    void rikaSanctumSellsPermanentExtractionsAndUpgrades() {
        CsmSpiritStorage.clear(game.player);
        CsmTestSpirits.capture(game, "jujutsucraft:rika");
        game.player.getPersistentData().m_128473_("jslop_qoc_perm_extractions");
        game.run("/jslop advtech add Dev 17");
        int before = AdvTechPoints.getAvailable(game.player);
        game.run("press key.jujutsuslop.open_menu");
        game.run("release key.jujutsuslop.open_menu");
        ((AdvancedJujutsuScreen) game.mc.screen).previewTab(-2, 0);
        ((AdvancedJujutsuScreen) game.mc.screen).previewCsmSection(3);
        game.run("screen");
        game.run("click Unlock");
        assertTrue(game.player.getPersistentData().m_128471_("jslop_qoc_perm_extractions"));
        assertEquals(before - 15, AdvTechPoints.getAvailable(game.player));
        game.run("screen");
        game.run("click Upgrade");
        assertEquals(before - 17, AdvTechPoints.getAvailable(game.player));
        game.mc.m_91152_(null);
    }
}

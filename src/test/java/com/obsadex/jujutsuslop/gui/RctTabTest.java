package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.RctPoints;
import launcher.Launcher;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import org.junit.jupiter.api.Test;

import static com.obsadex.jujutsuslop.AdvancedJujutsuScreenTest.openTab;
import static com.obsadex.jujutsuslop.AdvancedJujutsuScreenTest.setAdvancement;
import static org.junit.jupiter.api.Assertions.*;

class RctTabTest {
    static final Launcher game = Launcher.boot();

    // J8: RCT perks are bought with RCT exp at Grade 3, Auto RCT toggles, and the burnout key channels recovery.
    @Test
    void buyPerksToggleAutoAndRecoverFromBurnout() throws Exception {
        game.run("/gamerule jslopReverseCursedTechnique true");
        CompoundTag data = game.player.getPersistentData();
        for (String k : new String[] {"rct_exp", "rct_output_tier", "rct_auto_unlocked", "rct_auto_enabled", "rct_burnout_unlocked",
                "rct_burnout_uses", "rct_burnout_window_start", "rct_burnout_recovering", "rct_burnout_recover_at"}) data.m_128473_(k);
        game.run("/jslop rctexp add Dev 45");
        setAdvancement("jujutsucraft:sorcerer_grade_3", false);
        openTab(2);
        game.run("screen");
        assertTrue(game.run("click Upgrade").contains("Grade 3"));
        assertEquals(0, RctPoints.getOutputTier(game.player));
        setAdvancement("jujutsucraft:sorcerer_grade_3", true);
        game.run("click Upgrade");
        assertEquals(1, RctPoints.getOutputTier(game.player));
        game.run("click Unlock");
        assertTrue(RctPoints.isAutoRctUnlocked(game.player));
        game.run("screen");
        game.run("click Enable Auto RCT");
        assertTrue(RctPoints.isAutoRctEnabled(game.player));
        game.run("screen");
        game.run("click Unlock");
        assertTrue(RctPoints.isBurnoutRecoveryUnlocked(game.player));
        assertEquals(0, RctPoints.getExp(game.player));
        data.m_128379_("rct_auto_enabled", false);
        game.mc.m_91152_(null);
        game.player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 2000, 0));
        game.run("press key.jujutsuslop.burnout_recovery");
        game.run("release key.jujutsuslop.burnout_recovery");
        assertTrue(data.m_128471_("rct_burnout_recovering"));
        game.run("tick 245");
        assertFalse(data.m_128471_("rct_burnout_recovering"));
        assertFalse(game.player.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()));
    }

    // J8: health restored under RCT turns into RCT exp at 125 HP per point, keeping the remainder.
    @Test
    void healingUnderRctEarnsExp() {
        CompoundTag data = game.player.getPersistentData();
        data.m_128350_("rct_exp_accumulator", 120f);
        int exp = RctPoints.getExp(game.player);
        game.player.m_21153_(5f);
        game.player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(), 100, 0));
        game.tick(1);
        game.player.m_21153_(15f);
        game.tick(1);
        assertEquals(exp + 1, RctPoints.getExp(game.player));
        assertEquals(5f, RctPoints.getExpAccumulator(game.player), 0.01f);
        assertEquals(exp + 1, RctPoints.getClientExp());
        game.player.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
        game.player.m_21153_(game.player.m_21233_());
    }
}

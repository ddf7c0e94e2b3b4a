/*
 * Exercises the Reverse Cursed Technique features through the shared launcher. The first test buys
 * perks with RCT exp behind the Grade 3 advancement, toggles Auto RCT, and shows and recovers from
 * burnout. The second checks that healing turns into RCT exp. Both turn the RCT gamerule on first.
 * The first clears the player's RCT keys in persistent data so it starts from zero, and it revokes
 * the advancement in a finally block so a failed assertion does not leave it granted.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.RctPoints;
import launcher.Launcher;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

import static com.obsadex.jujutsuslop.AdvancedJujutsuScreenTest.openTab;
import static org.junit.jupiter.api.Assertions.*;

class RctTabTest {
    static final Launcher game = Launcher.boot();

    // J8: RCT perks are bought with RCT exp once Grade 3 is granted, Auto RCT toggles, the tab shows the client's burnout, and the burnout key channels recovery.
    @Test
    void buyPerksToggleAutoAndRecoverFromBurnout() {
        game.run("/gamerule jslopReverseCursedTechnique true");
        CompoundTag data = game.player.getPersistentData();
        // Removing every RCT key gives a fresh start, so the 45 exp added next is the whole
        // balance.
        for (String k : new String[] {"rct_exp", "rct_output_tier", "rct_auto_unlocked", "rct_auto_enabled", "rct_burnout_unlocked",
                "rct_burnout_uses", "rct_burnout_window_start", "rct_burnout_recovering", "rct_burnout_recover_at"}) data.m_128473_(k);
        game.run("/jslop rctexp add Dev 45");
        game.run("/advancement revoke Dev only jujutsucraft:sorcerer_grade_3");
        openTab("Reverse Cursed Technique");
        game.run("screen");
        // Without the advancement the Upgrade click is refused with a message naming Grade 3, and
        // the tier stays 0.
        assertTrue(game.run("click Upgrade").contains("Grade 3"));
        assertEquals(0, RctPoints.getOutputTier(game.player));
        game.run("/advancement grant Dev only jujutsucraft:sorcerer_grade_3");
        try {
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
            // The three purchases together spend exactly the 45 exp, leaving 0.
            assertEquals(0, RctPoints.getExp(game.player));
        } finally {
            game.run("/advancement revoke Dev only jujutsucraft:sorcerer_grade_3");
        }
        // Auto RCT is switched off directly in persistent data so the burnout part runs with it
        // disabled.
        data.m_128379_("rct_auto_enabled", false);
        game.run("/effect give Dev jujutsucraft:unstable 100 0");
        assertTrue(game.run("screen").contains("TECHNIQUE BURNT OUT"));
        game.run("press escape");
        // The recovery key is bound to f18 only for this press and unbound right after, so other
        // tests do not see the binding.
        game.run("bind key.jujutsuslop.burnout_recovery f18");
        game.run("press key.jujutsuslop.burnout_recovery");
        game.run("release key.jujutsuslop.burnout_recovery");
        com.obsadex.jujutsuslop.KeyModifiersTest.unbind("key.jujutsuslop.burnout_recovery");
        assertTrue(data.m_128471_("rct_burnout_recovering"));
        // After 245 ticks recovery has ended and the unstable effect is gone, which the reopened
        // tab must then report as stable.
        game.run("tick 245");
        assertFalse(data.m_128471_("rct_burnout_recovering"));
        assertFalse(game.player.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()));
        openTab("Reverse Cursed Technique");
        String tab = game.run("screen");
        game.mc.m_91152_(null);
        assertTrue(tab.contains("TECHNIQUE STABLE") && !tab.contains("BURNT OUT"), tab);
    }

    // J8: after /damage, the base mod's RCT key heals, and health restored under RCT turns into RCT exp at 125 HP per point, keeping the remainder.
    @Test
    void rctKeyHealsAndHealingEarnsExp() {
        game.run("/gamerule jslopReverseCursedTechnique true");
        game.run("/effect clear Dev");
        game.run("/jjcvar PlayerCursePower 1000");
        CompoundTag data = game.player.getPersistentData();
        // Starting the accumulator at 124, one short of 125, means any healing above 1 HP crosses
        // exactly one threshold: healing 3 gives 127, which is one exp point with 2 left over.
        data.m_128350_("rct_exp_accumulator", 124f);
        int exp = RctPoints.getExp(game.player);
        game.run("/damage Dev 10");
        float hurt = game.player.m_21223_();
        game.run("press key.jujutsucraft.reverse_cursed_technique");
        game.run("tick 4");
        game.run("release key.jujutsucraft.reverse_cursed_technique");
        float healed = game.player.m_21223_() - hurt;
        assertTrue(healed > 1, "healed " + healed);
        assertEquals(exp + 1, RctPoints.getExp(game.player));
        // The check allows 0.1 of float rounding, and getClientExp confirms the new total also
        // reached the client.
        assertEquals(124f + healed - 125f, RctPoints.getExpAccumulator(game.player), 0.1f);
        assertEquals(exp + 1, RctPoints.getClientExp());
        game.run("/effect clear Dev");
        game.player.m_21153_(game.player.m_21233_());
    }
}

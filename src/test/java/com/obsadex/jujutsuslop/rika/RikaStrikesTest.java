/*
 * Checks Rika's Smash (12) and Embrace (13) strikes through RikaStrikes.activate. setUp gives each
 * test technique 5, strike 12 selected at cost 200, 5000 cursed power and no effects. It also
 * clears the strike-12 cooldown and both Rika links, then places the player at a test-specific x.
 * A successful strike spends power, starts a per-strike cooldown visible on the client, and spawns
 * a temporary RikaEntity actor that is gone after its run. A strike is refused without spending
 * anything while on cooldown or under COOLDOWN_TIME.
 */
package com.obsadex.jujutsuslop.rika;

import com.obsadex.jujutsuslop.progression.PlayerProgression;
import launcher.Launcher;
import net.mcreator.jujutsucraft.entity.CursedSpiritGrade16Entity;
import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.entity.RikaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** J17: Rika's strikes (Smash 12, Embrace 13), their cooldown, the crater and a borrowed Rika. */
class RikaStrikesTest {
    static final Launcher game = Launcher.boot();

    /**
     * Clearing the strike-12 cooldown and the full and partial Rika links means each test starts
     * with no cooldown and no bound Rika. The second positioning call receives 90f, which
     * backToSpawn resets to 0.
     */
    static void setUp(double x) {
        game.run("/jjcvar PlayerCurseTechnique 5");
        game.run("/jjcvar SecondTechnique false");
        game.run("/jjcvar PlayerSelectCurseTechnique 12");
        game.run("/jjcvar PlayerSelectCurseTechniqueCost 200");
        game.run("/jjcvar PlayerCursePower 5000");
        game.run("/effect clear Dev");
        game.player.getPersistentData().m_128473_("jslop_rika_strike_cd_12");
        game.player.getPersistentData().m_128473_("RIKA_UUID");
        game.player.getPersistentData().m_128473_("jslop_partial_rika_uuid");
        game.player.m_6027_(x, 64, 0.5);
        game.player.m_146926_(90f);
    }

    /**
     * Runs after every test, putting the player back at spawn with the value set in setUp reset to
     * 0f, so a failed test does not move the next one.
     */
    @AfterEach
    void backToSpawn() {
        game.player.m_6027_(0.5, 64, 0.5);
        game.player.m_146926_(0f);
    }

    @Test
    void smashOnTheGroundCratersAndStartsCooldown() {
        setUp(40.5);
        // The selected strike comes from the PlayerSelectCurseTechnique value set to 12 in setUp.
        assertEquals(12, RikaStrikeRules.selected(game.player));
        double before = PlayerProgression.vars(game.player).PlayerCursePower;
        RikaStrikes.activate(game.player, 12);
        assertTrue(PlayerProgression.vars(game.player).PlayerCursePower < before);
        // The cooldown is read through the client's player, so a value above 0 shows it reached
        // the client.
        assertTrue(RikaStrikeRules.own(game.mc.player, 12) > 0);
        AABB near = game.player.m_20191_().m_82400_(20);
        assertEquals(1, game.player.m_9236_().m_6443_(RikaEntity.class, near, RikaStrikes::actor).size());
        // The block below the player at x 40.5 is solid before the strike and air after 40 ticks,
        // which is the crater. The actor spawned within 20 blocks is gone by then too.
        BlockPos under = new BlockPos(40, 63, 0);
        assertFalse(game.mc.level.m_8055_(under).m_60795_());
        game.run("tick 40");
        assertTrue(game.mc.level.m_8055_(under).m_60795_());
        assertTrue(game.player.m_9236_().m_6443_(RikaEntity.class, near, RikaStrikes::actor).isEmpty());
        double after = PlayerProgression.vars(game.player).PlayerCursePower;
        // The second Smash, while its cooldown runs, leaves cursed power exactly as it was and
        // posts an "on cooldown" message.
        RikaStrikes.activate(game.player, 12);
        assertEquals(after, PlayerProgression.vars(game.player).PlayerCursePower);
        assertTrue(game.player.actionBarMessages.get(game.player.actionBarMessages.size() - 1).getString().contains("on cooldown"));
    }

    @Test
    void strikeRefusedWhileRikaRecovers() {
        setUp(0.5);
        // A 100-tick COOLDOWN_TIME effect refuses the strike with a "recovering" message and no
        // power spent. The effect is then cleared for the next test.
        game.player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 100));
        double before = PlayerProgression.vars(game.player).PlayerCursePower;
        RikaStrikes.activate(game.player, 12);
        assertEquals(before, PlayerProgression.vars(game.player).PlayerCursePower);
        assertTrue(game.player.actionBarMessages.get(game.player.actionBarMessages.size() - 1).getString().contains("recovering"));
        game.run("/effect clear Dev");
    }

    @Test
    void embraceGrabsTheTargetInSight() {
        setUp(0.5);
        game.run("/jjcvar PlayerSelectCurseTechnique 13");
        // Strike 13 has its own cooldown key, which setUp does not clear, so it is removed here.
        game.player.getPersistentData().m_128473_("jslop_rika_strike_cd_13");
        // Both angles are set to 0 and the spirit stands 8 blocks along +z on the same line, so it
        // is in sight. It must be stunned right after activation, and the actor must be gone after
        // 45 ticks.
        game.player.m_146926_(0f);
        game.player.m_146922_(0f);
        CursedSpiritGrade16Entity spirit = new CursedSpiritGrade16Entity(JujutsucraftModEntities.CURSED_SPIRIT_GRADE_16.get(), game.player.m_9236_());
        spirit.m_6027_(0.5, 64, 8.5);
        game.player.m_9236_().m_7967_(spirit);
        try {
            RikaStrikes.activate(game.player, 13);
            assertTrue(spirit.m_21023_(JujutsucraftModMobEffects.STUN.get()));
            assertTrue(RikaStrikeRules.own(game.mc.player, 13) > 0);
            game.run("tick 45");
            assertTrue(game.player.m_9236_().m_6443_(RikaEntity.class, spirit.m_20191_().m_82400_(20), RikaStrikes::actor).isEmpty());
        } finally {
            spirit.m_146870_();
        }
    }

    @Test
    void deployedPartialRikaIsBorrowedAndSentHome() {
        // A bound partial Rika five blocks west is borrowed for the strike. After 20 ticks she has
        // moved; after 70 more she is unborrowed, back at x -204.5 within 1e-6, and still in the
        // level.
        setUp(-199.5);
        Rika2Entity rika = new Rika2Entity(JujutsucraftModEntities.RIKA_2.get(), game.player.m_9236_());
        rika.m_6027_(-204.5, 64, 0.5);
        game.player.m_9236_().m_7967_(rika);
        RikaLifecycle.bind(game.player, rika);
        game.player.getPersistentData().m_128362_(RikaLifecycle.PARTIAL, rika.m_20148_());
        try {
            RikaStrikes.activate(game.player, 12);
            assertTrue(RikaStrikes.borrowed(rika));
            game.run("tick 20");
            assertNotEquals(-204.5, rika.m_20185_());
            game.run("tick 70");
            assertFalse(RikaStrikes.borrowed(rika));
            assertEquals(-204.5, rika.m_20185_(), 1e-6);
            assertFalse(rika.m_213877_());
        } finally {
            // The finally block removes her and clears the PARTIAL tag, so the player holds no
            // partial link for later tests.
            rika.m_146870_();
            game.player.getPersistentData().m_128473_(RikaLifecycle.PARTIAL);
        }
    }
}

/*
 * Checks that, during Max Speed, the client claims the Air Freeze key, casts skill 1910 once on a
 * press, and refuses a second press five ticks later. Player state is first reset: technique 19, a
 * full cursed-power pool, a fixed position, four effects removed, skill 0 and the MOMENTUM upgrade
 * at level 1. Max Speed is then toggled on with momentum set to 100. The end of the test toggles
 * Max Speed off again so later tests begin without it.
 */
package com.obsadex.jujutsuslop.projection;

import com.obsadex.jujutsuslop.client.projection.SuiteClient;
import launcher.Launcher;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AirFreezeTest {
    static final Launcher game = Launcher.boot();

    // J22: during Max Speed the E key is claimed and casts Air Freeze (skill 1910) once; a second press waits out the cooldown.
    @Test
    void airFreezeKeyDuringMaxSpeed() {
        game.run("/jjcvar PlayerCurseTechnique 19");
        game.run("/jjcvar PlayerCursePowerMAX 2000");
        game.player.m_8999_(game.server.overworld(), 0.5, 64, 0.5, 0, 0);
        game.player.m_21195_(JujutsucraftModMobEffects.UNSTABLE.get());
        game.player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        game.player.m_21195_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get());
        game.player.m_21195_(JujutsucraftModMobEffects.PROJECTION_SORCERY.get());
        // The skill value is zeroed so that reading 1910.0 later can only come from this test's
        // cast.
        game.player.getPersistentData().m_128347_("skill", 0);
        ProjectionUpgrades.set(game.player, ProjectionUpgradeRules.MOMENTUM, 1);
        ProjectionSuite.State state = ProjectionSuite.state(game.player);
        // If an earlier test left Max Speed on, this press toggles it off. The release is always
        // sent so that the key is never left held.
        if (state.speed) game.run("press key.jujutsuslop.max_speed");
        game.run("release key.jujutsuslop.max_speed");
        var key = SuiteClient.AIR_FREEZE.getKey();
        // Outside Max Speed the key is not claimed, which is the baseline for the claim asserted
        // after the toggle.
        assertFalse(SuiteClient.claims(key));
        game.run("tick 80");
        game.run("/jjcvar PlayerCursePower 2000");
        game.run("/jjcvar PlayerCursePowerChange 0");
        // Momentum is set directly to 100 after refilling cursed power, and one tick runs before
        // Max Speed is toggled.
        state.momentum = 100;
        game.run("tick 1");
        game.run("press key.jujutsuslop.max_speed");
        game.run("release key.jujutsuslop.max_speed");
        assertTrue(ProjectionSuite.maxSpeed(game.player));
        assertTrue(SuiteClient.claims(key));
        // The true and false arguments stand for key down and key up, and the cast shows up in the
        // skill value after one tick.
        SuiteClient.airFreezeKey(key, true);
        game.run("tick 1");
        assertEquals(1910.0, game.player.getPersistentData().m_128459_("skill"));
        assertTrue(ProjectionSuite.speedAirFreeze(game.player));
        // The timestamp of the first cast is kept. After a second press five ticks later, with
        // CURSED_TECHNIQUE removed again, the value must be unchanged, meaning no second cast.
        long first = state.lastAirFreeze;
        SuiteClient.airFreezeKey(key, false);
        game.player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        game.run("tick 5");
        SuiteClient.airFreezeKey(key, true);
        SuiteClient.airFreezeKey(key, false);
        game.run("tick 1");
        assertEquals(first, state.lastAirFreeze);
        // Zeroing the skill and toggling Max Speed off leave no active cast or speed state for
        // later tests.
        game.player.getPersistentData().m_128347_("skill", 0);
        game.run("press key.jujutsuslop.max_speed");
        game.run("release key.jujutsuslop.max_speed");
    }
}

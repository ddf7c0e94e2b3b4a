/*
 * Checks Projection Sorcery (technique 19) on the shared booted game through key presses. Casting
 * with the base mod's change and start keys sets skill and builds momentum. The Max Speed key
 * works with the attack and use inputs. The tests set and read the momentum, lastStrike and
 * lastSeizeTry fields of the State from ProjectionSuite.state directly.
 */
package com.obsadex.jujutsuslop.projection;

import launcher.Launcher;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProjectionSuiteTest {
    static final Launcher game = Launcher.boot();

    // J22: Projection Sorcery chosen with the base mod's change key (Z) and cast with its start key (R) builds momentum while it runs.
    @Test
    void castByStartKeyBuildsMomentum() {
        game.run("/jjcvar PlayerCurseTechnique 19");
        game.run("/jjcvar PlayerCursePower 2000");
        // Selection 0 with noChangeTechnique false lets the change key pick the technique.
        game.run("/jjcvar PlayerSelectCurseTechnique 0");
        game.run("/jjcvar noChangeTechnique false");
        game.run("/effect clear Dev");
        // skill starts at 0, so the 1905.0 read after the start key comes from this cast.
        game.player.getPersistentData().m_128347_("skill", 0);
        ProjectionUpgrades.set(game.player, ProjectionUpgradeRules.MOMENTUM, 1);
        ProjectionSuite.State state = ProjectionSuite.state(game.player);
        // Momentum starts at 0, so the 2.5 reached after 10 ticks is built by the running cast.
        state.momentum = 0;
        game.run("press key.jujutsucraft.change_technique");
        game.run("release key.jujutsucraft.change_technique");
        game.run("press key.jujutsucraft.start_technique");
        game.run("release key.jujutsucraft.start_technique");
        assertEquals(1905.0, game.player.getPersistentData().m_128459_("skill"));
        game.run("tick 10");
        assertTrue(state.momentum >= 2.5, "momentum " + state.momentum);
        game.run("/effect clear Dev");
        game.player.getPersistentData().m_128347_("skill", 0);
    }

    // J22: with the Momentum upgrade, Max Momentum lets B enter Max Speed; attack strikes and use seizes; B again leaves.
    @Test
    void maxSpeedKeyAndAttackUseInputs() {
        game.run("/jjcvar PlayerCurseTechnique 19");
        game.run("/jjcvar PlayerCursePowerMAX 2000");
        game.run("/jjcvar PlayerCursePower 2000");
        game.run("/jjcvar PlayerCursePowerChange 0");
        game.player.m_8999_(game.server.overworld(), 0.5, 64, 0.5, 0, 0);
        // Removes three effects that an earlier test could have left on the player.
        game.player.m_21195_(JujutsucraftModMobEffects.UNSTABLE.get());
        game.player.m_21195_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get());
        game.player.m_21195_(JujutsucraftModMobEffects.PROJECTION_SORCERY.get());
        ProjectionUpgrades.set(game.player, ProjectionUpgradeRules.MOMENTUM, 1);

        ProjectionSuite.State state = ProjectionSuite.state(game.player);
        // Momentum is set to 100 and one tick runs, after which maxMomentum holds.
        state.momentum = 100;
        game.run("tick 1");
        assertTrue(ProjectionSuite.maxMomentum(game.player));
        game.run("press key.jujutsuslop.max_speed");
        game.run("release key.jujutsuslop.max_speed");
        assertTrue(ProjectionSuite.maxSpeed(game.player));

        game.player.m_8999_(game.server.overworld(), 1000.5, 64, 1000.5, 0, 0); // no target in reach
        game.run("press key.attack");
        game.run("release key.attack");
        // Each input stamps its own field, so the latest input has the larger value.
        assertTrue(state.lastStrike > state.lastSeizeTry);
        game.run("press key.use");
        game.run("release key.use");
        assertTrue(state.lastSeizeTry > state.lastStrike);
        // A held use seizes once: the use events the game repeats while it is held send nothing more.
        game.run("press key.use");
        // The stamp of the single seize is kept to compare after the held use repeats.
        long tried = state.lastSeizeTry;
        game.run("tick 10");
        game.run("use");
        assertEquals(tried, state.lastSeizeTry);
        game.run("release key.use");
        game.player.m_8999_(game.server.overworld(), 0.5, 64, 0.5, 0, 0);

        game.run("press key.jujutsuslop.max_speed");
        game.run("release key.jujutsuslop.max_speed");
        assertFalse(ProjectionSuite.maxSpeed(game.player));
    }
}

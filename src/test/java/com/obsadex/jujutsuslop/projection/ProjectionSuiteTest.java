package com.obsadex.jujutsuslop.projection;

import com.obsadex.jujutsuslop.AdvTechPoints;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketProjectionUpgrade;
import launcher.Launcher;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProjectionSuiteTest {
    static final Launcher game = Launcher.boot();

    // J22: Momentum bought with ATP, Max Momentum, then B enters Max Speed; attack strikes and use seizes; B again leaves.
    @Test
    void maxSpeedKeyAndAttackUseInputs() {
        game.run("/jjcvar PlayerCurseTechnique 19");
        game.run("/jjcvar PlayerCursePowerMAX 2000");
        game.run("/jjcvar PlayerCursePower 2000");
        game.run("/jjcvar PlayerCursePowerChange 0");
        game.player.m_8999_(game.server.overworld(), 0.5, 64, 0.5, 0, 0);
        game.player.m_21195_(JujutsucraftModMobEffects.UNSTABLE.get());
        game.player.m_21195_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get());
        game.player.m_21195_(JujutsucraftModMobEffects.PROJECTION_SORCERY.get());
        ProjectionUpgrades.set(game.player, ProjectionUpgradeRules.MOMENTUM, 0);
        game.run("/jslop advtech add Dev 10");
        int atp = AdvTechPoints.getAvailable(game.player);
        ModNetwork.CHANNEL.sendToServer(new PacketProjectionUpgrade(ProjectionUpgradeRules.MOMENTUM, 0));
        game.run("tick 1");
        assertTrue(ProjectionUpgrades.momentum(game.player));
        assertEquals(atp - 10, AdvTechPoints.getAvailable(game.player));

        ProjectionSuite.State state = ProjectionSuite.state(game.player);
        state.momentum = 100;
        game.run("tick 1");
        assertTrue(ProjectionSuite.maxMomentum(game.player));
        game.run("press key.jujutsuslop.max_speed");
        game.run("release key.jujutsuslop.max_speed");
        assertTrue(ProjectionSuite.maxSpeed(game.player));

        game.run("press key.attack");
        game.run("release key.attack");
        assertTrue(state.lastStrike > state.lastSeizeTry);
        game.run("press key.use");
        game.run("release key.use");
        assertTrue(state.lastSeizeTry > state.lastStrike);

        game.run("press key.jujutsuslop.max_speed");
        game.run("release key.jujutsuslop.max_speed");
        assertFalse(ProjectionSuite.maxSpeed(game.player));
    }
}

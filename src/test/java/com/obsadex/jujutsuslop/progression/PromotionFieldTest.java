/*
 * Runs one Exorcism Sweep assignment end to end through the client key, screen and click commands,
 * then checks the chat produced by the two crouch phases. The gamerule value, the curse technique
 * and the progression tag are read before anything changes. The finally block hands the mission
 * level and that tag to MissionDebriefTest.returnHome and restores the technique and gamerule,
 * whether or not the run got as far as a mission.
 */
package com.obsadex.jujutsuslop.progression;

import launcher.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PromotionFieldTest {
    static final Launcher game = Launcher.boot();

    // J3: Exorcism Sweep, dispatched from K's promotion assignments, is a ritual route: once its two assigned opponents are
    // beaten at the ritual site (reached by teleport, killed by command), crouching there for 100 ticks cleanses the source,
    // and crouching at extraction records Mei Mei's recommendation.
    @Test
    void crouchingCleansesTheRitualSourceAndExtracts() {
        // The regex keeps only the word after "is currently set to:" in the gamerule's reply, so
        // the finally block can restore whatever value was set before.
        String rule = game.run("/gamerule jslopOverhauledProgression").replaceAll("(?s).*is currently set to: (\\w+).*", "$1");
        double technique = PlayerProgression.vars(game.player).PlayerCurseTechnique;
        CompoundTag progression = PlayerProgression.data(game.player).m_6426_();
        // Starts as null, so returnHome still gets called if dispatch fails before the player is
        // moved into an instance.
        ServerLevel mission = null;
        game.run("/gamerule jslopOverhauledProgression true");
        game.run("/jjcvar PlayerCurseTechnique 5");
        try {
            // The key is pressed and then released to open the status menu, and each "screen" call
            // prints the current screen before the next click.
            game.run("press key.jujutsuslop.open_status_menu");
            game.run("release key.jujutsuslop.open_status_menu");
            game.run("screen");
            game.run("click Exorcism Sweep");
            game.run("screen");
            game.run("click DISPATCH");
            game.run("tick 40"); // the deployment's loading screen
            // After the loading ticks the player's level must be a mission instance, and its id
            // string is reused as the level name in both travel commands.
            mission = game.player.m_284548_();
            String level = mission.m_46472_().m_135782_().toString();
            assertTrue(MissionInstances.isInstance(mission.m_46472_()), level);
            // Per the test's comment, objective 1 is the ritual site and objective 3 the
            // extraction point. The .5 offsets put the player at block centres.
            BlockPos site = MissionDebriefTest.objective(1), home = MissionDebriefTest.objective(3);
            game.run("travel " + level + " " + (site.m_123341_() + .5) + " " + site.m_123342_() + " " + (site.m_123343_() + .5));
            for (String opponent : new String[] { "cursed_spirit_grade_31", "cursed_spirit_grade_32" }) {
                game.run("tick 101"); // each encounter's warning
                assertTrue(game.run("/kill @e[type=jujutsucraft:" + opponent + "]").contains("Killed"), opponent);
            }
            game.run("press key.sneak");
            // 101 ticks gives one tick more than the 100-tick crouch, and the tick command's
            // output carries the chat lines checked here.
            assertTrue(game.run("tick 101").contains("Assignment objective secured. Return to extraction."));
            game.run("release key.sneak");
            game.run("travel " + level + " " + (home.m_123341_() + .5) + " " + home.m_123342_() + " " + (home.m_123343_() + .5));
            game.run("press key.sneak");
            // The extraction crouch completes within 61 ticks, and it records the recommendation
            // along with one training point.
            assertTrue(game.run("tick 61").contains("Recommendation recorded: Mei Mei. +1 training points."));
        } finally {
            MissionDebriefTest.returnHome(mission, progression);
            game.run("/jjcvar PlayerCurseTechnique " + technique);
            game.run("/gamerule jslopOverhauledProgression " + rule);
        }
    }
}

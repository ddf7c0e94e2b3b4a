/*
 * Runs /jslopprogression through the launcher and checks its effect on the player's fame, earned
 * points, ATP and insight values. Overhauled progression and technique 5 are set wherever a test
 * needs them.
 */
package com.obsadex.jujutsuslop.progression;

import com.obsadex.jujutsuslop.AdvTechPoints;
import launcher.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProgressionCommandsTest {
    static final Launcher game = Launcher.boot();

    // J3: /jslopprogression experience sets fame, earned points never drop, and each new 1,000 fame pays one ATP.
    @Test
    void experienceSetsFameKeepsEarnedAndPaysAtp() {
        game.run("/gamerule jslopOverhauledProgression true");
        game.run("/jjcvar PlayerCurseTechnique 5");
        double last = game.player.getPersistentData().m_128459_(AdvTechPoints.KEY_LAST_FAME);
        // The cast applies before the multiply, giving a round thousand three steps above the last
        // paid fame. For example, last 2500 gives (int) 5.5 = 5, so 5000, which crosses 3000, 4000
        // and 5000 for three ATP.
        int fame = (int) (last / 1000 + 3) * 1000;
        int atp = AdvTechPoints.getAvailable(game.player);
        assertTrue(game.run("/jslopprogression experience " + fame).contains("result 1"));
        assertEquals(fame, PlayerProgression.vars(game.player).PlayerFame);
        assertEquals(atp + 3, AdvTechPoints.getAvailable(game.player));
        int earned = PlayerProgression.data(game.player).m_128451_("earned");
        // There is at least one earned point per 100 fame, for example 50 for 5000.
        assertTrue(earned >= fame / 100);
        game.run("/jslopprogression experience 0");
        assertEquals(0, PlayerProgression.vars(game.player).PlayerFame);
        assertEquals(earned, PlayerProgression.data(game.player).m_128451_("earned"));
        // Going back up to the same fame after dropping to 0 pays nothing more, since those
        // thousands were already paid.
        game.run("/jslopprogression experience " + fame);
        assertEquals(atp + 3, AdvTechPoints.getAvailable(game.player));
    }

    // J3: /jslopprogression insight takes a name or a digit, rejects others, and needs the overhaul on.
    @Test
    void insightByNameOrDigitNeedsOverhaul() {
        game.run("/gamerule jslopOverhauledProgression true");
        assertTrue(game.run("/jslopprogression insight reverse_cursed_technique 40").contains("Reverse CE insight set to 40/100."));
        assertEquals(40, PlayerProgression.data(game.player).m_128451_("insight2"));
        game.run("/jslopprogression insight 4 25");
        assertEquals(25, PlayerProgression.data(game.player).m_128451_("insight4"));
        // Digit 5 names no breakthrough and is refused.
        assertTrue(game.run("/jslopprogression insight 5 10").contains("Unknown breakthrough"));
        game.run("/gamerule jslopOverhauledProgression false");
        // With the overhaul off the command only answers with a hint and leaves insight4 at 25;
        // the rule is turned back on afterwards for later tests.
        assertTrue(game.run("/jslopprogression insight 4 60").contains("Enable overhauled progression"));
        assertEquals(25, PlayerProgression.data(game.player).m_128451_("insight4"));
        game.run("/gamerule jslopOverhauledProgression true");
    }
}

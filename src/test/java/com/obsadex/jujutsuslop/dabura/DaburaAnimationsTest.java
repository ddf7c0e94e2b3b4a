/*
 * Runs the /dabura commands against the form flag: they are refused while the form is off, then a
 * preview and the forward, side and hover casts run with it on. Each step is checked through
 * DaburaAnimations.casting and the client-side maps. The finally block resets the pitch value and
 * turns the form off. Afterwards casting must be false and CLIENT_FORMS must no longer hold Dev,
 * so turning the form off also ends any cast.
 */
package com.obsadex.jujutsuslop.dabura;

import launcher.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DaburaAnimationsTest {
    static final Launcher game = Launcher.boot();

    // J26: with the form persisted, /dabura casts and previews play; /dabura animate stop ends them; without the form they are refused.
    @Test
    void castsNeedTheFormAndPlay() {
        try {
            DaburaForm.set(game.player, false);
            String refused = game.run("/dabura side");
            // The printed result is passed as the failure message, so a failure shows what the
            // command returned.
            assertTrue(refused.contains("result 0") && refused.contains("Use /dabura on"), refused);
            assertTrue(game.run("/dabura animate side").contains("Assume your form first"));
            DaburaForm.set(game.player, true);
            // Setting the form reaches the client set, keyed by Dev's UUID, with no tick in
            // between.
            assertTrue(DaburaForm.CLIENT_FORMS.contains(game.player.m_20148_()));
            String preview = game.run("/dabura animate side");
            assertTrue(preview.contains("result 1") && preview.contains("Dabura: side preview"), preview);
            assertTrue(DaburaAnimations.casting(game.player));
            assertTrue(DaburaAnimations.CLIENT.containsKey(game.player.m_20148_()));
            game.run("/dabura animate stop");
            assertFalse(DaburaAnimations.casting(game.player));
            assertTrue(game.run("/dabura forward").contains("result 1"));
            assertTrue(DaburaAnimations.casting(game.player));
            assertTrue(game.run("/dabura side").contains("result 1"));
            assertTrue(DaburaAnimations.casting(game.player));
            // Hover is cast with 60 set here and must bring up a light tower; finally puts 0 back.
            game.player.m_146926_(60);
            String hover = game.run("/dabura hover");
            assertTrue(hover.contains("result 1"), hover);
            assertNotNull(DaburaLightTower.active(game.player.m_20148_()));
            // 120 ticks play the casts out. The output must hold no error, and casting must have
            // ended on its own.
            String played = game.run("tick 120");
            assertFalse(played.contains("error"), played);
            assertFalse(DaburaAnimations.casting(game.player));
        } finally {
            game.player.m_146926_(0);
            DaburaForm.set(game.player, false);
        }
        assertFalse(DaburaAnimations.casting(game.player));
        assertFalse(DaburaForm.CLIENT_FORMS.contains(game.player.m_20148_()));
    }
}

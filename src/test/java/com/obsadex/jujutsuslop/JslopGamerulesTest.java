/*
 * Toggles three jslop gamerules by command and checks that the client-side getters follow each
 * change, then confirms that the common and client config specs are registered with the mod
 * loading context. jslopProgressionLength is clamped into 1..3: a value of 7 reads back as 3 on
 * the server and the client, while 2 passes through unchanged. The finally block sets the length
 * back to 1 even if an assertion fails, so later tests do not inherit 2.
 */
package com.obsadex.jujutsuslop;

import launcher.Launcher;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JslopGamerulesTest {
    static final Launcher game = Launcher.boot();

    // J30: /gamerule changes reach the client cache; the progression length is clamped to 1..3; both config specs are registered.
    @Test
    void gameruleChangesSyncToClient() {
        try {
            game.run("/gamerule jslopShrineVisual false");
            assertFalse(JslopGamerules.isClientShrineVisualEnabled());
            game.run("/gamerule jslopShrineVisual true");
            assertTrue(JslopGamerules.isClientShrineVisualEnabled());
            game.run("/gamerule jslopOverhauledProgression false");
            assertFalse(JslopGamerules.isClientOverhauledProgressionEnabled());
            game.run("/gamerule jslopOverhauledProgression true");
            assertTrue(JslopGamerules.isClientOverhauledProgressionEnabled());
            game.run("/gamerule jslopProgressionLength 7");
            assertEquals(3, JslopGamerules.progressionLength(game.player));
            assertEquals(3, JslopGamerules.clientProgressionLength());
            game.run("/gamerule jslopProgressionLength 2");
            assertEquals(2, JslopGamerules.clientProgressionLength());
        } finally {
            game.run("/gamerule jslopProgressionLength 1");
        }
        assertTrue(ModLoadingContext.get().configs.stream().anyMatch(c -> c.getSpec() == ModConfigs.COMMON_SPEC && c.getType() == ModConfig.Type.COMMON));
        assertTrue(ModLoadingContext.get().configs.stream().anyMatch(c -> c.getSpec() == ModConfigs.CLIENT_SPEC && c.getType() == ModConfig.Type.CLIENT));
    }
}

/*
 * Checks that CopyCasting.activate refuses a registered copied technique when the only nearby Rika
 * belongs to someone else, and accepts it once that Rika's OWNER_UUID matches the player.
 * Technique 107 is registered and skill is set to 0 first, so a successful activation shows up as
 * skill becoming 107. The finally block removes the Rika and resets skill, effects and the
 * registry list, so other tests in the shared world start clean.
 */
package com.obsadex.jujutsuslop;

import launcher.Launcher;
import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** J16: casting a registered copy outside a domain needs the player's own Rika nearby. */
class CopyCastingTest {
    static final Launcher game = Launcher.boot();

    @Test
    void copyCastsOnlyWithOwnRikaPresent() {
        game.run("/jjcvar PlayerCurseTechnique 5");
        game.run("/jjcvar PlayerCursePower 5000");
        game.run("/effect clear Dev");
        // The registry list starts empty, so the registration below is the entry that activate is
        // asked for with index 0.
        game.player.getPersistentData().m_128473_(YutaTechniqueRegistry.KEY_LIST);
        YutaTechniqueRegistry.register(game.player, 107, 100, "Blade B", "", 0, 10, 0);
        game.player.getPersistentData().m_128347_("skill", 0);
        Rika2Entity rika = new Rika2Entity(JujutsucraftModEntities.RIKA_2.get(), game.player.m_9236_());
        rika.m_6027_(game.player.m_20185_() + 3, game.player.m_20186_(), game.player.m_20189_());
        // A random owner id, so this Rika is nearby but is not the player's.
        rika.getPersistentData().m_128359_("OWNER_UUID", java.util.UUID.randomUUID().toString());
        game.player.m_9236_().m_7967_(rika);
        try {
            assertFalse(CopyCasting.activate(game.player, 0, true));
            // A refused activation leaves skill at 0.
            assertEquals(0.0, game.player.getPersistentData().m_128459_("skill"));
            rika.getPersistentData().m_128359_("OWNER_UUID", game.player.m_20149_());
            assertTrue(CopyCasting.activate(game.player, 0, true));
            assertEquals(107.0, game.player.getPersistentData().m_128459_("skill"));
        } finally {
            rika.m_146870_();
            game.run("/effect clear Dev");
            game.player.getPersistentData().m_128347_("skill", 0);
            game.player.getPersistentData().m_128473_(YutaTechniqueRegistry.KEY_LIST);
        }
    }
}

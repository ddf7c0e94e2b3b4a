/*
 * Walks partial Rika from locked, through bound and active, to dismissed. The appearance counts as
 * active only once the player's PARTIAL tag holds the UUID of the bound Rika. That same step
 * writes the KEY flag into her data and leaves her untimed by the contract. A posted StartTracking
 * event brings the client view in line, and dismissPartial both removes her and clears the PARTIAL
 * tag.
 */
package com.obsadex.jujutsuslop.rika;

import launcher.Launcher;
import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** J17: partial Rika (CT 5, selection 11): refused while locked, leased, untimed, dismissed. */
class PartialRikaAppearanceTest {
    static final Launcher game = Launcher.boot();

    @Test
    void partialRikaLockedThenLeasedAndDismissed() {
        game.run("/jjcvar PlayerCurseTechnique 5");
        // The advancement is revoked so the unlock check and the refusal message start from the
        // locked state. Only the most recent action-bar message is checked.
        game.run("/advancement revoke Dev only jujutsucraft:skill_curseis_lifted");
        assertFalse(PartialRikaUnlock.unlocked(game.player));
        PartialRikaUnlock.refuse(game.player);
        assertTrue(game.player.actionBarMessages.get(game.player.actionBarMessages.size() - 1).getString().contains(PartialRikaUnlock.LOCKED));
        game.run("/advancement grant Dev only jujutsucraft:skill_curseis_lifted");
        try {
            assertTrue(PartialRikaUnlock.unlocked(game.player));
            // She is placed three blocks west of the player, added to the level and bound before
            // the PARTIAL tag is set, so the first active check shows that binding alone is not
            // enough.
            Rika2Entity rika = new Rika2Entity(JujutsucraftModEntities.RIKA_2.get(), game.player.m_9236_());
            rika.m_6027_(game.player.m_20185_() - 3, game.player.m_20186_(), game.player.m_20189_());
            game.player.m_9236_().m_7967_(rika);
            RikaLifecycle.bind(game.player, rika);
            assertFalse(PartialRikaAppearance.active(rika));
            game.player.getPersistentData().m_128362_(RikaLifecycle.PARTIAL, rika.m_20148_());
            assertTrue(PartialRikaAppearance.active(rika));
            assertTrue(rika.getPersistentData().m_128471_(PartialRikaAppearance.KEY));
            assertFalse(RikaContract.timed(rika));
            // Posting the tracking event by hand is what makes the client-side check true here.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(game.player, rika));
            assertTrue(PartialRikaAppearance.clientActive(rika));
            assertTrue(PartialRikaLifecycle.isPresent(game.player));
            RikaLifecycle.dismissPartial(game.player);
            assertTrue(rika.m_213877_());
            assertFalse(PartialRikaLifecycle.isPresent(game.player));
            assertFalse(game.player.getPersistentData().m_128403_(RikaLifecycle.PARTIAL));
        } finally {
            // The advancement is revoked in finally so that tests run later never inherit the
            // unlock.
            game.run("/advancement revoke Dev only jujutsucraft:skill_curseis_lifted");
        }
    }
}

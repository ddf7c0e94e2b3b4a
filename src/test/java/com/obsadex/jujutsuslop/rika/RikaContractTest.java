/*
 * Checks the full Rika's timed contract as it reaches the owner's HUD, and the blocking of a
 * second full summon. In the first test she is bound, given cnt_connect 1000 and linked through
 * RIKA_UUID before she joins the level. Within two ticks of joining, the contract flag is set, and
 * by 30 more ticks the HUD shows the full manifestation. A despawn_flag of 1 then sets the severed
 * and veil flags on the next tick. The final call on her sets contract_ended.
 */
package com.obsadex.jujutsuslop.rika;

import launcher.Launcher;
import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** J17: the full Rika's timed contract, sent to the owner's HUD, and her departure veil. */
class RikaContractTest {
    static final Launcher game = Launcher.boot();

    @Test
    void boundRikaRunsContractThenSeversWithVeil() {
        game.run("/jjcvar PlayerCurseTechnique 5");
        Rika2Entity rika = new Rika2Entity(JujutsucraftModEntities.RIKA_2.get(), game.player.m_9236_());
        rika.m_6027_(game.player.m_20185_() + 2, game.player.m_20186_(), game.player.m_20189_());
        RikaLifecycle.bind(game.player, rika);
        // Both the connection count and the player's RIKA_UUID are set before she joins the level,
        // so the HUD shows nothing about her beforehand.
        rika.getPersistentData().m_128347_("cnt_connect", 1000);
        game.player.getPersistentData().m_128359_("RIKA_UUID", rika.m_20149_());
        assertFalse(game.run("hud").contains("RIKA"));
        game.player.m_9236_().m_7967_(rika);
        game.run("tick 2");
        assertTrue(rika.getPersistentData().m_128471_("jslop_contract_sent"));
        game.run("tick 30");
        assertTrue(game.run("hud").contains("FULL MANIFESTATION"));
        // A despawn_flag of 1 is enough for a single tick to sever the contract and send out the
        // veil.
        rika.getPersistentData().m_128347_("despawn_flag", 1);
        game.run("tick 1");
        assertTrue(rika.getPersistentData().m_128471_("jslop_contract_severed"));
        assertTrue(rika.getPersistentData().m_128471_("jslop_veil_out"));
        assertTrue(game.run("hud").contains("MANIFESTATION SEVERED"));
        rika.m_146870_();
        assertTrue(rika.getPersistentData().m_128471_("jslop_contract_ended"));
        // The RIKA_UUID tag is cleared by hand so the second test's link is the only one the
        // player holds.
        game.player.getPersistentData().m_128473_("RIKA_UUID");
    }

    // J17: a live full Rika beside her owner blocks a second full summon.
    @Test
    void liveFullRikaBlocksSecondSummon() {
        // Unlike the first test, here she joins the level before binding and is given no
        // connection count, yet the block still holds.
        Rika2Entity rika = new Rika2Entity(JujutsucraftModEntities.RIKA_2.get(), game.player.m_9236_());
        rika.m_6027_(game.player.m_20185_() + 2, game.player.m_20186_(), game.player.m_20189_());
        game.player.m_9236_().m_7967_(rika);
        RikaLifecycle.bind(game.player, rika);
        game.player.getPersistentData().m_128359_("RIKA_UUID", rika.m_20149_());
        try {
            assertTrue(RikaLifecycle.fullSummonBlocked(game.player));
        } finally {
            // Cleanup runs in finally, so a failed assertion never leaves a live full Rika or a
            // stale RIKA_UUID for later tests.
            rika.m_146870_();
            game.player.getPersistentData().m_128473_("RIKA_UUID");
        }
    }
}

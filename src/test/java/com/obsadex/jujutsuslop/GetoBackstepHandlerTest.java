/*
 * Stores one defensive spirit, unlocks Decoy Escape with its toggle off, turns it on by packet and
 * then drives the keys through the launcher. A plain jump must not leave a decoy, but holding back
 * and jump together for 8 ticks must. While the decoy is out its spirit is reserved in storage;
 * after 100 ticks the decoy is gone, the reservation is lifted and the spirit is still stored. The
 * finally block restores the saved technique, flags, effects and storage, and sends the player to
 * 0.5 64 0.5 in the overworld.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.csm.CsmSpiritStorage;
import com.obsadex.jujutsuslop.csm.CsmTestSpirits;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketCsmToggleDefensiveTech;
import com.obsadex.jujutsuslop.progression.PlayerProgression;
import launcher.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** J18: Decoy Escape, a backstep (back + jump keys, which reach the server as PRESS_S and the player's jump) leaving a defensive stored spirit's clone behind. */
class GetoBackstepHandlerTest {
    static final Launcher game = Launcher.boot();

    @Test
    void backstepLeavesDecoyThatReturnsToStorage() {
        // Saved before any change so the finally block can put it back with /jjcvar.
        double technique = PlayerProgression.vars(game.player).PlayerCurseTechnique;
        CsmSpiritStorage.clear(game.player);
        try {
            String id = CsmTestSpirits.capture(game, "jujutsucraft:cursed_spirit_grade_16");
            CsmSpiritStorage.mutate(game.player, id, t -> { t.m_128379_("unique", true); t.m_128379_("defensive", true); });
            game.run("/effect clear Dev");
            game.player.getPersistentData().m_128379_("jslop_csm_decoy_unlocked", true);
            game.player.getPersistentData().m_128379_("jslop_csm_decoy_enabled", false);
            ModNetwork.CHANNEL.sendToServer(new PacketCsmToggleDefensiveTech(false));
            game.run("tick 1");
            game.run("press key.jump");
            game.run("release key.jump");
            game.run("tick 20"); // a plain jump, landed
            // The plain jump alone must not leave a decoy, so the backstep below is what triggers
            // one.
            assertFalse(DecoyEscapeEventHandler.hasActiveDecoy(game.player.m_20148_()));
            game.run("press key.back");
            game.run("press key.jump");
            game.run("tick 8");
            game.run("release key.jump");
            game.run("release key.back");
            assertTrue(DecoyEscapeEventHandler.hasActiveDecoy(game.player.m_20148_()));
            // The spirit stays reserved while its decoy is out.
            assertTrue(CsmSpiritStorage.isReserved(game.player, id));
            game.run("tick 100");
            assertFalse(DecoyEscapeEventHandler.hasActiveDecoy(game.player.m_20148_()));
            assertFalse(CsmSpiritStorage.isReserved(game.player, id));
            // After the decoy ends, the spirit is released but not deleted from storage.
            assertNotNull(CsmSpiritStorage.get(game.player, id));
        } finally {
            CsmSpiritStorage.clear(game.player);
            game.player.getPersistentData().m_128473_("jslop_csm_decoy_unlocked");
            game.player.getPersistentData().m_128473_("jslop_csm_decoy_enabled");
            game.run("/effect clear Dev");
            game.run("/jjcvar PlayerCurseTechnique " + technique);
            game.run("travel minecraft:overworld 0.5 64 0.5");
        }
    }
}

/*
 * Stores one spirit marked unique and defensive, unlocks Cursed Guard with its toggle off, then
 * sends the toggle packet and applies the guard effect. After one tick the handler must report an
 * active barrier for the player's id. With health at 20, a 10-point hit leaves the player at 15,
 * so the player took 5, and the stored spirit's saved Health must read 5.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.csm.CsmSpiritStorage;
import com.obsadex.jujutsuslop.csm.CsmTestSpirits;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketCsmToggleDefensiveTech;
import launcher.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** J18: Cursed Guard puts a defensive stored spirit in front of a guarding CSM user to take the hit. */
class CsmBarrierHandlerTest {
    static final Launcher game = Launcher.boot();

    @Test
    void guardingSummonsDefensiveSpiritThatTakesTheHit() {
        CsmSpiritStorage.clear(game.player);
        String id = CsmTestSpirits.capture(game, "jujutsucraft:cursed_spirit_grade_16");
        CsmSpiritStorage.mutate(game.player, id, t -> { t.m_128379_("unique", true); t.m_128379_("defensive", true); });
        game.player.getPersistentData().m_128379_("jslop_csm_guard_unlocked", true);
        game.player.getPersistentData().m_128379_("jslop_csm_guard_enabled", false);
        game.player.getPersistentData().m_128473_("jslop_barrier_cd_until");
        // In these tests true goes with the guard flags, and the decoy test sends false for its
        // own flags.
        ModNetwork.CHANNEL.sendToServer(new PacketCsmToggleDefensiveTech(true));
        game.run("/effect give Dev jujutsucraft:guard 5");
        game.run("tick 1");
        assertTrue(CsmBarrierHandler.hasActiveBarrier(game.player.m_20148_()));
        game.player.m_21153_(20f);
        game.run("/damage Dev 10");
        assertEquals(15f, game.player.m_21223_(), 0.01f);
        assertEquals(5f, CsmSpiritStorage.get(game.player, id).m_128469_("entity_data").m_128457_("Health"), 0.01f);
        game.run("/effect clear Dev jujutsucraft:guard");
    }
}

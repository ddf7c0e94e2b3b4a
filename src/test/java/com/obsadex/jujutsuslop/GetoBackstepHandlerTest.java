package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.csm.CsmSpiritStorage;
import com.obsadex.jujutsuslop.csm.CsmTestSpirits;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketCsmToggleDefensiveTech;
import launcher.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** J18: Decoy Escape, a backstep (S + jump) leaving a defensive stored spirit's clone behind. */
class GetoBackstepHandlerTest {
    static final Launcher game = Launcher.boot();

    @Test
    void backstepLeavesDecoyThatReturnsToStorage() {
        CsmSpiritStorage.clear(game.player);
        String id = CsmTestSpirits.capture(game, "jujutsucraft:cursed_spirit_grade_16");
        CsmSpiritStorage.mutate(game.player, id, t -> { t.m_128379_("unique", true); t.m_128379_("defensive", true); });
        game.run("/effect clear Dev");
        game.player.getPersistentData().m_128379_("jslop_csm_decoy_unlocked", true);
        game.player.getPersistentData().m_128379_("jslop_csm_decoy_enabled", false);
        ModNetwork.CHANNEL.sendToServer(new PacketCsmToggleDefensiveTech(false));
        game.run("tick 1");
        game.player.m_6135_();
        game.run("tick 8");
        assertFalse(DecoyEscapeEventHandler.hasActiveDecoy(game.player.m_20148_()));
        game.player.getPersistentData().m_128379_("PRESS_S", true);
        game.player.m_6135_();
        game.run("tick 8");
        assertTrue(DecoyEscapeEventHandler.hasActiveDecoy(game.player.m_20148_()));
        assertTrue(CsmSpiritStorage.isReserved(game.player, id));
        game.run("tick 100");
        assertFalse(DecoyEscapeEventHandler.hasActiveDecoy(game.player.m_20148_()));
        assertFalse(CsmSpiritStorage.isReserved(game.player, id));
        assertNotNull(CsmSpiritStorage.get(game.player, id));
    }
}

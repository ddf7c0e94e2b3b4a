package com.obsadex.jujutsuslop.tenshadows;

import launcher.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TigerSummonsTest {
    static final Launcher game = Launcher.boot();

    // J25: /jslopsummon summons one Tiger Funeral that stays and is reused; /jslopsummon dismiss removes it.
    @Test
    void summonReuseAndDismiss() {
        game.run("/jslopsummon dismiss");
        assertTrue(game.run("/jslopsummon").contains("Tiger Funeral summoned."));
        TigerFuneralEntity tiger = TigerSummons.find(game.player);
        assertNotNull(tiger);
        assertEquals(game.player.m_20148_(), tiger.ownerId());
        assertEquals(100.0F, tiger.m_21223_());
        game.run("tick 40");
        assertTrue(game.run("/jslopsummon").contains("result 1"));
        assertSame(tiger, TigerSummons.find(game.player));
        assertTrue(game.run("/jslopsummon dismiss").contains("Tiger Funeral dismissed."));
        assertNull(TigerSummons.find(game.player));
        assertTrue(tiger.m_213877_());
    }
}

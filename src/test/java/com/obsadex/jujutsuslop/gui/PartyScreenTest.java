package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.client.party.PartyClient;
import com.obsadex.jujutsuslop.party.PartyNet;
import launcher.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PartyScreenTest {
    static final Launcher game = Launcher.boot();

    // J15: O opens the party screen; a covenant formed over the party channel comes back to the client and the screen.
    @Test
    void oKeyOpensScreenAndCovenantSyncs() {
        PartyNet.action(PartyNet.DISBAND, null, 0, 0);
        PartyNet.action(PartyNet.LEAVE, null, 0, 0);
        game.run("tick 2");
        game.mc.m_91152_(null);
        game.run("press key.jujutsuslop.open_party_menu");
        game.run("release key.jujutsuslop.open_party_menu");
        String before = game.run("screen");
        assertTrue(before.startsWith("screen PartyScreen"), before);
        assertTrue(before.contains("You are unbound"), before);

        PartyNet.action(PartyNet.CREATE, null, 0, 0);
        game.run("tick 2");
        assertNotNull(PartyClient.party());
        assertEquals(game.player.m_20148_(), PartyClient.party().leader());
        assertTrue(game.run("screen").contains("LEADER"));

        PartyNet.action(PartyNet.DISBAND, null, 0, 0);
        game.run("tick 2");
        assertNull(PartyClient.party());
        game.mc.m_91152_(null);
    }
}

package com.obsadex.jujutsuslop.party;

import com.obsadex.jujutsuslop.client.party.PartyClient;
import com.obsadex.jujutsuslop.gui.PartyScreenTest;
import launcher.Launcher;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.obsadex.jujutsuslop.gui.PartyScreenTest.SYNC;
import static com.obsadex.jujutsuslop.gui.PartyScreenTest.clickShown;
import static com.obsadex.jujutsuslop.gui.PartyScreenTest.covenantWithAlly;
import static org.junit.jupiter.api.Assertions.*;

class PartiesTest {
    static final Launcher game = Launcher.boot();
    ServerPlayer ally;

    @AfterEach
    void part() {
        if (ally != null) PartyScreenTest.part(ally);
        else { Parties.leave(game.player, false); game.run("press escape"); }
    }

    // J15: the leader's sheet on a member switches a permission off and passes leadership; what the rules refuse stays refused.
    @Test
    void membersPermissionsAndLeadership() {
        ally = covenantWithAlly();
        Party party = Parties.of(game.player);
        clickShown("", game.run("screen"), "Ally");
        game.run("screen");
        game.run("click POST");
        assertFalse(party.can(ally.m_20148_(), Party.POST));
        PartyBoard.post(ally, 0);
        assertTrue(PartyBoard.postings(party).isEmpty());
        Parties.kick(ally, game.player.m_20148_());
        assertTrue(party.has(game.player.m_20148_()));

        game.run("click MAKE LEADER");
        assertEquals(ally.m_20148_(), party.leader);
        PartyNet.action(PartyNet.KICK, ally.m_20148_(), 0, 0);
        assertTrue(party.has(ally.m_20148_()));
        Parties.kick(ally, game.player.m_20148_());
        assertFalse(party.has(game.player.m_20148_()));
        assertNull(Parties.of(game.player));
    }

    // J15: the PvP oath is severed on the Conflict tab; a duel challenged from a member's sheet is accepted on the rival's Conflict tab, then forfeited.
    @Test
    void oathDuelAcceptAndForfeit() {
        ally = covenantWithAlly();
        game.run("click CONFLICT");
        game.run("screen");
        game.run("click SEVER THE OATH");
        assertTrue(PartyClient.party().member(game.player.m_20148_()).pvp());
        game.run("click BOND");
        clickShown("", game.run("screen"), "Ally");
        game.run("click CHALLENGE TO A DUEL");
        assertNotNull(PartyCombat.requestFor(ally.m_20148_()));
        game.run("as Ally " + SYNC);
        game.run("as Ally click CONFLICT");
        assertTrue(game.run("as Ally screen").contains("Dev challenges you"));
        game.run("as Ally click ACCEPT");
        assertFalse(PartyCombat.dueling(game.player.m_20148_(), ally.m_20148_()));
        game.run("tick " + PartyCombat.DUEL_COUNTDOWN);
        assertTrue(PartyCombat.dueling(game.player.m_20148_(), ally.m_20148_()));
        game.run("click CONFLICT");
        game.run("screen");
        game.run("click FORFEIT");
        assertNull(PartyCombat.duelOf(game.player.m_20148_()));
    }

    // J15: a covenant's Missions tab: POST A MISSION opens the Grade 4 archive, whose POST TO PARTY pins the commission to the board.
    @Test
    void archivePostsToPartyBoard() {
        game.run("/gamerule jslopOverhauledProgression true");
        game.run("/jjcvar PlayerCurseTechnique 5");
        game.run("/advancement grant Dev only jujutsucraft:sorcerer_grade_4");
        try {
            PartyScreenTest.formCovenant();
            game.run("tick 20"); // the grade reaches the client with the progression sync, each 20th tick
            game.run("click MISSIONS");
            game.run("screen");
            game.run("click POST A MISSION");
            game.run("screen");
            game.run("click OPEN THE ARCHIVE");
            assertTrue(game.run("screen").contains("POST A COMMISSION"));
            game.run("click POST TO PARTY");
            assertEquals(0, PartyBoard.postings(Parties.of(game.player)).get(0).mission);
            assertTrue(game.run("screen").startsWith("screen PartyScreen"));
        } finally {
            game.run("/advancement revoke Dev only jujutsucraft:sorcerer_grade_4");
        }
    }
}

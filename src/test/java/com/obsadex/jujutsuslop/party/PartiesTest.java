package com.obsadex.jujutsuslop.party;

import com.mojang.authlib.GameProfile;
import com.obsadex.jujutsuslop.client.party.PartyClient;
import com.obsadex.jujutsuslop.gui.MissionArchiveScreen;
import com.obsadex.jujutsuslop.gui.PartyScreen;
import com.obsadex.jujutsuslop.progression.PlayerProgression;
import launcher.Launcher;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class PartiesTest {
    static final Launcher game = Launcher.boot();
    ServerPlayer ally;

    @BeforeEach
    void join() {
        PartyNet.action(PartyNet.DISBAND, null, 0, 0);
        PartyNet.action(PartyNet.LEAVE, null, 0, 0);
        ally = new ServerPlayer(game.server, game.server.m_129783_(), new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Ally".getBytes()), "Ally"));
        ally.m_6027_(2.5, 64, 0.5);
        game.server.m_6846_().placeNewPlayer(ally);
        PartyNet.action(PartyNet.CREATE, null, 0, 0);
        PartyNet.action(PartyNet.INVITE, ally.m_20148_(), 0, 0);
        Parties.accept(ally, Parties.of(game.player).id);
        game.run("tick 2");
    }

    @AfterEach
    void part() {
        PartyNet.action(PartyNet.DISBAND, null, 0, 0);
        game.server.m_6846_().m_11286_(ally);
        game.mc.m_91152_(null);
        game.run("tick 2");
    }

    // J15: invites, permissions, kick rules, leadership and the PvP oath, as the screen's actions send them.
    @Test
    void membersPermissionsAndLeadership() {
        Party party = Parties.of(game.player);
        assertSame(party, Parties.of(ally));
        assertEquals(2, PartyClient.party().members().size());

        PartyNet.action(PartyNet.PERMISSION, ally.m_20148_(), Party.POST, 0);
        assertFalse(party.can(ally.m_20148_(), Party.POST));
        PartyBoard.post(ally, 0);
        assertTrue(PartyBoard.postings(party).isEmpty());

        Parties.kick(ally, game.player.m_20148_());
        assertTrue(party.has(game.player.m_20148_()));

        PartyNet.action(PartyNet.TOGGLE_PVP, null, 0, 0);
        game.run("tick 2");
        assertTrue(PartyClient.party().member(game.player.m_20148_()).pvp());

        PartyNet.action(PartyNet.PROMOTE, ally.m_20148_(), 0, 0);
        assertEquals(ally.m_20148_(), party.leader);
        PartyNet.action(PartyNet.KICK, ally.m_20148_(), 0, 0);
        assertTrue(party.has(ally.m_20148_()));
        Parties.kick(ally, game.player.m_20148_());
        assertFalse(party.has(game.player.m_20148_()));
        assertNull(Parties.of(game.player));
    }

    // J15: a duel challenge from the screen, accepted by the rival, then forfeited.
    @Test
    void duelRequestAcceptAndForfeit() {
        PartyNet.action(PartyNet.DUEL, ally.m_20148_(), 0, 0);
        assertNotNull(PartyCombat.requestFor(ally.m_20148_()));
        PartyCombat.answer(ally, game.player.m_20148_(), true);
        assertFalse(PartyCombat.dueling(game.player.m_20148_(), ally.m_20148_()));
        game.run("tick " + PartyCombat.DUEL_COUNTDOWN);
        assertTrue(PartyCombat.dueling(game.player.m_20148_(), ally.m_20148_()));
        PartyNet.action(PartyNet.FORFEIT, null, 0, 0);
        assertNull(PartyCombat.duelOf(game.player.m_20148_()));
    }

    // J15: the mission board's archive posts the chosen commission to the party board.
    @Test
    void archivePostsToPartyBoard() {
        game.run("/gamerule jslopOverhauledProgression true");
        game.run("/jjcvar PlayerCurseTechnique 5");
        ResourceLocation grade = new ResourceLocation("jujutsucraft", "sorcerer_grade_4");
        if (game.server.m_129889_().m_136041_(grade) == null) game.server.m_129889_().register(new Advancement(grade, List.of("done")));
        PlayerProgression.grant(game.player, "sorcerer_grade_4");
        game.run("tick 20");
        game.mc.m_91152_(new MissionArchiveScreen(new PartyScreen(1), 0, true));
        String shown = game.run("screen");
        assertTrue(shown.contains("POST A COMMISSION"), shown);
        game.run("click POST TO PARTY");
        assertEquals(0, PartyBoard.postings(Parties.of(game.player)).get(0).mission);
        assertInstanceOf(PartyScreen.class, game.mc.screen);
    }
}

package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.client.party.PartyClient;
import com.obsadex.jujutsuslop.party.Parties;
import com.obsadex.jujutsuslop.party.PartyCombat;
import launcher.Launcher;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class PartyScreenTest {
    /**
     * One game is booted per test class; every test in the class shares its players, screens and
     * server state, so each test undoes what it changes.
     */
    static final Launcher game = Launcher.boot();

    /** Clicks where a `screen` line showed a text (the last one with that label): the roster's names are also drawn in the scene. */
    public static void clickShown(String as, String screen, String label) {
        String at = null;
        // The last matching line wins because the loop keeps overwriting `at`. "  text: Ally @
        // 120,40" becomes "120 40", the form the click command takes.
        for (String line : screen.split("\n")) if (line.startsWith("  text: " + label + " @ ")) at = line.substring(line.indexOf(" @ ") + 3).replace(',', ' ');
        // Fails with the whole screen dump as the message when the label was never drawn.
        assertNotNull(at, screen);
        game.run(as + "click " + at);
    }

    /**
     * The console runs one client at a time, and a packet the server sends to a client that is not running is lost:
     * each player's view of the party reaches them with the sync that refreshes every member each 10th tick, so
     * a player reads what another just did after ticking 10 (what a player waits in half a second).
     */
    public static final String SYNC = "tick 10";

    /** Dev opens the party screen (O) and forms a covenant on its Bond tab. */
    public static void formCovenant() {
        game.run("press key.jujutsuslop.open_party_menu");
        game.run("release key.jujutsuslop.open_party_menu");
        game.run("screen");
        game.run("click BOND");
        String unbound = game.run("screen");
        assertTrue(unbound.startsWith("screen PartyScreen") && unbound.contains("You are unbound"), unbound);
        game.run("click FORM A COVENANT");
    }

    /** Dev forms a covenant and invites Ally (logged in) from its Summons tab; Ally accepts on theirs. Returns Ally. */
    public static ServerPlayer covenantWithAlly() {
        game.run("login Ally");
        formCovenant();
        game.run("click SUMMONS");
        game.run("screen");
        game.run("as Ally press key.jujutsuslop.open_party_menu");
        game.run("as Ally release key.jujutsuslop.open_party_menu");
        game.run("as Ally screen");
        game.run("as Ally click SUMMONS");
        assertTrue(game.run("click INVITE").contains("Invitation sent to Ally."));
        // Ally ticks the sync interval so the invite, sent while Dev's client was running, reaches
        // Ally's screen.
        game.run("as Ally " + SYNC);
        String invited = game.run("as Ally screen");
        assertTrue(invited.contains("FROM DEV"), invited);
        game.run("as Ally click ACCEPT");
        // Dev in turn needs a sync to see Ally's acceptance before the Bond tab is read.
        game.run(SYNC);
        game.run("click BOND");
        return game.server.getPlayerList().m_11255_("Ally");
    }

    /** Both leave whatever party is left, close their screens, and Ally is taken off the server. */
    public static void part(ServerPlayer ally) {
        Parties.leave(game.player, false);
        Parties.leave(ally, false);
        game.run("as Ally press escape");
        game.run("press escape");
        game.server.getPlayerList().m_11286_(ally);
        // Two ticks follow the removal so the next test starts with Ally gone.
        game.run("tick 2");
    }

    // J15: FORM A COVENANT, an invite from the Summons tab and the invitee's ACCEPT list both members on the Bond tab.
    @Test
    void covenantInviteAndAccept() {
        ServerPlayer ally = covenantWithAlly();
        try {
            String bond = game.run("screen");
            assertTrue(bond.contains("text: Dev @") && bond.contains("text: Ally @") && bond.contains("LEADER"), bond);
            assertEquals(2, PartyClient.party().members().size());
            // Both players must resolve to the same party instance, not merely an equal one.
            assertSame(Parties.of(game.player), Parties.of(ally));
        } finally {
            part(ally);
        }
    }

    // J15: Ally, logged in and in no party with Dev, is listed on Dev's Conflict tab and challenged from it; Ally's tab shows the challenge.
    @Test
    void challengeOtherPlayerFromConflictTab() {
        game.run("login Ally");
        ServerPlayer ally = game.server.getPlayerList().m_11255_("Ally");
        try {
            game.run("press key.jujutsuslop.open_party_menu");
            game.run("release key.jujutsuslop.open_party_menu");
            game.run("screen");
            game.run("click CONFLICT");
            String conflict = game.run("screen");
            assertTrue(conflict.contains("text: Ally @"), conflict);
            assertTrue(game.run("click CHALLENGE").contains("message: Duel request sent to Ally."));
            game.run("as Ally press key.jujutsuslop.open_party_menu");
            game.run("as Ally release key.jujutsuslop.open_party_menu");
            game.run("as Ally screen");
            game.run("as Ally click CONFLICT");
            // The challenge only reaches Ally's Conflict tab after Ally ticks the sync interval.
            game.run("as Ally " + SYNC);
            String challenged = game.run("as Ally screen");
            assertTrue(challenged.contains("text: Dev challenges you @"), challenged);
        } finally {
            // Answering false leaves no pending duel request behind, even when an assertion above
            // failed.
            PartyCombat.answer(ally, game.player.m_20148_(), false);
            part(ally);
        }
    }
}

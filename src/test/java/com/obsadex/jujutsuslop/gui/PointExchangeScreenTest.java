package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.AdvTechPoints;
import com.obsadex.jujutsuslop.PointExchange;
import com.obsadex.jujutsuslop.RctPoints;
import launcher.Launcher;
import org.junit.jupiter.api.Test;

import static com.obsadex.jujutsuslop.AdvancedJujutsuScreenTest.openMenu;
import static org.junit.jupiter.api.Assertions.*;

class PointExchangeScreenTest {
    static final Launcher game = Launcher.boot();

    /** J opens the menu and its POINT EXCHANGE card the exchange, which opens with the mouse on TRANSMUTE; a tooltip of the same label shows until the mouse moves off. */
    static void openExchange() {
        openMenu();
        game.run("click POINT EXCHANGE");
        // Clicking at 1 1 moves the mouse off TRANSMUTE. A later click by the label then finds the
        // button rather than its tooltip of the same text.
        game.run("click 1 1");
    }

    // J10: the POINT EXCHANGE card opens the exchange, and TRANSMUTE gives 2 AJP for 1 RCT exp.
    @Test
    void transmuteTwoAjpForOneRctExp() {
        game.run("/jslop advtech add Dev 4");
        openExchange();
        assertTrue(game.run("screen").contains("screen PointExchangeScreen"));
        long ajp = AdvTechPoints.getAvailable(game.player), rct = RctPoints.getExp(game.player);
        // The amount starts at 1, and MAX is half the AJP at 2:1. With exactly 4 AJP this reads
        // "RECEIVE 1  /  MAX 2".
        assertTrue(game.run("screen").contains("RECEIVE 1  /  MAX " + ajp / 2));
        game.run("click TRANSMUTE");
        game.run("screen");
        assertEquals(ajp - 2, AdvTechPoints.getAvailable(game.player));
        assertEquals(rct + 1, RctPoints.getExp(game.player));
        assertEquals(rct + 1, RctPoints.getClientExp());
        game.mc.m_91152_(null);
    }

    // J10: exchanges that are unaffordable, same-currency or out of range are refused and change nothing.
    @Test
    void refusedExchangesChangeNothing() {
        // Removing 2147483647 empties refinement whatever earlier tests left, so the balance below
        // is exactly 1.
        game.run("/jslop refinement remove Dev 2147483647");
        game.run("/jslop refinement add Dev 1");
        long rct = PointExchange.balance(game.player, PointExchange.RCT);
        // A return of 0 means refused. The four calls cover an unaffordable pair, the same
        // currency on both sides, currency index 4, and an amount of 100_001.
        assertEquals(0, PointExchange.exchange(game.player, PointExchange.REFINEMENT, PointExchange.RCT, 1));
        assertEquals(0, PointExchange.exchange(game.player, PointExchange.RCT, PointExchange.RCT, 1));
        assertEquals(0, PointExchange.exchange(game.player, PointExchange.AJP, 4, 1));
        assertEquals(0, PointExchange.exchange(game.player, PointExchange.AJP, PointExchange.BF, 100_001));
        // The refused calls left both balances as they were.
        assertEquals(1, PointExchange.balance(game.player, PointExchange.REFINEMENT));
        assertEquals(rct, PointExchange.balance(game.player, PointExchange.RCT));
    }

    // J10: MAX takes the whole affordable amount, and TRANSMUTE spends it all at 2:1.
    @Test
    void maxTransmutesEverythingAffordable() {
        game.run("/jslop advtech add Dev 7");
        openExchange();
        long ajp = AdvTechPoints.getAvailable(game.player), rct = RctPoints.getExp(game.player);
        game.run("screen");
        game.run("click MAX");
        // With 7 AJP, MAX reads "RECEIVE 3  /  MAX 3". TRANSMUTE then leaves 7 % 2 = 1 AJP and
        // adds 3 RCT exp.
        assertTrue(game.run("screen").contains("RECEIVE " + ajp / 2 + "  /  MAX " + ajp / 2));
        game.run("click TRANSMUTE");
        assertEquals(ajp % 2, AdvTechPoints.getAvailable(game.player));
        assertEquals(rct + ajp / 2, RctPoints.getExp(game.player));
        game.mc.m_91152_(null);
    }

    // J10: a transmute the server can no longer afford is refused, the ledger corrected and nothing changed.
    @Test
    void staleBalanceTransmuteIsRefused() {
        game.run("/jslop advtech add Dev 4");
        openExchange();
        game.run("screen");
        // The server balance is emptied after the screen opened, so the screen still shows AJP the
        // server no longer has.
        game.run("/jslop advtech remove Dev 2147483647");
        long rct = RctPoints.getExp(game.player);
        game.run("click TRANSMUTE");
        game.run("screen");
        // After the refusal the client ledger is corrected to 0 received and 0 AJP.
        assertEquals(0, com.obsadex.jujutsuslop.network.PacketPointLedger.client.received());
        assertEquals(0, com.obsadex.jujutsuslop.network.PacketPointLedger.client.balances()[PointExchange.AJP]);
        assertEquals(0, AdvTechPoints.getAvailable(game.player));
        assertEquals(rct, RctPoints.getExp(game.player));
        game.mc.m_91152_(null);
    }
}

package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.AdvTechPoints;
import com.obsadex.jujutsuslop.PointExchange;
import com.obsadex.jujutsuslop.RctPoints;
import launcher.Launcher;
import org.junit.jupiter.api.Test;

import static com.obsadex.jujutsuslop.AdvancedJujutsuScreenTest.clickCanvas;
import static com.obsadex.jujutsuslop.AdvancedJujutsuScreenTest.openMenu;
import static org.junit.jupiter.api.Assertions.*;

class PointExchangeScreenTest {
    static final Launcher game = Launcher.boot();

    // J10: the POINT EXCHANGE card opens the exchange, and TRANSMUTE gives 2 AJP for 1 RCT exp.
    @Test
    void transmuteTwoAjpForOneRctExp() throws Exception {
        game.run("/jslop advtech add Dev 4");
        openMenu();
        clickCanvas(580, 371, 720, 400);
        assertTrue(game.run("screen").contains("screen PointExchangeScreen"));
        long ajp = AdvTechPoints.getAvailable(game.player), rct = RctPoints.getExp(game.player);
        assertTrue(game.run("screen").contains("RECEIVE 1  /  MAX " + ajp / 2));
        clickCanvas(640, 409, 720, 440);
        game.run("screen");
        assertEquals(ajp - 2, AdvTechPoints.getAvailable(game.player));
        assertEquals(rct + 1, RctPoints.getExp(game.player));
        assertEquals(rct + 1, RctPoints.getClientExp());
        game.mc.m_91152_(null);
    }

    // J10: exchanges that are unaffordable, same-currency or out of range are refused and change nothing.
    @Test
    void refusedExchangesChangeNothing() {
        game.run("/jslop refinement remove Dev 2147483647");
        game.run("/jslop refinement add Dev 1");
        long rct = PointExchange.balance(game.player, PointExchange.RCT);
        assertEquals(0, PointExchange.exchange(game.player, PointExchange.REFINEMENT, PointExchange.RCT, 1));
        assertEquals(0, PointExchange.exchange(game.player, PointExchange.RCT, PointExchange.RCT, 1));
        assertEquals(0, PointExchange.exchange(game.player, PointExchange.AJP, 4, 1));
        assertEquals(0, PointExchange.exchange(game.player, PointExchange.AJP, PointExchange.BF, 100_001));
        assertEquals(1, PointExchange.balance(game.player, PointExchange.REFINEMENT));
        assertEquals(rct, PointExchange.balance(game.player, PointExchange.RCT));
    }
}

package com.obsadex.jujutsuslop;

import launcher.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** J1 and J2: the mod loads through the launcher and an operator's point command adds up. */
class ModCommandsTest {
    static final Launcher game = Launcher.boot();

    @Test
    void advtechAddAccumulates() {
        int before = AdvTechPoints.getAvailable(game.player);
        assertTrue(game.run("/jslop advtech add Dev 5").contains("Added 5 advtech point(s) to Dev. Available: " + (before + 5)));
        assertTrue(game.run("/jslop advtech add Dev 5").contains("Available: " + (before + 10)));
    }
}

package com.obsadex.jujutsuslop.defense;

import com.obsadex.jujutsuslop.client.defense.DodgeClient;
import launcher.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DodgeSystemTest {
    static final Launcher game = Launcher.boot();

    // J11: Left Alt sends a dodge request that the server accepts, spending one charge; a second on the ground some ticks later goes through too.
    @Test
    void dodgeKeySpendsAChargeEachTimeOnTheGround() {
        game.run("/effect clear Dev");
        // Waits up to 200 ticks, 10 at a time, for charges to refill to 2, since an earlier test
        // may have spent some; if they never refill, the assertion below fails instead of the loop
        // hanging.
        for (int i = 0; i < 200 && DodgeSystem.state(game.player).charges < 2; i += 10) game.run("tick 10");
        assertEquals(2, DodgeSystem.state(game.player).charges);
        game.run("press key.jujutsuslop.dodge");
        game.run("release key.jujutsuslop.dodge");
        assertEquals(1, DodgeSystem.state(game.player).charges);
        assertTrue(DodgeSystem.active(game.player));
        assertEquals(1, DodgeClient.snapshot.m_128451_("charges"));
        // Twenty ticks let the first dodge run out, so the second press is checked as a fresh
        // dodge on the ground rather than one made during an active dodge.
        game.run("tick 20");
        assertFalse(DodgeSystem.active(game.player));
        // The press output is kept so that, if the second dodge is refused, the server's reply
        // shows up as the failure message.
        String second = game.run("press key.jujutsuslop.dodge");
        game.run("release key.jujutsuslop.dodge");
        assertEquals(0, DodgeSystem.state(game.player).charges, second);
        assertTrue(DodgeSystem.active(game.player));
    }

    // J11: holding Sneak (guard binding) raises the server guard; letting go lowers it.
    @Test
    void sneakRaisesAndLowersGuard() {
        game.run("/effect clear Dev");
        game.player.getPersistentData().m_128347_("skill", 0);
        game.run("tick 40");
        game.run("press key.sneak");
        assertTrue(GuardSystem.active(game.player));
        game.run("release key.sneak");
        assertFalse(GuardSystem.active(game.player));
    }

    // J11: the Advanced menu's Defense page buys capacity with training points and invests a rank; ranks past capacity are refused.
    @Test
    void defenseScreenBuysCapacityAndRanks() {
        game.run("/jjcvar PlayerFame 100000");
        com.obsadex.jujutsuslop.AdvancedJujutsuScreenTest.openTab("Defense");
        game.run("click Dodge");
        game.run("screen");
        int capacity = DodgeSystem.capacity(game.player), wallet = DodgeSystem.experiencePoints(game.player);
        int[] ranks = DodgeSystem.ranks(game.player);
        game.run("click Purchase capacity");
        game.run("screen");
        assertEquals(capacity + 1, DodgeSystem.capacity(game.player));
        assertEquals(wallet - DodgeSystem.capacityPrice(game.player), DodgeSystem.experiencePoints(game.player));
        game.run("click Recharge");
        game.run("screen");
        game.run("click +");
        assertEquals(ranks[0] + 1, DodgeSystem.ranks(game.player)[0]);
        int revision = DodgeSystem.data(game.player).m_128451_("revision");
        // This call passes a stale revision (one below the current one) and must change nothing.
        DodgeSystem.invest(game.player, 2, 3, DodgeSystem.ranks(game.player)[3] + 1, revision - 1);
        // This call uses the current revision but jumps a rank by two; it must also leave the
        // ranks as they were.
        DodgeSystem.invest(game.player, 2, 1, DodgeSystem.ranks(game.player)[1] + 2, revision);
        // Only the single rank added through the screen's + button may remain.
        assertArrayEquals(new int[]{ranks[0] + 1, ranks[1], ranks[2], ranks[3]}, DodgeSystem.ranks(game.player));
        game.mc.m_91152_(null);
    }
}

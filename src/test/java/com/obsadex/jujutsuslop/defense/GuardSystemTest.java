/*
 * Drives the guard through the Advanced menu's Defense page and through combat, using the one
 * booted game and player that the other tests share. The screen test seeds dodge data first, so
 * that guard prices and the dodge-to-guard trade start from known numbers. The combat test raises
 * the guard with Sneak and checks health after each hit.
 */
package com.obsadex.jujutsuslop.defense;

import launcher.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GuardSystemTest {
    static final Launcher game = Launcher.boot();

    // J11: the Defense page's Guard tab buys guard capacity, invests a rank, and trades 2 dodge capacity for 1 guard capacity.
    @Test
    void guardScreenBuysRanksAndTrades() {
        game.run("/jjcvar PlayerFame 100000");
        // Dropping the guard key starts guard capacity at zero, so one purchase gives exactly 1.
        game.player.getPersistentData().m_128473_(GuardSystem.KEY);
        CompoundTag dodge = DodgeSystem.data(game.player);
        // Dodge capacity 4 with no ranks leaves room to send 2 to guard, so the trade below ends
        // with dodge at 2 and guard at 2.
        dodge.m_128405_("capacity", 4);
        dodge.m_128405_("exchange", 0);
        dodge.m_128385_("ranks", new int[]{0, 0, 0, 0});
        com.obsadex.jujutsuslop.AdvancedJujutsuScreenTest.openTab("Defense");
        game.run("click Guard");
        game.run("screen");
        int wallet = DodgeSystem.experiencePoints(game.player);
        game.run("click Purchase capacity");
        assertEquals(1, GuardSystem.capacity(game.player));
        assertEquals(wallet - DodgeSystem.capacityPrice(game.player), DodgeSystem.experiencePoints(game.player));
        game.run("screen");
        game.run("click +");
        assertArrayEquals(new int[]{1, 0, 0, 0, 0}, GuardSystem.ranks(game.player));
        game.run("screen");
        game.run("click +");
        // A second + click with the single point of capacity already spent must leave the ranks
        // unchanged.
        assertArrayEquals(new int[]{1, 0, 0, 0, 0}, GuardSystem.ranks(game.player));
        game.run("click Trade");
        game.run("screen");
        // The click must return no text. Afterwards exchange reads -1, dodge capacity has fallen
        // from 4 to 2, and guard capacity has risen from 1 to 2.
        assertTrue(game.run("click Send 2 Dodge").isEmpty());
        assertEquals(-1, DefenseBudget.exchange(game.player));
        assertEquals(2, GuardSystem.capacity(game.player));
        assertEquals(2, DodgeSystem.capacity(game.player));
        // Closes the screen so the next test starts with none open.
        game.mc.m_91152_(null);
    }

    // J11: a raised guard blocks the first frontal hit outright, then cuts later hits by its physical reduction.
    @Test
    void raisedGuardPerfectBlocksThenReducesDamage() {
        game.run("/effect clear Dev");
        game.player.getPersistentData().m_128473_(GuardSystem.KEY);
        game.player.getPersistentData().m_128347_("skill", 0);
        game.run("tick 40");
        game.player.m_146922_(0);
        Skeleton attacker = new Skeleton(EntityType.f_20524_, game.player.m_9236_());
        // The skeleton stands 2 blocks along +z from the player, the side the frontal-hit checks
        // below depend on.
        attacker.m_6027_(game.player.m_20185_(), game.player.m_20186_(), game.player.m_20189_() + 2);
        game.player.m_21153_(20f);
        game.run("press key.sneak");
        assertTrue(GuardSystem.active(game.player));
        game.player.m_6469_(game.player.m_269291_().m_269333_(attacker), 5f);
        // From 20 health the first 5-damage hit is blocked fully. The second leaves 17, so the
        // guard cuts 5 to 3. After release a full 5 lands, leaving 12.
        assertEquals(20f, game.player.m_21223_(), 1e-4);
        game.player.m_6469_(game.player.m_269291_().m_269333_(attacker), 5f);
        assertEquals(17f, game.player.m_21223_(), 1e-4);
        game.run("release key.sneak");
        game.player.m_6469_(game.player.m_269291_().m_269333_(attacker), 5f);
        assertEquals(12f, game.player.m_21223_(), 1e-4);
        // Puts health back at 20 for later tests.
        game.player.m_21153_(20f);
    }
}

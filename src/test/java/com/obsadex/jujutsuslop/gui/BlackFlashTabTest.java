/*
 * Buys Black Flash perks on the Advanced menu's Black Flash tab, then uses At-Will. After the BF
 * keys are cleared, 40 exp pays for one Fatigue tier, three Chance tiers and the At-Will unlock.
 * At-Will is then bound to F17 and charged by key. Once the charge is spent, the next press
 * reports cooldown.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.BlackFlashPoints;
import launcher.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

import static com.obsadex.jujutsuslop.AdvancedJujutsuScreenTest.openTab;
import static org.junit.jupiter.api.Assertions.*;

class BlackFlashTabTest {
    static final Launcher game = Launcher.boot();

    // J7: Black Flash seals are bought with BF exp, At-Will needs Chance 3, and its key charges it once.
    @Test
    void buyPerksUnlockAndChargeAtWill() {
        game.run("/gamerule jslopBlackFlash true");
        CompoundTag data = game.player.getPersistentData();
        // Removes every BF key so tiers, unlock, charge and cooldown all start empty, and the exp
        // total is just the 40 added below.
        for (String k : new String[] {"bf_exp", "bf_chance_tier", "bf_fatigue_tier", "bf_at_will_unlocked", "bf_at_will_charged", "bf_at_will_cooldown_end"}) data.m_128473_(k);
        game.run("/jslop bfexp add Dev 40");
        openTab("Black Flash");
        assertTrue(game.run("screen").contains("Black Flash"));
        game.run("click FATIGUE");
        game.run("screen");
        game.run("click UPGRADE");
        assertEquals(1, BlackFlashPoints.getFatigueTier(game.player));
        // Fatigue tier 1 costs 5, so 40 falls to 35. The three Chance tiers and the unlock then
        // use exactly the remaining 35, leaving 0.
        assertEquals(35, BlackFlashPoints.getExp(game.player));
        game.run("click CHANCE");
        // Three upgrades reach Chance 3, the tier At-Will needs before it can be unlocked.
        for (int i = 0; i < 3; i++) { game.run("screen"); game.run("click UPGRADE"); }
        assertEquals(3, BlackFlashPoints.getChanceTier(game.player));
        game.run("click AT-WILL BLACK FLASH");
        game.run("screen");
        game.run("click UNLOCK");
        assertTrue(BlackFlashPoints.isAtWillUnlocked(game.player));
        assertEquals(0, BlackFlashPoints.getExp(game.player));
        // The unlock must reach the client as well as the server.
        assertTrue(BlackFlashPoints.isClientAtWillUnlocked());
        game.mc.m_91152_(null);
        game.run("bind key.jujutsuslop.at_will_black_flash f17");
        game.run("press key.jujutsuslop.at_will_black_flash");
        game.run("release key.jujutsuslop.at_will_black_flash");
        assertTrue(BlackFlashPoints.isAtWillCharged(game.player));
        // Spending the charge makes the next press report cooldown and leaves At-Will uncharged.
        BlackFlashPoints.consumeAtWillCharge(game.player);
        assertTrue(game.run("press key.jujutsuslop.at_will_black_flash").contains("on cooldown"));
        game.run("release key.jujutsuslop.at_will_black_flash");
        assertFalse(BlackFlashPoints.isAtWillCharged(game.player));
        // Unbinds the key so later tests see it unbound.
        com.obsadex.jujutsuslop.KeyModifiersTest.unbind("key.jujutsuslop.at_will_black_flash");
    }
}

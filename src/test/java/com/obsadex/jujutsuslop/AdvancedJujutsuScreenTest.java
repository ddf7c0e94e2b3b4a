/*
 * Drives the Advanced Jujutsu menu and the Hollow Wicker Basket key through the launcher's text
 * commands, then checks the resulting state on the server player and the client player. openMenu
 * sets technique 2, presses the menu key and asserts that the menu opened; each test calls it
 * before it clicks buttons by their label. Each test sets its own gamerules, points, advancements
 * and flags up front, because the launcher lives in a static field and every test here shares one
 * world and one player.
 */
package com.obsadex.jujutsuslop;

import launcher.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class AdvancedJujutsuScreenTest {
    /**
     * Shared by every test in the class, so any state one test leaves behind is seen by the next.
     */
    static final Launcher game = Launcher.boot();

    /** Opens the menu (J) and clicks the tab with that name; its page turns in under a second. */
    public static void openTab(String tab) {
        openMenu();
        game.run("click " + tab);
        game.run("tick 20");
    }

    public static void openMenu() {
        if (game.mc.screen != null) game.mc.m_91152_(null);
        // The screen check below expects the menu for technique 2, so the technique is set first,
        // whatever an earlier test left.
        game.run("/jjcvar PlayerCurseTechnique 2");
        game.run("press key.jujutsuslop.open_menu");
        game.run("release key.jujutsuslop.open_menu");
        // Fails the calling test at once if the key did not open the menu, so later clicks cannot
        // quietly miss.
        assertTrue(game.run("screen").contains("screen AdvancedJujutsuScreen"));
    }

    // J6: the Domain tab's Spend Point button turns one refinement point into one refinement level.
    @Test
    void spendRefinementPointFromDomainTab() {
        game.run("/gamerule jslopDomainRefinement true");
        // Removing Integer.MAX_VALUE empties any balance, because removal stops at zero, so the
        // points set up below are the only ones available.
        game.run("/jslop refinement remove Dev 2147483647");
        game.run("/jslop refinement set Dev 49");
        game.run("/jslop refinement add Dev 2");
        openMenu();
        // With level 49 and 2 points, the first click gives 49 + 1 = 50 and leaves 1 point.
        game.run("click Spend Point");
        assertEquals(1, RefinementPoints.getAvailable(game.player));
        assertEquals(50, RefinementPoints.getRefinement(game.player));
        // The client player is checked as well, so the spend must also sync.
        assertEquals(50, RefinementPoints.getRefinement(game.mc.player));
        // At level 50, the cap that the set command's 12/50 reply shows, a second click changes
        // nothing: the player still has 1 point and level 50.
        game.run("click Spend Point");
        assertEquals(1, RefinementPoints.getAvailable(game.player));
        assertEquals(50, RefinementPoints.getRefinement(game.player));
        game.mc.m_91152_(null);
    }

    // J6: Hollow Wicker Basket is unlocked from the Domain tab for 5 ATP once grade and mastery are met.
    @Test
    void unlockHollowWickerBasketFromDomainTab() {
        game.run("/gamerule jslopHollowWickerBasket true");
        CompoundTag data = game.player.getPersistentData();
        data.m_128473_("unlocked_hwb");
        data.m_128379_("witnessed_hwb", true);
        // 6 points cover the 5-point price with 1 to spare.
        game.run("/jslop advtech add Dev 6");
        openMenu();
        // Pressing down and waiting 6 ticks must bring an Unlock button on screen, which the next
        // line checks before any requirement changes.
        game.run("press down");
        game.run("release down");
        game.run("tick 6");
        assertTrue(game.run("screen").contains("button: [Unlock"));
        int before = AdvTechPoints.getAvailable(game.player);
        game.run("/advancement grant Dev only jujutsucraft:mastery_simple_domain");
        // Mastery is granted but grade 1 is revoked, so the next click must be refused and cost
        // nothing.
        game.run("/advancement revoke Dev only jujutsucraft:sorcerer_grade_1");
        game.run("click Unlock");
        assertFalse(data.m_128471_("unlocked_hwb"));
        assertEquals(before, AdvTechPoints.getAvailable(game.player));
        // Once both requirements are met, the unlock goes through on the server and the client,
        // and the balance drops to before - 5.
        game.run("/advancement grant Dev only jujutsucraft:sorcerer_grade_1");
        game.run("click Unlock");
        assertTrue(data.m_128471_("unlocked_hwb"));
        assertTrue(game.mc.player.getPersistentData().m_128471_("unlocked_hwb"));
        assertEquals(before - 5, AdvTechPoints.getAvailable(game.player));
        game.mc.m_91152_(null);
        // Both advancements are revoked so later tests do not start with them.
        game.run("/advancement revoke Dev only jujutsucraft:mastery_simple_domain");
        game.run("/advancement revoke Dev only jujutsucraft:sorcerer_grade_1");
    }

    // J6: the V key holds Hollow Wicker Basket, and toggles it with Perfect Body.
    @Test
    void hollowWickerBasketKeyHoldsAndToggles() {
        game.mc.m_91152_(null);
        game.run("/gamerule jslopHollowWickerBasket true");
        CompoundTag data = game.player.getPersistentData();
        data.m_128473_("jslop_hwb_cooldown_until");
        // perfect_body and the cooldown tag are prepared so that the first press must turn the
        // basket on.
        data.m_128379_("perfect_body", true);
        game.run("/jslop unlockHWB");
        // With perfect_body set, each press and release flips hwb_active: on after this pair, off
        // after the next.
        game.run("press key.jujutsuslop.hollow_wicker_basket");
        game.run("release key.jujutsuslop.hollow_wicker_basket");
        assertTrue(data.m_128471_("hwb_active"));
        game.run("press key.jujutsuslop.hollow_wicker_basket");
        game.run("release key.jujutsuslop.hollow_wicker_basket");
        assertFalse(data.m_128471_("hwb_active"));
        data.m_128473_("perfect_body");
        // The unlock command runs again after perfect_body changes on the server, before the test
        // relies on the key's hold behaviour.
        game.run("/jslop unlockHWB");
        // Without perfect_body the key only holds: hwb_active is true while the key is down and
        // false once it is released.
        game.run("press key.jujutsuslop.hollow_wicker_basket");
        assertTrue(data.m_128471_("hwb_active"));
        game.run("release key.jujutsuslop.hollow_wicker_basket");
        assertFalse(data.m_128471_("hwb_active"));
    }
}

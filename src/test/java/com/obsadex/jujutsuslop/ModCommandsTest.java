/*
 * Runs the /jslop commands as an operator and checks both their chat replies and the balances and
 * flags they store, on the server player and, where a sync is expected, on the client player. The
 * tests read the "result N" part of a reply as the amount that changed or as whether an unlock
 * went through. Some balances are read before a command runs, because earlier tests in the shared
 * world may have changed them.
 */
package com.obsadex.jujutsuslop;

import launcher.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** J1 and J2: the mod loads through the launcher and an operator's point command adds up. */
class ModCommandsTest {
    static final Launcher game = Launcher.boot();

    @Test
    void advtechAddAccumulates() {
        // Read first, so the expected totals are before + 5 and then before + 10.
        int before = AdvTechPoints.getAvailable(game.player);
        assertTrue(game.run("/jslop advtech add Dev 5").contains("Added 5 advtech point(s) to Dev. Available: " + (before + 5)));
        assertTrue(game.run("/jslop advtech add Dev 5").contains("Available: " + (before + 10)));
    }

    // J2: refinement add/remove/set, rctexp, bfexp and their client syncs.
    @Test
    void pointCommandsChangeTheStoredBalancesAndSync() {
        // Removing Integer.MAX_VALUE zeroes the balance, whatever it was.
        game.run("/jslop refinement remove Dev 2147483647");
        assertTrue(game.run("/jslop refinement add Dev 7").contains("result 7"));
        assertEquals(7, RefinementPoints.getAvailable(game.player));
        assertEquals(7, RefinementPoints.getAvailable(game.mc.player));
        // Removal stops at zero: asking to remove 10 of 7 removes 7 and reports 0 available.
        assertTrue(game.run("/jslop refinement remove Dev 10").contains("Removed 7 refinement point(s) from Dev. Available: 0"));
        game.run("/jslop refinement add Dev 2147483600");
        // Additions stop at Integer.MAX_VALUE: after 2147483600, adding 100 only fits 47 more, and
        // the result reports 47.
        assertTrue(game.run("/jslop refinement add Dev 100").contains("result 47"));
        assertEquals(Integer.MAX_VALUE, RefinementPoints.getAvailable(game.player));
        assertTrue(game.run("/jslop refinement set Dev 12").contains("refinement level to 12/50"));
        assertEquals(12, RefinementPoints.getRefinement(game.mc.player));
        // Levels run to 50, so setting 51 is refused with result 0.
        assertTrue(game.run("/jslop refinement set Dev 51").contains("result 0"));
        int rct = RctPoints.getExp(game.player), bf = BlackFlashPoints.getExp(game.player);
        game.run("/jslop rctexp add Dev 3");
        game.run("/jslop bfexp add Dev 4");
        // Each exp add is checked through the client getter, against the server value read before
        // it.
        assertEquals(rct + 3, RctPoints.getClientExp());
        assertEquals(bf + 4, BlackFlashPoints.getClientExp());
        game.run("/jslop refinement remove Dev 2147483647");
    }

    // J2: the unlock commands set their flags; Open Domain is refused for a restricted technique.
    @Test
    void unlockCommandsSetFlags() {
        var data = game.player.getPersistentData();
        // The flags are removed first, so each unlock below starts from unset.
        for (String k : new String[] {"unlocked_hwb", "witnessed_hwb", "perfect_body", "cursed_object_transform_unlocked", "open_domain_unlocked"}) data.m_128473_(k);
        game.run("/jslop unlockHWB");
        assertTrue(game.mc.player.getPersistentData().m_128471_("unlocked_hwb"));
        assertTrue(game.run("/jslop unlockPerfectBody Dev").contains("result 1"));
        assertTrue(game.run("/jslop unlockCOT").contains("result 1"));
        assertTrue(data.m_128471_("perfect_body") && data.m_128471_("cursed_object_transform_unlocked"));
        game.run("/jjcvar PlayerCurseTechnique 1");
        // Technique 1 is refused Open Domain with result 0 and no flag, while technique 2 then
        // succeeds.
        assertTrue(game.run("/jslop unlockOpenDomain").contains("result 0"));
        assertFalse(data.m_128471_("open_domain_unlocked"));
        game.run("/jjcvar PlayerCurseTechnique 2");
        assertTrue(game.run("/jslop unlockOpenDomain Dev").contains("result 1"));
        assertTrue(game.mc.player.getPersistentData().m_128471_("open_domain_unlocked"));
        // perfect_body is removed again, so later tests see the V key hold rather than toggle.
        data.m_128473_("perfect_body");
        game.run("/jslop advtech add Dev 1");
    }

    // J2: unlockPerfectBody and unlockCOT reach the client: the V key turns to a toggle at once.
    @Test
    void unlockPerfectBodyAndCotSyncToClient() {
        var data = game.player.getPersistentData();
        for (String k : new String[] {"perfect_body", "cursed_object_transform_unlocked", "hwb_active", "jslop_hwb_cooldown_until"}) data.m_128473_(k);
        game.run("/gamerule jslopHollowWickerBasket true");
        game.run("/jslop unlockHWB Dev");
        game.mc.m_91152_(null);
        game.run("/jslop unlockPerfectBody Dev");
        assertTrue(game.mc.player.getPersistentData().m_128471_("perfect_body"));
        // The client got perfect_body from the command, so this press turns hwb_active on as a
        // toggle.
        game.run("press key.jujutsuslop.hollow_wicker_basket");
        game.run("release key.jujutsuslop.hollow_wicker_basket");
        assertTrue(data.m_128471_("hwb_active"));
        game.run("press key.jujutsuslop.hollow_wicker_basket");
        game.run("release key.jujutsuslop.hollow_wicker_basket");
        game.run("/jslop unlockCOT Dev");
        assertTrue(game.mc.player.getPersistentData().m_128471_("cursed_object_transform_unlocked"));
        data.m_128473_("perfect_body");
        game.run("/jslop advtech add Dev 1");
    }
}

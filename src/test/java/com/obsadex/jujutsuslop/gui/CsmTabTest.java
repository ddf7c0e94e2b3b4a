/*
 * Covers the Cursed Spirit Manipulation tab of the Advanced menu: unlocking a defensive technique
 * for ATP, the roster actions on a captured spirit, the Rika sanctum purchases, and what happens
 * to stored spirits on death. Each screen test opens the menu by key, goes straight to the tab and
 * section with previewTab and previewCsmSection, clicks buttons by label and closes the screen at
 * the end. The death test restores the gamerule, the player's technique and storage in a finally
 * block.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.AdvTechPoints;
import com.obsadex.jujutsuslop.AdvancedJujutsuScreen;
import com.obsadex.jujutsuslop.csm.CsmSpiritStorage;
import com.obsadex.jujutsuslop.csm.CsmTestSpirits;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import launcher.Launcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** J18: the Cursed Spirit Manipulation tab, reached from the menu key as a CSM user. */
class CsmTabTest {
    static final Launcher game = Launcher.boot();

    @Test
    void csmTabUnlocksDefensiveTechForOneAtp() {
        game.run("/jjcvar PlayerCurseTechnique 51");
        // Clears both unlock flags so the Unlock button is offered.
        game.player.getPersistentData().m_128473_("jslop_csm_guard_unlocked");
        game.player.getPersistentData().m_128473_("jslop_csm_decoy_unlocked");
        game.run("/jslop advtech add Dev 1");
        int before = AdvTechPoints.getAvailable(game.player);
        game.run("press key.jujutsuslop.open_menu");
        game.run("release key.jujutsuslop.open_menu");
        ((AdvancedJujutsuScreen) game.mc.screen).previewTab(-2, 0);
        ((AdvancedJujutsuScreen) game.mc.screen).previewCsmSection(1);
        // Section 1 must show CURSED GUARD, and unlocking it costs one ATP.
        assertTrue(game.run("screen").contains("CURSED GUARD"));
        game.run("click Unlock  (1 ATP)");
        assertTrue(game.player.getPersistentData().m_128471_("jslop_csm_guard_unlocked"));
        assertEquals(before - 1, AdvTechPoints.getAvailable(game.player));
        game.mc.m_91152_(null);
    }

    @Test
    void rosterRitesMarkFeedSpareDefendAndDiscardCapturedSpirit() {
        // Clears storage so the only spirit on the roster is the one captured here.
        CsmSpiritStorage.clear(game.player);
        String id = CsmTestSpirits.capture(game, "jujutsucraft:cursed_spirit_grade_16");
        game.run("press key.jujutsuslop.open_menu");
        game.run("release key.jujutsuslop.open_menu");
        ((AdvancedJujutsuScreen) game.mc.screen).previewTab(-2, 0);
        ((AdvancedJujutsuScreen) game.mc.screen).previewCsmSection(0);
        game.run("screen");
        game.run("click Mark Unique");
        game.run("screen");
        game.run("click Confirm");
        assertTrue(CsmSpiritStorage.get(game.player, id).m_128471_("unique"));
        // Puts two fingers in the main hand. Feeding uses one, leaving 1 in hand and 1 in the
        // spirit record.
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftModItems.SUKUNA_FINGER.get(), 2));
        game.run("screen");
        game.run("click Feed Finger");
        game.run("screen");
        game.run("click Spare");
        game.run("screen");
        game.run("click Defensive");
        var record = CsmSpiritStorage.get(game.player, id);
        assertEquals(1, record.m_128451_("fingers"));
        assertEquals(1, game.player.m_21205_().m_41613_());
        assertTrue(record.m_128471_("spared") && record.m_128471_("defensive"));
        // Once Defensive is set, the button text flips to [Not Defensive].
        assertTrue(game.run("screen").contains("[Not Defensive]"));
        game.run("screen");
        game.run("click Discard");
        game.run("screen");
        game.run("click Confirm");
        // Discarding with confirmation removes the record entirely.
        assertNull(CsmSpiritStorage.get(game.player, id));
        game.mc.m_91152_(null);
    }

    @Test
    void rikaSanctumSellsPermanentExtractionsAndUpgrades() {
        CsmSpiritStorage.clear(game.player);
        CsmTestSpirits.capture(game, "jujutsucraft:rika");
        // Clearing the flag makes Unlock available, and the 17 ATP covers the unlock at 15 plus
        // one upgrade at 2.
        game.player.getPersistentData().m_128473_("jslop_qoc_perm_extractions");
        game.run("/jslop advtech add Dev 17");
        int before = AdvTechPoints.getAvailable(game.player);
        game.run("press key.jujutsuslop.open_menu");
        game.run("release key.jujutsuslop.open_menu");
        ((AdvancedJujutsuScreen) game.mc.screen).previewTab(-2, 0);
        ((AdvancedJujutsuScreen) game.mc.screen).previewCsmSection(3);
        game.run("screen");
        game.run("click Unlock");
        assertTrue(game.player.getPersistentData().m_128471_("jslop_qoc_perm_extractions"));
        assertEquals(before - 15, AdvTechPoints.getAvailable(game.player));
        game.run("screen");
        game.run("click Upgrade");
        assertEquals(before - 17, AdvTechPoints.getAvailable(game.player));
        game.mc.m_91152_(null);
    }

    // Stored spirits come back after a death with jslopCsmKeepCurses on, and are freed near the death spot with it off.
    @Test
    void storedSpiritsFollowKeepCursesAcrossDeath() {
        // Saves the current technique for the finally block to restore. The regex keeps the first
        // token after "= ", so a reply ending in "= 51" gives "51".
        String ct = game.run("/jjcvar PlayerCurseTechnique").replaceAll("(?s).*= (\\S+).*", "$1");
        List<Entity> freed = new ArrayList<>();
        try {
            // Runs once with keep on and once with it off, each round starting from empty storage
            // with two freshly captured spirits.
            for (boolean keep : new boolean[]{true, false}) {
                CsmSpiritStorage.clear(game.player);
                game.run("/gamerule jslopCsmKeepCurses " + keep);
                String a = CsmTestSpirits.capture(game, "jujutsucraft:cursed_spirit_grade_16");
                String b = CsmTestSpirits.capture(game, "jujutsucraft:zenin_naoya_cursed_spirit");
                // Records the death spot, used below to check that freed spirits appear within 8
                // blocks of it.
                Vec3 spot = game.player.m_20182_();
                assertTrue(game.run("/kill Dev").contains("Killed Dev"));
                game.run("respawn");
                game.run("press key.jujutsuslop.open_menu");
                game.run("release key.jujutsuslop.open_menu");
                ((AdvancedJujutsuScreen) game.mc.screen).previewTab(-2, 0);
                ((AdvancedJujutsuScreen) game.mc.screen).previewCsmSection(0);
                String tab = game.run("screen");
                game.mc.m_91152_(null);
                // With keep on, the tab lists both kinds after respawn; with keep off, storage is
                // empty.
                assertTrue(tab.contains(keep ? "2 KINDS  /  2 SWALLOWED" : "No spirits stored."), tab);
                for (String id : List.of(a, b)) {
                    Entity e = game.server.overworld().m_8791_(UUID.fromString(id));
                    // With keep off, each spirit must be found in the overworld, pass the entity
                    // check and stand within 8 blocks of the death spot. With keep on, that
                    // combined check must fail.
                    assertEquals(!keep, e != null && e.m_6084_() && e.m_20182_().m_82554_(spot) < 8);
                    // Keeps every spirit found so the finally block can discard it.
                    if (e != null) freed.add(e);
                }
            }
        } finally {
            // Restores defaults even when an assertion fails: keep-curses off, the saved
            // technique, empty storage, and every freed spirit discarded.
            game.run("/gamerule jslopCsmKeepCurses false");
            game.run("/jjcvar PlayerCurseTechnique " + ct);
            CsmSpiritStorage.clear(game.player);
            freed.forEach(e -> e.m_142687_(Entity.RemovalReason.DISCARDED));
        }
    }
}

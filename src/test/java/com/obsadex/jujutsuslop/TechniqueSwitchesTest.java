/*
 * Checks the technique-swap cleanup gamerule by switching Dev's cursed technique from 2 to 19 with
 * /jjcvar and a tick after each switch. Helpers plant a Garuda tagged with Dev's UUID and a marked
 * temporary item in inventory slot 8, and read the technique epoch from persistent data. With the
 * rule on, the epoch rises by exactly one and the summon, item and skill are cleared. With it off,
 * nothing changes.
 */
package com.obsadex.jujutsuslop;

import launcher.Launcher;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TechniqueSwitchesTest {
    static final Launcher game = Launcher.boot();

    /**
     * Returns the epoch counter; comparing it before and after a switch shows whether cleanup ran.
     */
    private static long epoch() { return game.player.getPersistentData().m_128454_("jslop_technique_epoch"); }

    private static Entity garuda() {
        // Ownership comes only from the OWNER_UUID tag holding Dev's UUID string.
        Entity e = JujutsucraftModEntities.GARUDA.get().m_20615_(game.player.m_9236_());
        e.m_6027_(2, 64, 2);
        e.getPersistentData().m_128359_("OWNER_UUID", game.player.m_20149_());
        game.player.m_9236_().m_7967_(e);
        return e;
    }

    private static ItemStack temporaryItem() {
        ItemStack stack = new ItemStack(JujutsucraftModItems.LOUDSPEAKER.get());
        game.player.m_150109_().m_6836_(8, stack);
        // The stack is marked after it is placed; the later assertion checks slot 8, not this
        // stack object.
        TechniqueSwitches.markTemporaryItem(game.player, stack);
        return stack;
    }

    // J20: changing technique with the gamerule on bumps the epoch and clears the old technique's summons, items and skill.
    @Test
    void switchCleansUpOldTechnique() {
        game.run("/gamerule jslopTechniqueSwapCleanup true");
        game.run("/jjcvar SecondTechnique false");
        game.run("/jjcvar PlayerCurseTechnique 2");
        // Ticks once on technique 2 before the summon and item exist, so only the later switch to
        // 19 is measured.
        game.run("tick 1");
        Entity summon = garuda();
        ItemStack item = temporaryItem();
        // Skill 205 is set only so the test can show the switch resets it to 0.
        game.player.getPersistentData().m_128347_("skill", 205);
        long before = epoch();
        game.run("/jjcvar PlayerCurseTechnique 19");
        game.run("tick 1");
        assertEquals(before + 1, epoch());
        assertTrue(summon.m_213877_());
        assertTrue(game.player.m_150109_().m_8020_(8).m_41619_());
        assertEquals(0.0, game.player.getPersistentData().m_128459_("skill"));
    }

    // J20: with the gamerule off a switch leaves everything in place.
    @Test
    void gameruleOffKeepsManifestations() {
        game.run("/gamerule jslopTechniqueSwapCleanup false");
        game.run("/jjcvar SecondTechnique false");
        game.run("/jjcvar PlayerCurseTechnique 2");
        game.run("tick 1");
        Entity summon = garuda();
        long before = epoch();
        game.run("/jjcvar PlayerCurseTechnique 19");
        game.run("tick 1");
        assertEquals(before, epoch());
        assertFalse(summon.m_213877_());
        // With cleanup off, the summon is removed by hand, and the rule is set back to true for
        // other tests in the shared game.
        summon.m_146870_();
        game.run("/gamerule jslopTechniqueSwapCleanup true");
    }
}

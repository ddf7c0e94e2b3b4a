/*
 * Drives the /jslopsummon command and checks its results through TigerSummons.find: summoning,
 * reuse of the same tiger, dismissal, and picking a dry spot when water surrounds the player. Each
 * test dismisses first, so a tiger left over from another test cannot change the outcome.
 */
package com.obsadex.jujutsuslop.tenshadows;

import launcher.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TigerSummonsTest {
    static final Launcher game = Launcher.boot();

    // J25: /jslopsummon summons one Tiger Funeral that stays and is reused; /jslopsummon dismiss removes it.
    @Test
    void summonReuseAndDismiss() {
        game.run("/jslopsummon dismiss");
        assertTrue(game.run("/jslopsummon").contains("Tiger Funeral summoned."));
        TigerFuneralEntity tiger = TigerSummons.find(game.player);
        assertNotNull(tiger);
        assertEquals(game.player.m_20148_(), tiger.ownerId());
        assertEquals(100.0F, tiger.m_21223_());
        // After 40 ticks the same tiger must still exist, and the second summon reports "result 1"
        // instead of making a new one.
        game.run("tick 40");
        assertTrue(game.run("/jslopsummon").contains("result 1"));
        assertSame(tiger, TigerSummons.find(game.player));
        assertTrue(game.run("/jslopsummon dismiss").contains("Tiger Funeral dismissed."));
        assertNull(TigerSummons.find(game.player));
        // Dismissal removes the entity from the world, not only from the lookup.
        assertTrue(tiger.m_213877_());
    }

    // J25: /jslopsummon passes over spots where the tiger would stand in water and takes a dry one further out.
    @Test
    void summonAvoidsWater() {
        ServerLevel level = game.server.overworld();
        // Uses the surface at (400, 400), away from the player's usual spot, and returns him to
        // his saved position at the end.
        BlockPos feet = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(400, 0, 400));
        Vec3 back = game.player.m_20182_();
        game.player.m_8999_(level, 400.5, feet.m_123342_(), 400.5, 0, 0);
        game.run("/jslopsummon dismiss");
        // Fills a disc with dx²+dz² ≤ 12 with water, two blocks high; for example (3,1) gives 10
        // and is flooded, while (3,2) gives 13 and stays dry.
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) if (dx * dx + dz * dz <= 12)
            for (int dy = 0; dy < 2; dy++) level.m_7731_(feet.m_7918_(dx, dy, dz), Blocks.f_49990_.m_49966_(), 3);
        assertTrue(game.run("/jslopsummon").contains("Tiger Funeral summoned."));
        TigerFuneralEntity tiger = TigerSummons.find(game.player);
        assertNotNull(tiger);
        // More than 4 blocks away means the tiger stands outside the flooded disc.
        assertTrue(tiger.m_20270_(game.player) > 4.0F);
        assertFalse(level.m_46855_(tiger.m_20191_()));
        game.run("/jslopsummon dismiss");
        // Clears the whole 9 by 9 square, two high, to air, which covers every flooded block.
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++)
            for (int dy = 0; dy < 2; dy++) level.m_7731_(feet.m_7918_(dx, dy, dz), Blocks.f_50016_.m_49966_(), 3);
        game.player.m_8999_(level, back.f_82479_, back.f_82480_, back.f_82481_, 0, 0);
    }
}

/*
 * Checks where MissionDryRoutes.ground puts a landing at column 301, 301 of the overworld. It uses
 * blocks stacked on the heightmap floor that ignores leaves, and the stack is cleared at the end.
 */
package com.obsadex.jujutsuslop.progression;

import launcher.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MissionDryRoutesTest {
    static final Launcher game = Launcher.boot();

    // J4: a mission landing sinks through a tree's logs and leaves to the sturdy ground below them.
    @Test
    void landingSinksThroughTreeBlocks() {
        ServerLevel level = game.server.overworld();
        BlockPos floor = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(301, 0, 301));
        level.m_7731_(floor, Blocks.f_49999_.m_49966_(), 3);
        level.m_7731_(floor.m_7494_(), Blocks.f_50053_.m_49966_(), 3);
        level.m_7731_(floor.m_6630_(2), Blocks.f_271115_.m_49966_(), 3);
        // With the first block at m_6630_(2), ground is the floor itself. After that block is
        // swapped, the answer becomes floor.m_6630_(3), so only the second kind of block counts as
        // ground.
        assertEquals(floor, MissionDryRoutes.ground(level, 301, 301));
        level.m_7731_(floor.m_6630_(2), Blocks.f_50069_.m_49966_(), 3);
        assertEquals(floor.m_6630_(3), MissionDryRoutes.ground(level, 301, 301));
        // All three placed positions, the floor included, are overwritten with the same block so
        // later tests at this column do not meet the stack.
        for (int y = 0; y < 3; y++) level.m_7731_(floor.m_6630_(y), Blocks.f_50016_.m_49966_(), 3);
    }
}

/*
 * Carves a circular flat clearing inside a mission dimension and returns its floor position, or
 * null if the area is not dry or the clearing would cross the instance border. Each column inside
 * the disc gets a floor block, which is filled downward to firm ground, and then an open space
 * clearance blocks tall. Building outside a disposable dimension throws.
 */
package com.obsadex.jujutsuslop.progression;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/** Shapes terrain only inside a disposable mission dimension. */
final class MissionTerrain {
    static BlockPos clearing(ServerLevel level, BlockPos floor, int radius, int clearance, int maxY) {
        if (!MissionInstances.isInstance(level.m_46472_()))
            throw new IllegalArgumentException("Mission terrain requires a disposable dimension");
        if (!MissionDryRoutes.area(level, floor, radius + 4)) return null;
        BlockPos ground = MissionDryRoutes.ground(level, floor.m_123341_(), floor.m_123343_());
        // Clamps y to at least bottom + 2 and at most top - clearance - 1 so the cleared space
        // fits: with top 320, clearance 6 and ground 318, y becomes 313.
        int y = Math.max(level.m_141937_() + 2, Math.min(ground.m_123342_(), level.m_151558_() - clearance - 1));
        var pos = new BlockPos(floor.m_123341_(), y, floor.m_123343_());
        var border = MissionInstances.border(level, pos);
        // Only two opposite corners of the square around the disc are tested against the border.
        if (!border.m_61937_(pos.m_7918_(-radius, 0, -radius)) || !border.m_61937_(pos.m_7918_(radius, 0, radius)))
            return null;
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
            // Keeps only columns with x² + z² ≤ radius², so the clearing is a disc.
            if (x * x + z * z > radius * radius) continue;
            var base = pos.m_7918_(x, -1, z);
            level.m_7731_(base, Blocks.f_50069_.m_49966_(), 3);
            // Keeps placing the fill block downward until it meets a state that passes both
            // checks, or until just above the world bottom, so the floor is not left hanging over
            // gaps.
            for (int dy = 1; base.m_123342_() - dy > level.m_141937_(); dy++) {
                var buried = base.m_6625_(dy);
                if (level.m_8055_(buried).m_60804_(level, buried)
                        && level.m_6425_(buried).m_76178_()) break;
                level.m_7731_(buried, Blocks.f_50069_.m_49966_(), 3);
            }
            for (int dy = 0; dy < clearance; dy++)
                level.m_7731_(pos.m_7918_(x, dy, z), Blocks.f_50016_.m_49966_(), 3);
        }
        return pos;
    }

    private MissionTerrain() {}
}

package com.obsadex.jujutsuslop;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Handles a terrain impact around a player.
 * <p>
 * A single {@code execute} call excavates the surface within a 50-block
 * radius.  Each column is carved 1–5 blocks deep (randomised), stopping at
 * bedrock.  Roughly 30 % of columns are spared so the crater reads as rough
 * and natural rather than geometric.
 */
public final class StickImpactHandler {

    private static final int RADIUS  = 50;
    private static final int RADIUS_SQ = RADIUS * RADIUS;
    private static final int MAX_DEPTH = 5;
    private static final float SKIP_RATE = 0.30f;

    /**
     * One Random instance is shared by every call.
     */
    private static final Random RNG = new Random();

    /**
     * Destroys terrain in a 50-block radius around {@code player}.
     * Must only be called server-side.
     */
    public static void execute(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        BlockPos centre = player.m_20183_();   // Y = feet level, used as reference

        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        // Scans a 101 × 101 square of columns and trims it to the circle below.
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                // Keep within circle
                if (dx * dx + dz * dz > RADIUS_SQ) continue;
                // Randomly skip ~30 % of columns for a rough, natural look
                if (RNG.nextFloat() < SKIP_RATE) continue;

                int bx = centre.m_123341_() + dx;
                int bz = centre.m_123343_() + dz;

                // Only process chunks that are loaded to avoid chunk-gen on unload
                if (!level.m_7726_().m_5563_(bx >> 4, bz >> 4)) continue;

                // Find the top non-air block from the server's height map
                int topY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, bx, bz) - 1;

                // Skip columns whose surface is MAX_DEPTH or more above the player's feet
                if (topY >= centre.m_123342_() + MAX_DEPTH) continue;

                // Carve a bowl: dig a random 1–MAX_DEPTH-block column
                int depth = 1 + RNG.nextInt(MAX_DEPTH);
                for (int dy = 0; dy < depth; dy++) {
                    mpos.m_122178_(bx, topY - dy, bz);
                    BlockState state = level.m_8055_(mpos);
                    // Air still counts toward the depth but is not replaced.
                    if (state.m_60795_()) continue;
                    if (state.m_60713_(Blocks.f_50752_)) break; // can't go lower
                    level.m_7731_(mpos, Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }
}

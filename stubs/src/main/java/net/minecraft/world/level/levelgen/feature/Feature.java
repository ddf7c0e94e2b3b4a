// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class Feature<FC> {
    public static final Feature<Object> f_65769_ = new Feature<>(), f_65770_ = new Feature<>(), f_65777_ = new Feature<>();
    /**
     * Places nothing and always returns false here, unlike Minecraft's features.
     */
    public boolean m_225028_(FC config, WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) { return false; }
}

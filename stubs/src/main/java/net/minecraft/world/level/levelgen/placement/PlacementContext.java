// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class PlacementContext {
    private final WorldGenLevel level;
    private final ChunkGenerator generator;
    public PlacementContext(WorldGenLevel level, ChunkGenerator generator) { this.level = level; this.generator = generator; }
    public WorldGenLevel m_191831_() { return level; }
    public ChunkGenerator m_191833_() { return generator; }
}

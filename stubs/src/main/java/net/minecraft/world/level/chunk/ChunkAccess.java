// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos f_187604_;
    private final Map<Long, BlockState> states = new HashMap<>();
    protected ChunkAccess(ChunkPos pos) { this.f_187604_ = pos; }
    public ChunkPos m_7697_() { return f_187604_; }
    private static long key(BlockPos p) { return ((long) (p.m_123341_() & 0x3FFFFFF) << 38) | ((long) (p.m_123343_() & 0x3FFFFFF) << 12) | (p.m_123342_() & 0xFFF); }
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) { return states.put(key(pos), state); }
    @Override public BlockState m_8055_(BlockPos pos) { BlockState s = states.get(key(pos)); return s != null ? s : Blocks.f_50016_.m_49966_(); }
    public int m_151564_(int y) { return (y >> 4) - (m_141937_() >> 4); }
    /**
     * A new section on each call, marked empty only if the whole chunk has no stored states,
     * whatever the index; Minecraft returns its stored section.
     */
    public LevelChunkSection m_183278_(int index) { return new LevelChunkSection(states.isEmpty()); }
    /**
     * Always 64 here; Minecraft reads the chunk's heightmap for that column.
     */
    public int m_5885_(Heightmap.Types type, int x, int z) { return 64; }
    private final Map<net.minecraft.world.level.levelgen.structure.Structure, net.minecraft.world.level.levelgen.structure.StructureStart> starts = new HashMap<>();
    private final Map<net.minecraft.world.level.levelgen.structure.Structure, it.unimi.dsi.fastutil.longs.LongSet> references = new HashMap<>();
    public Map<net.minecraft.world.level.levelgen.structure.Structure, net.minecraft.world.level.levelgen.structure.StructureStart> m_6633_() { return starts; }
    public Map<net.minecraft.world.level.levelgen.structure.Structure, it.unimi.dsi.fastutil.longs.LongSet> m_62769_() { return references; }
    public net.minecraft.world.level.levelgen.structure.StructureStart m_213652_(net.minecraft.world.level.levelgen.structure.Structure s) { return starts.get(s); }
    public BiomeGenerationSettings m_223014_(Supplier<BiomeGenerationSettings> s) { return s.get(); }
}

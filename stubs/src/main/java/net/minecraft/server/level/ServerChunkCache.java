// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.server.level;

import java.util.function.BooleanSupplier;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    public final ServerLevel f_8329_, level;
    public final ChunkMap f_8325_, chunkMap;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
    public ServerChunkCache(ServerLevel level) { this.f_8329_ = this.level = level; this.f_8325_ = this.chunkMap = new ChunkMap(level); }
    public LevelChunk m_62227_(int x, int z, boolean load) { return level.m_6325_(x, z); }
    public LevelChunk m_7131_(int x, int z) { return level.m_6325_(x, z); }
    /**
     * Any chunk counts as present in this stub, while Minecraft's chunk cache reports only chunks
     * that are loaded.
     */
    public boolean m_5563_(int x, int z) { return true; }
    public void m_6692_(ChunkPos pos, boolean forced) {}
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {}
    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {}
    public void m_8445_(Entity entity, Packet<?> packet) {}
    public void m_8394_(Entity entity, Packet<?> packet) { if (entity instanceof ServerPlayer p) p.f_8906_.m_9829_(packet); }
    private RandomState randomState;
    public ChunkGenerator m_8481_() { return level.generator; }
    /**
     * Gives null in this stub, unlike Minecraft, which returns the generator's structure state.
     */
    public ChunkGeneratorStructureState m_255415_() { return null; }
    public RandomState m_214994_() { if (randomState == null && level.generator != null) randomState = RandomState.m_255302_(null, null, level.m_7328_()); return randomState; }
    public boolean m_8466_() { return false; }
    public ThreadedLevelLightEngine m_7827_() { return lightEngine; }
    public void m_201915_() {}
    public void m_201698_(BooleanSupplier hasTime, boolean tickChunks) {}
}

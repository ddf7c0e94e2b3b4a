// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameRules;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.RandomSequences;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final RandomSequences randomSequences = new RandomSequences(0L);
    private final boolean tickTime;
    final net.minecraft.world.level.chunk.ChunkGenerator generator;
    public boolean f_8564_, noSave;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { this(server, dimension, true, null); }
    public ServerLevel(ResourceKey<Level> dimension) { this(net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer(), dimension, true, null); }
    private ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, boolean tickTime, LevelStem stem) {
        super(dimension, false);
        this.server = server;
        this.tickTime = tickTime;
        if (server != null) this.gameRules = server.m_129900_();
        // A level is made from its stem, or from the one the dimension registry holds under its name.
        if (stem == null && server != null) stem = server.m_206579_().m_175515_(net.minecraft.core.registries.Registries.f_256862_).m_7745_(dimension.m_135782_());
        this.generator = stem == null ? null : stem.generator();
    }
    public ServerLevel(MinecraftServer server, Executor executor, LevelStorageSource.LevelStorageAccess storage, ServerLevelData data, ResourceKey<Level> dimension, LevelStem stem,
                       ChunkProgressListener progress, boolean debug, long biomeZoomSeed, List<CustomSpawner> spawners, boolean tickTime, RandomSequences sequences) {
        this(server, dimension, tickTime, stem);
    }
    @Override public MinecraftServer m_7654_() { return server; }
    @Override public GameRules m_46469_() { return server == null ? super.m_46469_() : server.m_129900_(); }
    @Override public RegistryAccess m_9598_() { return server == null ? RegistryAccess.EMPTY : server.m_206579_(); }
    @Override public ServerLevel m_6018_() { return this; }
    public DimensionDataStorage m_8895_() { return dataStorage; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public ServerChunkCache m_7726_() { return chunkSource; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public ServerScoreboard m_6188_() { return server.m_129896_(); }
    public ServerScoreboard getScoreboard() { return m_6188_(); }
    public RandomSequences m_288231_() { return randomSequences; }
    /**
     * The seed is always 0 in this stub, while Minecraft returns the world's seed.
     */
    public long m_7328_() { return 0L; }
    /**
     * This tick runs only monster spawning and entity ticks, and puts the day time back unless
     * time ticks and the daylight rule is on; Minecraft's level tick also runs weather, block and
     * fluid ticks, chunks and raids.
     */
    public void m_8793_(BooleanSupplier hasTime) {
        long day = dayTime;
        net.minecraft.world.level.NaturalSpawner.spawnMonsters(this);
        tickEntities();
        if (!tickTime || !gameRules.m_46207_(net.minecraft.world.level.GameRules.f_46140_)) dayTime = day;
    }
    public void tick(BooleanSupplier hasTime) { m_8793_(hasTime); }
    public void m_8615_(long time) { dayTime = time; }
    public void setDayTime(long time) { m_8615_(time); }
    @SuppressWarnings("unchecked")
    @Override public List<ServerPlayer> m_6907_() { List<ServerPlayer> l = new ArrayList<>(); for (Player p : super.m_6907_()) if (p instanceof ServerPlayer sp) l.add(sp); return l; }
    @Override public List<ServerPlayer> players() { return m_6907_(); }
    public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> test) { List<ServerPlayer> l = new ArrayList<>(); for (ServerPlayer p : m_6907_()) if (test.test(p)) l.add(p); return l; }
    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> test) { return m_8795_(test); }
    public Entity m_8791_(UUID id) { return getEntity(id); }
    public Iterable<Entity> m_8583_() { return getAllEntities(); }
    public boolean m_143319_(long chunkPos) { return true; }
    public boolean m_47205_(Entity e) { boolean ok = m_7967_(e); for (Entity p : e.m_20197_()) m_47205_(p); return ok; }
    public void m_8860_(Entity e) { m_47205_(e); }
    /**
     * Nothing is sent in this stub and the count comes back as given, unlike Minecraft, which
     * sends the particles to nearby players and returns how many it reached.
     */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return count; }
    /**
     * Always true here without sending any packet, whereas Minecraft sends only to a player in
     * range or when forced.
     */
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return true; }
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return m_8767_(particle, x, y, z, count, dx, dy, dz, speed); }
    public net.minecraft.core.BlockPos m_220360_() { return new net.minecraft.core.BlockPos(0, GROUND_Y, 0); }
    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureTemplates = new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager();
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager m_215082_() { return structureTemplates; }
    private final net.minecraft.world.level.StructureManager structureManager = new net.minecraft.world.level.StructureManager(this);
    public net.minecraft.world.level.StructureManager m_215010_() { return structureManager; }
    /**
     * Always false in this stub, while Minecraft checks the village sections around the position.
     */
    public boolean isCloseToVillage(net.minecraft.core.BlockPos pos, int sections) { return false; }
    public net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.core.BlockPos pos) { return m_6425_(pos); }
    public net.minecraft.core.BlockPos getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types type, net.minecraft.core.BlockPos pos) { return m_5452_(type, pos); }
    /**
     * The damage source, damage calculator, fire and particle arguments are ignored here, unlike
     * Minecraft's explosion.
     */
    public net.minecraft.world.level.Explosion m_255278_(Entity source, net.minecraft.world.damagesource.DamageSource damage, net.minecraft.world.level.ExplosionDamageCalculator calc, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction, boolean particles) { return m_254849_(source, x, y, z, radius, interaction); }
    public void m_46747_(net.minecraft.core.BlockPos pos) {}
    public boolean m_6933_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags, int recursion) { return m_7731_(pos, state, flags); }
    public boolean m_7740_(net.minecraft.core.BlockPos pos, boolean drop, Entity by, int recursion) { return m_46953_(pos, drop, by); }
    @Override public void close() throws java.io.IOException {}
    @Override public String toString() { return "ServerLevel[" + m_46472_().m_135782_() + "]"; }
}

// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level;

import java.util.*;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

/**
 * Holds a whole level in memory: entities by id in insertion order, set blocks in a map keyed by
 * packed position, and game and day time that tickEntities advances by one each call.
 */
public abstract class Level implements LevelAccessor {
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_end"));
    public static final ResourceKey<Level> OVERWORLD = f_46428_, NETHER = f_46429_, END = f_46430_;
    public static final int GROUND_Y = 64;

    public final boolean f_46443_, isClientSide;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    public final RandomSource random = f_46441_;
    private final ResourceKey<Level> dimension;
    protected GameRules gameRules = new GameRules();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected long gameTime, dayTime;
    protected Difficulty difficulty = Difficulty.NORMAL;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) { this.dimension = dimension; this.f_46443_ = this.isClientSide = isClientSide; }

    private static long key(BlockPos p) { return ((long) (p.m_123341_() & 0x3FFFFFF) << 38) | ((long) (p.m_123343_() & 0x3FFFFFF) << 12) | (p.m_123342_() & 0xFFF); }
    public boolean m_5776_() { return f_46443_; }
    public boolean isClientSide() { return f_46443_; }
    public RandomSource m_213780_() { return f_46441_; }
    public RandomSource getRandom() { return f_46441_; }
    public ResourceKey<Level> m_46472_() { return dimension; }
    public ResourceKey<Level> dimension() { return dimension; }
    public GameRules m_46469_() { return gameRules; }
    public GameRules getGameRules() { return m_46469_(); }
    public MinecraftServer m_7654_() { return null; }
    public MinecraftServer getServer() { return m_7654_(); }
    public RegistryAccess m_9598_() { return RegistryAccess.EMPTY; }
    public RegistryAccess registryAccess() { return m_9598_(); }
    public DamageSources m_269111_() { return damageSources; }
    public long m_46467_() { return gameTime; }
    public long getGameTime() { return gameTime; }
    public long m_46468_() { return dayTime; }
    public long getDayTime() { return dayTime; }
    public void m_8615_(long t) { dayTime = t; }
    /**
     * Day is the first half of each 24000-tick cycle here, whereas Minecraft decides it from sky
     * darkening.
     */
    public boolean m_46461_() { return dayTime % 24000L < 12000L; }
    public boolean m_46462_() { return !m_46461_(); }
    public Difficulty m_46791_() { return difficulty; }
    public Difficulty getDifficulty() { return difficulty; }
    /**
     * Inhabited time and moon brightness are fixed at zero here, unlike Minecraft, which reads
     * them from the chunk and the moon phase.
     */
    public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(difficulty, dayTime, 0L, 0.0F); }
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return m_6436_(pos); }
    public WorldBorder m_6857_() { return worldBorder; }
    public WorldBorder getWorldBorder() { return worldBorder; }

    public void tickEntities() {
        gameTime++; dayTime++;
        for (Entity e : new ArrayList<>(entities.values())) if (!e.m_213877_() && !e.m_20159_()) e.m_8119_();
    }
    public boolean m_7967_(Entity e) {
        if (e == null || e.m_213877_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, this))) return false;
        e.f_19853_ = this;
        entities.put(e.m_19879_(), e);
        e.onAddedToWorld();
        return true;
    }
    public boolean addFreshEntity(Entity e) { return m_7967_(e); }
    public void removeEntityInternal(Entity e) {
        if (entities.remove(e.m_19879_()) != null) { e.onRemovedFromWorld(); MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this)); }
    }
    public Entity m_6815_(int id) { return entities.get(id); }
    public Entity getEntity(int id) { return m_6815_(id); }
    public Entity getEntity(UUID id) { for (Entity e : entities.values()) if (e.m_20148_().equals(id)) return e; return null; }
    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entities.values()); }
    public List<? extends Player> m_6907_() { List<Player> l = new ArrayList<>(); for (Entity e : entities.values()) if (e instanceof Player p) l.add(p); return l; }
    public List<? extends Player> players() { return m_6907_(); }
    @Override public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> l = new ArrayList<>();
        for (Entity e : entities.values()) if (e != except && !e.m_213877_() && e.m_20191_().m_82381_(box) && (filter == null || filter.test(e))) l.add(e);
        return l;
    }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) { return m_6249_(except, box, filter); }
    @Override public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> l = new ArrayList<>();
        for (Entity e : entities.values()) if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(box) && (filter == null || filter.test(type.cast(e)))) l.add(type.cast(e));
        return l;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) { return m_6443_(type, box, filter); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return m_45976_(type, box); }
    @Override public <T extends Entity> List<T> m_142425_(net.minecraft.world.level.entity.EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> l = new ArrayList<>();
        for (Entity e : entities.values()) { T t = test.m_141992_(e); if (t != null && !e.m_213877_() && e.m_20191_().m_82381_(box) && (filter == null || filter.test(t))) l.add(t); }
        return l;
    }
    public void m_7605_(Entity e, byte event) { e.m_7822_(event); }

    /**
     * Unset positions read as stone from the minimum height up to y 63 and as air from y 64, a
     * flat world rather than generated terrain.
     */
    @Override public BlockState m_8055_(BlockPos pos) {
        BlockState s = blocks.get(key(pos));
        if (s != null) return s;
        return pos.m_123342_() < GROUND_Y && pos.m_123342_() >= m_141937_() ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_();
    }
    public BlockState getBlockState(BlockPos pos) { return m_8055_(pos); }
    /**
     * Flags are ignored, so no neighbor updates, client syncs or block entities follow, unlike
     * Minecraft.
     */
    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) { if (m_151570_(pos)) return false; blocks.put(key(pos), state); return true; }
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return m_7731_(pos, state, flags); }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return m_46597_(pos, state); }
    public boolean m_7471_(BlockPos pos, boolean moving) { return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3); }
    public boolean m_46961_(BlockPos pos, boolean drop) { return m_46953_(pos, drop, null); }
    /**
     * The drop flag and breaker are ignored, so no items drop and no break effect plays, unlike
     * Minecraft.
     */
    public boolean m_46953_(BlockPos pos, boolean drop, Entity by) { if (m_8055_(pos).m_60795_()) return false; return m_7471_(pos, false); }
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursion) { return m_7731_(pos, state, flags); }
    public boolean m_7740_(BlockPos pos, boolean drop, Entity by, int recursion) { return m_46953_(pos, drop, by); }
    public void m_46747_(BlockPos pos) {}
    public void removeBlockEntity(BlockPos pos) { m_46747_(pos); }
    public FluidState getFluidState(BlockPos pos) { return m_6425_(pos); }
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return m_5452_(type, pos); }
    /**
     * Damage source, calculator, fire and particles never reach the explosion here.
     */
    public Explosion m_255278_(Entity source, net.minecraft.world.damagesource.DamageSource damage, ExplosionDamageCalculator calc, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction, boolean particles) { return m_254849_(source, x, y, z, radius, interaction); }
    public void close() throws java.io.IOException {}
    public void m_7260_(BlockPos pos, BlockState a, BlockState b, int flags) {}
    public void m_46672_(BlockPos pos, net.minecraft.world.level.block.Block block) {}
    /**
     * Only scans for non-air blocks up to y 127, not Minecraft's sky light.
     */
    public boolean m_45527_(BlockPos pos) { for (int y = pos.m_123342_() + 1; y < GROUND_Y + 64; y++) if (!m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_())).m_60795_()) return false; return true; }
    public boolean canSeeSky(BlockPos pos) { return m_45527_(pos); }
    /**
     * The heightmap type is ignored: every type gives the top non-air block plus one, or the
     * minimum height for an empty column.
     */
    public int m_6924_(Heightmap.Types type, int x, int z) { for (int y = m_151558_() - 1; y >= m_141937_(); y--) if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) return y + 1; return m_141937_(); }
    public int getHeight(Heightmap.Types type, int x, int z) { return m_6924_(type, x, z); }
    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_()); }
    /**
     * Samples eight points per block of length, ignores the context's shape and fluid modes, and
     * always reports face UP, unlike Minecraft's exact ray trace.
     */
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45702_(), to = ctx.m_45693_(), d = to.m_82546_(from);
        double len = d.m_82553_();
        int steps = (int) Math.ceil(len * 8);
        for (int i = 0; i <= steps; i++) {
            Vec3 at = steps == 0 ? from : from.m_165921_(to, (double) i / steps);
            BlockPos p = BlockPos.m_274446_(at);
            if (!m_8055_(p).m_60795_() && !m_8055_(p).m_60812_(this, p).m_83281_()) return new BlockHitResult(at, net.minecraft.core.Direction.UP, p, false);
        }
        return BlockHitResult.m_82426_(to, net.minecraft.core.Direction.UP, BlockPos.m_274446_(to));
    }
    public boolean m_46805_(BlockPos pos) { return !m_151570_(pos); }
    public boolean m_46749_(BlockPos pos) { return !m_151570_(pos); }
    public boolean isLoaded(BlockPos pos) { return m_46749_(pos); }
    public boolean hasChunkAt(BlockPos pos) { return m_46805_(pos); }
    public boolean m_46832_(BlockPos a, BlockPos b) { return true; }
    public boolean m_7232_(int x, int z) { return true; }
    public boolean hasChunk(int x, int z) { return true; }
    public boolean m_143340_(BlockPos pos) { return true; }
    public boolean isPositionEntityTicking(BlockPos pos) { return true; }
    public LevelChunk m_6325_(int x, int z) { return chunks.computeIfAbsent(net.minecraft.world.level.ChunkPos.m_45589_(x, z), k -> new LevelChunk(this, new ChunkPos(x, z))); }
    public LevelChunk m_46745_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    public LevelChunk getChunkAt(BlockPos pos) { return m_46745_(pos); }
    public boolean m_45756_(Entity e, AABB box) { return !m_186434_(e, box).iterator().hasNext(); }
    public boolean noCollision(Entity e, AABB box) { return m_45756_(e, box); }
    public boolean m_45786_(Entity e) { return m_45756_(e, e.m_20191_()); }
    public boolean noCollision(Entity e) { return m_45786_(e); }
    public boolean m_46855_(AABB box) {
        for (int x = (int) Math.floor(box.f_82288_); x < (int) Math.ceil(box.f_82291_); x++) for (int y = (int) Math.floor(box.f_82289_); y < (int) Math.ceil(box.f_82292_); y++)
            for (int z = (int) Math.floor(box.f_82290_); z < (int) Math.ceil(box.f_82293_); z++) if (!m_6425_(new BlockPos(x, y, z)).m_76178_()) return true;
        return false;
    }
    public boolean containsAnyLiquid(AABB box) { return m_46855_(box); }
    public Iterable<VoxelShape> m_186434_(Entity e, AABB box) {
        List<VoxelShape> l = new ArrayList<>();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
            BlockPos p = new BlockPos(x, y, z);
            VoxelShape s = m_8055_(p).m_60812_(this, p);
            if (!s.m_83281_()) l.add(s);
        }
        return l;
    }
    public void m_7106_(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {}
    public void m_6493_(ParticleOptions p, boolean force, double x, double y, double z, double dx, double dy, double dz) {}
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public Explosion m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) { return new Explosion(this, source, x, y, z, radius); }
    public boolean m_7966_(Player player, BlockPos pos) { return true; }
    public boolean mayInteract(Player player, BlockPos pos) { return m_7966_(player, pos); }
    /**
     * Sky light is 15 where the sky is seen and 0 elsewhere, and block light is always 0; there is
     * no light engine as in Minecraft.
     */
    public float getBrightness(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY && m_45527_(pos) ? 15 : 0; }
    public int m_45517_(LightLayer layer, BlockPos pos) { return (int) getBrightness(layer, pos); }
}

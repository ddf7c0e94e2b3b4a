/*
 * Clears blocks to air around a shrine cast, spending a per-tick Budget that caps time, visits,
 * changes and the sections and columns touched. Precomputed 8x8 tiles, sorted by distance from the
 * shrine, feed two cursor slots: a front that reaches further out as the cast ages, and a
 * background slot that takes random unscheduled tiles. Each cursor walks its tile downward in
 * four-layer bites. work filters each position through the cast shape, world border, hardness and
 * permission checks, sets it to air, and records rupture cells and dust samples. finishTick then
 * sends those as packets or particles, adds the tick's removals to the owner's dust and updates
 * the overlay.
 */
package com.obsadex.jujutsuslop.shrine;

import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketShrineDust;
import com.obsadex.jujutsuslop.network.PacketShrineRupture;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.network.PacketDistributor;

/** Bounded terrain destruction for one shrine cast, worked through a per-tick budget. */
public final class ShrineTerrain {
    /**
     * Budget clamps any requested change limit into the range 0 to this value.
     */
    public static final int MAX_CHANGES = 1024;
    /**
     * A new section or column past these caps ends the tick's work instead of skipping just that
     * block.
     */
    public static final int MAX_VISITS = 8192, MAX_SECTIONS = 8, MAX_COLUMNS = 96;
    /**
     * True on this thread only while work sets a block to air; the earlier value is restored
     * afterwards, so a nested change keeps the outer flag.
     */
    private static final ThreadLocal<Boolean> EDITING = ThreadLocal.withInitial(() -> false);

    /**
     * Lets code that runs on the same thread during the block change tell that the change comes
     * from here.
     */
    public static boolean isEditing() {
        return EDITING.get();
    }

    private static final TagKey<Block> BARRIER = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("jujutsucraft:barrier"));
    /**
     * Built once and shared by every instance; a tile's index here is also its bit in scheduled.
     */
    private static final List<Tile> TILES = tiles();

    private final ShrineCast cast;
    /**
     * A tile's bit is set when a cursor is created for it, so neither slot takes that tile again
     * until the sweep resets.
     */
    private final BitSet scheduled = new BitSet(TILES.size());
    /**
     * frontIndex is the next TILES entry the front may take; lane chooses the slot for each visit;
     * changed counts removals since the last finishTick, totalChanged since construction.
     */
    private int frontIndex, lane, changed, totalChanged;
    /**
     * permissionTick starts at Long.MIN_VALUE, so the first work call always queries the gamerule
     * and event.
     */
    private long nextSweep, permissionTick = Long.MIN_VALUE;
    private boolean permission;
    /**
     * Each slot holds at most one active cursor; null means the slot takes a new tile on its next
     * visit.
     */
    private Cursor front, scattered;
    /**
     * Up to six dust positions, gathered between sends; cloudSamples counts removals since the
     * last send.
     */
    private final ArrayList<Vec3> clouds = new ArrayList<>();
    private int cloudSamples;
    /**
     * Starts at -1, so the first meter check always syncs the overlay.
     */
    private int lastMeter = -1;
    /**
     * Filled by finished bites, capped at four, then sent and cleared in finishTick.
     */
    private final ArrayList<PacketShrineRupture> ruptures = new ArrayList<>();

    /*
     * Per-tick limits:
     * 2 ms wall budget
     * 1024 block changes
     * 8192 visits
     * at most 8 sections and 96 columns.
     * */
    public static final class Budget {
        public int changes, visits;
        private final int changeLimit;
        /**
         * The 2 ms window starts when the Budget is constructed, not when work runs.
         */
        private final long deadline = System.nanoTime() + 2_000_000L;
        private final LongOpenHashSet sections = new LongOpenHashSet(), columns = new LongOpenHashSet();
        /**
         * Once admit refuses a position this stays set, so available() is false for the rest of
         * this Budget.
         */
        private boolean yielded;

        public Budget() { this(MAX_CHANGES); }
        /**
         * A limit of 0 makes available() false at once.
         */
        public Budget(int changeLimit) { this.changeLimit = Math.max(0, Math.min(MAX_CHANGES, changeLimit)); }
        /** Adaptive throttle on tick time and pending light work; every fifth tick does no changes. */
        public static int limit(long tick, float averageTickMillis, int pendingLightTasks) {
            if (tick % 5 == 0 || pendingLightTasks >= 4096) return 0;
            if (pendingLightTasks >= 2048 || averageTickMillis > 60.0f) return 256;
            // Example: a 50 ms average with 100 pending light tasks falls through to here and gets
            // 512; 30 ms with 100 tasks gets 1024.
            return pendingLightTasks >= 1024 || averageTickMillis > 45.0f ? 512 : MAX_CHANGES;
        }
        public boolean available() {
            return !yielded && changes < changeLimit && visits < MAX_VISITS && System.nanoTime() < deadline;
        }
        public boolean admit(BlockPos pos) {
            // The position is keyed by its 16x16x16 section and its chunk column, so the caps
            // count distinct sections and chunks, not blocks.
            long section = SectionPos.m_175568_(pos), column = ChunkPos.m_45589_(pos.m_123341_(), pos.m_123343_());
            // Sections and columns already touched are always admitted; only a new key beyond a
            // cap makes the budget yield.
            if ((!sections.contains(section) && sections.size() >= MAX_SECTIONS)
                    || (!columns.contains(column) && columns.size() >= MAX_COLUMNS)) {
                yielded = true;
                return false;
            }
            sections.add(section);
            columns.add(column);
            return true;
        }
        public int sectionCount() { return sections.size(); }
        public int columnCount() { return columns.size(); }
    }

    /**
     * x and z are offsets in 8-block steps from the shrine's block; distance is measured to the
     * tile's centre and orders the tiles.
     */
    private record Tile(int x, int z, double distance) {}

    private static List<Tile> tiles() {
        ArrayList<Tile> out = new ArrayList<>();
        for (int tx = -25; tx <= 25; tx++)  // 8x8 tiles out to 206 blocks
            for (int tz = -25; tz <= 25; tz++) {
                // Tile (0,0) spans offsets 0..7 with its centre at 3.5, giving about 4.95; tile
                // (-1,0) gives hypot(-4.5, 3.5), about 5.70.
                double d = Math.hypot(tx * 8 + 3.5, tz * 8 + 3.5);
                if (d <= 206.0) out.add(new Tile(tx, tz, d));
            }
        // Nearest tiles come first, so the front in next() can stop at the first tile out of
        // reach.
        out.sort(Comparator.comparingDouble(Tile::distance));
        return List.copyOf(out);
    }

    public ShrineTerrain(ShrineCast cast) { this.cast = cast; }
    public int totalChanged() { return totalChanged; }

    /** Works through the budget and returns whether any cursor advanced. */
    public boolean work(ServerLevel level, LivingEntity owner, Budget budget, int batch) {
        long now = level.m_46467_();
        if (permissionTick != now) { // Queried once per tick
            permissionTick = now;
            // Blocks are cut only when the gamerule read here is on and the Forge mob griefing
            // event allows the owner.
            permission = level.m_46469_().m_46207_(GameRules.f_46132_) && ForgeEventFactory.getMobGriefingEvent(level, owner);
        }
        if (!permission || now < nextSweep) return false;

        boolean progressed = false;
        // Each iteration is one visit, counted even when it yields nothing, so filtered or empty
        // positions still use up the visit cap.
        for (int i = 0; i < batch && budget.available(); i++) {
            budget.visits++;
            boolean background = (lane++ & 3) == 3; // the outward front gets 3/4 of the visits
            Cursor cursor = background ? scattered : front;
            // next may return null when the front's reach is still too small, or when eight random
            // picks all hit scheduled tiles.
            if (cursor == null) {
                cursor = next(level, background);
                if (background) {
                    scattered = cursor;
                } else {
                    front = cursor;
                }
            }
            if (cursor == null) { // Every tile has been scheduled; sweep again after 40 ticks
                // The reset needs the front past every tile and both slots empty; any other null
                // is a temporary limit, and the visit is simply spent.
                if (frontIndex >= TILES.size() && front == null && scattered == null) {
                    scheduled.clear();
                    frontIndex = 0;
                    nextSweep = now + 40L;
                    return progressed;
                }
                continue;
            }
            progressed = true;
            // A null pos means this visit found nothing to break, or the cursor just finished.
            BlockPos pos = cursor.next(level);
            if (cursor.done) {
                if (background) scattered = null; else front = null;
            }
            if (pos == null || !cast.cuts(pos)
                    || !level.m_6857_().m_61937_(pos)) continue; // Stay inside the world border
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_() || state.m_204336_(BARRIER) || state.m_60800_(level, pos) < 0f
                    || !state.canEntityDestroy(level, pos, owner)) continue; // Skip air, barrier-tagged and unbreakable blocks
            // retry makes the cursor return this same position first on its next call, so the
            // block is not skipped.
            if (!budget.admit(pos)) {
                cursor.retry(pos);
                return progressed;
            }
            if (owner instanceof ServerPlayer player && (!player.m_36326_()
                    || !level.m_7966_(player, pos)
                    || MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))))
                continue; // Players must be allowed to break the block themselves
            // This applies to every owner, player or not; a false result leaves the block in
            // place.
            if (!ForgeEventFactory.onEntityDestroyBlock(owner, pos, state)) continue;

            // The container's contents are cleared first, so the items go along with the block.
            if (state.m_155947_() && level.m_7702_(pos) instanceof Container container) container.m_6211_();
            boolean prior = EDITING.get();
            EDITING.set(true);
            try { // flag 50: notify clients, skip neighbour shape updates and drops
                // On a false return the counters and samples below are skipped, and the finally
                // still restores the flag.
                if (!level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 50)) continue;
            } finally {
                EDITING.set(prior);
            }
            budget.changes++;
            changed++;
            totalChanged++;
            // Only successful removals feed dust clouds, rupture cells and the dust total.
            sample(level, Vec3.m_82512_(pos));
            cursor.removed(pos, state);
        }
        return progressed;
    }

    /** Front cursors take tiles outward in distance order; background cursors pick random unscheduled tiles. */
    private Cursor next(ServerLevel level, boolean background) {
        if (background) {
            // As the sweep fills up, more draws hit scheduled tiles, and the slot stays empty
            // until a later visit.
            for (int attempt = 0; attempt < 8; attempt++) {
                int index = level.f_46441_.m_188503_(TILES.size());
                if (!scheduled.get(index)) {
                    scheduled.set(index);
                    return new Cursor(TILES.get(index));
                }
            }
            return null;
        }
        while (frontIndex < TILES.size()) {
            int index = frontIndex;
            // Tiles already taken by the background are skipped for good by moving frontIndex past
            // them.
            if (scheduled.get(index)) {
                frontIndex++;
                continue;
            }
            long age = level.m_46467_() - cast.started;
            // Reach grows two blocks per tick from 12, capped at 206; at age 10 only tiles whose
            // centre is within 32 blocks qualify. frontIndex stays put, so this tile is tried
            // again later.
            if (TILES.get(index).distance > Math.min(206L, 12L + age * 2L)) return null;
            frontIndex++;
            scheduled.set(index);
            return new Cursor(TILES.get(index));
        }
        return null;
    }

    /** Walks one 8x8 tile downward in 8x8x4 bites. */
    private final class Cursor {
        /**
         * Block coordinates of the tile's lowest-x, lowest-z corner.
         */
        final int x, z;
        /**
         * Columns skipped in the first scan keep minBuildHeight - 1 as their top and so never
         * yield a block.
         */
        final int[] tops = new int[64];
        /**
         * voxel counts through the 256 positions of the current bite; baseY is its lowest layer
         * and stays unset until the first call; pending holds a packed index to retry, or -1.
         */
        int voxel, baseY = Integer.MIN_VALUE, pending = -1;
        boolean done;
        final ArrayList<PacketShrineRupture.Cell> cells = new ArrayList<>();

        Cursor(Tile tile) {
            x = (int) Math.floor(cast.shrine.f_82479_) + tile.x * 8;
            z = (int) Math.floor(cast.shrine.f_82481_) + tile.z * 8;
        }

        void retry(BlockPos pos) {
            // Packs the position as next() reads it: bits 0-2 hold the x offset, 3-5 the z offset,
            // 6-7 the layer above baseY. Example: offsets (2, 1, 3) give 2 | 8 | 192 = 202.
            pending = pos.m_123341_() - x | (pos.m_123343_() - z) << 3
                    | (pos.m_123342_() - baseY) << 6;
        }

        void removed(BlockPos pos, BlockState state) {
            // Only blocks with no fluid and a normal model shape become rupture cells.
            if (!state.m_60819_().m_76178_() || state.m_60799_() != RenderShape.MODEL) return;
            int index = pos.m_123341_() - x | (pos.m_123343_() - z) << 3
                    | (pos.m_123342_() - baseY) << 6;
            cells.add(new PacketShrineRupture.Cell(index, Block.m_49956_(state)));
        }

        void finishBite(ServerLevel level) {
            // A bite with fewer than 12 cells sends nothing, and at most four ruptures are queued
            // per tick; the cells are cleared either way.
            if (cells.size() >= 12 && ruptures.size() < 4 && level.m_46469_()
                    .m_46207_(JslopGamerules.SHRINE_VISUAL))
                ruptures.add(new PacketShrineRupture(level.m_46472_().m_135782_(), cast.shrine,
                        new BlockPos(x, baseY, z), cells, level.f_46441_.m_188505_()));
            cells.clear();
        }

        /** Returns the next position of the current 8x8x4 bite, or null if this visit has nothing to break. */
        BlockPos next(ServerLevel level) {
            // Runs on the first call only and scans all 64 columns for each column's top and the
            // highest of them.
            if (baseY == Integer.MIN_VALUE) {
                int highest = level.m_141937_() - 1;
                for (int column = 0; column < 64; column++) {
                    int bx = x + (column & 7), bz = z + (column >> 3);
                    tops[column] = level.m_141937_() - 1;
                    LevelChunk chunk = level.m_7726_().m_7131_(bx >> 4, bz >> 4);
                    double dx = bx + .5 - cast.center.f_82479_, dz = bz + .5 - cast.center.f_82481_;
                    double horizontal = dx * dx + dz * dz;
                    // Columns in unloaded chunks, outside the cast radius, or within 10 blocks
                    // horizontally of the centre keep their below-world top.
                    if (chunk == null || horizontal > cast.radius * cast.radius || horizontal <= 10 * 10) continue;
                    // Upper surface of the cast sphere at this column. Example: centre y 64,
                    // radius 20 and horizontal distance squared 144 give floor(64 + 16 - 0.5) =
                    // 79.
                    int sphere = (int) Math.floor(cast.center.f_82480_ + Math.sqrt(cast.radius * cast.radius - horizontal) - .5);
                    // Column top: the lower of the dome ceiling and the world surface
                    tops[column] = Math.min(sphere, Math.min(level.m_151558_() - 1,
                            chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, bx, bz)));
                    highest = Math.max(highest, tops[column]);
                }
                baseY = highest - 3; // The first bite covers the top four layers
            }
            // A pending retry holds back the step down, so that position is still read against the
            // old baseY.
            if (voxel >= 256 && pending < 0) {
                finishBite(level);
                baseY -= 4; // Step down a full bite height so no layer is skipped
                voxel = 0;
            }
            // Done once even the bite's top layer is below the higher of the cast floor and the
            // world's minimum height.
            if (baseY + 3 < Math.max(cast.floorY, level.m_141937_())) { done = true; return null; }

            /* Each column is visited top layer first; a retried position takes priority. */
            int index = pending >= 0 ? pending : (voxel >> 2) | ((3 - (voxel & 3)) << 6);
            if (pending >= 0) {
                pending = -1;
            } else {
                voxel++;
            }
            int column = index & 63, y = baseY + (index >> 6), bx = x + (column & 7), bz = z + (column >> 3);
            // Positions out of range return null, and the voxel is still used up.
            if (y > tops[column] || y < cast.floorY || y < level.m_141937_()) return null;
            LevelChunk chunk = level.m_7726_().m_7131_(bx >> 4, bz >> 4);
            // An unloaded chunk or an all-air section returns null without reading the block.
            if (chunk == null || chunk.m_183278_(chunk.m_151564_(y)).m_188008_()) return null;
            return new BlockPos(bx, y, bz);
        }
    }

    private void sample(ServerLevel level, Vec3 at) {
        cloudSamples++;
        // A sample within 6 blocks of an existing cloud (squared distance under 36) is dropped.
        for (Vec3 old : clouds) if (old.m_82557_(at) < 36) return;
        if (clouds.size() < 6) clouds.add(at);
        else if (level.f_46441_.m_188503_(Math.max(1, cloudSamples / 8)) == 0)
            clouds.set(level.f_46441_.m_188503_(clouds.size()), at); // Replace a random cloud, less often as samples grow
    }

    /** Sends queued ruptures and dust, adds removed blocks to the owner's dust and syncs the dust overlay. */
    public void finishTick(ServerLevel level, Entity owner) {
        // With no owner, the queued ruptures and the change count are kept for a later call.
        if (owner == null) return;
        for (PacketShrineRupture rupture : ruptures)
            for (ServerPlayer player : level.m_6907_())
                if (Vec3.m_82512_(rupture.origin()).m_82557_(player.m_20182_()) < 144 * 144)
                    ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), rupture);
        ruptures.clear();
        CompoundTag data = owner.getPersistentData();
        if (changed > 0) { // 1024 removed blocks add one unit of dust
            // Example: 512 removals this tick add 0.5.
            data.m_128347_("dust_amount", Math.min(200.0, data.m_128459_("dust_amount") + changed / 1024.0));
            changed = 0;
        }
        // Clouds build up over as many as four ticks and are sent and cleared together.
        if (level.m_46467_() % 4 == 0 && !clouds.isEmpty()) {
            for (ServerPlayer player : level.m_6907_()) {
                List<Vec3> ownClouds = clouds.stream()
                        .filter(cloud -> cloud.m_82557_(player.m_20182_()) < 160 * 160).toList();
                if (ownClouds.isEmpty()) continue;
                // The last packet argument is true only when the owner's skill value is exactly
                // 107.
                if (level.m_46469_().m_46207_(JslopGamerules.SHRINE_VISUAL)) {
                    ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            new PacketShrineDust(
                                    level.m_46472_().m_135782_(), cast.shrine, ownClouds,
                                    level.f_46441_.m_188505_(),
                                    data.m_128459_("skill") == 107.0));
                    continue;
                }
                // When the visual gamerule is off, the server sends two particle bursts per nearby
                // cloud straight to this player.
                for (Vec3 cloud : ownClouds) {
                    level.m_8624_(player, ParticleTypes.f_123796_, true, cloud.f_82479_,
                            cloud.f_82480_, cloud.f_82481_, 3, 2, 1, 2, .12);
                    level.m_8624_(player, ParticleTypes.f_123783_, true, cloud.f_82479_,
                            cloud.f_82480_, cloud.f_82481_, 5, 4, 2, 4, .05);
                }
            }
            clouds.clear();
            cloudSamples = 0;
        }
        // Dust from 0 to 200 maps to 0 to 10 bars. Example: 47 dust gives round(2.35) = 2.
        int meter = (int) Math.round(Math.max(0, Math.min(200, data.m_128459_("dust_amount"))) / 20);
        // The meter is checked every tenth tick and synced only when the bar count changes.
        if (level.m_46467_() % 10 != 0 || meter == lastMeter) return;
        lastMeter = meter;
        owner.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(vars -> {
            vars.OVERLAY1 = "DUST";
            // Formatting codes draw the filled bars as bold dark red squares and the rest of the
            // ten as grey.
            vars.OVERLAY2 = "§l§4" + "■".repeat(meter) + "§r§7" + "■".repeat(10 - meter);
            vars.syncPlayerVariables(owner);
        });
    }
}

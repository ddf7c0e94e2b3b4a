/*
 * Scoped, per-thread override of random-spread structure placement. enter gathers every
 * random-spread structure set whose structures StructureTerrain allows and installs them as the
 * thread's active context. close restores whatever context was active before, so scopes nest and
 * suit try-with-resources. While a scope is active, spacing and separation return tightened grid
 * sizes. hasClearance decides whether a candidate start chunk may generate by building its
 * bounding box and comparing it against nearby candidates of every tracked placement, ranked by a
 * hashed priority and a two-bit tier. Built boxes are cached per level in a bounded LRU map of
 * futures, so threads asking for the same site share one build.
 */
package com.obsadex.jujutsuslop.progression;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class ProgressionStructureDensity implements AutoCloseable {
    /**
     * Block margin added on each side of two boxes before they are tested for overlap.
     */
    public static final int LANDSCAPE_GAP = 40;
    /**
     * Chunk radius around a candidate within which other candidates are examined.
     */
    private static final int SEARCH_CHUNKS = 20;

    private record Entry(String id, List<Structure> structures) {
    }

    private record Context(
            ServerLevel world,
            ChunkGeneratorStructureState state,
            ChunkGenerator generator,
            StructureTemplateManager templates,
            Map<RandomSpreadStructurePlacement, Entry> placements,
            SiteCache cache) {
    }

    /**
     * Includes generator and seed, so different generators or seeds sharing one level's cache
     * never collide.
     */
    private record SiteKey(ChunkGenerator generator, long seed,
                           RandomSpreadStructurePlacement placement, int x, int z) {
    }

    /**
     * A null box means no structure in the set could start at that chunk.
     */
    private record Site(BoundingBox bounds) {
        boolean valid() {
            return bounds != null;
        }
    }

    private static final Site INVALID = new Site(null);

    /**
     * Access-ordered LinkedHashMap (third constructor argument true), so once it exceeds 4096
     * entries the least recently used site is evicted. It is not synchronized itself, so site
     * locks on it.
     */
    private static final class SiteCache
            extends LinkedHashMap<SiteKey, CompletableFuture<Site>> {
        SiteCache() {
            super(128, 0.75F, true);
        }

        @Override
        protected boolean removeEldestEntry(
                Map.Entry<SiteKey, CompletableFuture<Site>> eldest) {
            return size() > 4096;
        }
    }

    /**
     * Weak keys let a level's cache be dropped once the level is unreachable.
     */
    private static final Map<ServerLevel, SiteCache> CACHES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static final ThreadLocal<Context> ACTIVE = new ThreadLocal<>();

    /**
     * Field initializers run before the constructor body, so this captures the enclosing scope's
     * context before ACTIVE is replaced.
     */
    private final Context before = ACTIVE.get();

    private ProgressionStructureDensity(Context context) {
        ACTIVE.set(context);
    }

    public static ProgressionStructureDensity enter(ServerLevel world,
                                                    ChunkGeneratorStructureState state) {
        // A null world passes null generator and templates through.
        return enter(world, state, world == null ? null : world.m_7726_().m_8481_(),
                world == null ? null : world.m_215082_());
    }

    public static ProgressionStructureDensity enter(ServerLevel world,
                                                    ChunkGeneratorStructureState state,
                                                    ChunkGenerator generator,
                                                    StructureTemplateManager templates) {
        // Keyed by identity because callers look placements up by the instance they hold, passed
        // as Object.
        Map<RandomSpreadStructurePlacement, Entry> placements = new IdentityHashMap<>();
        // When StructureTerrain is disabled the map stays empty, so active is false and spacing
        // and hasClearance fall back to original behaviour.
        if (StructureTerrain.enabled(world)) {
            for (Holder<StructureSet> holder : state.m_255252_()) {
                StructureSet set = holder.m_203334_();
                // A set is tracked only if it uses random spread, is non-empty and every one of
                // its structures is allowed.
                if (set.f_210004_() instanceof RandomSpreadStructurePlacement random
                        && !set.f_210003_().isEmpty()
                        && set.f_210003_().stream().allMatch(
                        entry -> StructureTerrain.allowed(entry.f_210026_().m_203334_(),
                                world.m_9598_()))) {
                    List<Structure> structures = set.f_210003_().stream()
                            .map(entry -> entry.f_210026_().m_203334_()).toList();
                    // Prefers the set's registry key. An unkeyed set is named by its structure ids
                    // sorted and comma-joined, so "b" and "a" become "a,b" deterministically.
                    String id = holder.m_203543_()
                            .map(key -> key.m_135782_().toString())
                            .orElseGet(() -> set.f_210003_().stream()
                                    .map(entry -> entry.f_210026_()
                                            .m_203543_().orElseThrow()
                                            .m_135782_().toString())
                                    .sorted()
                                    .reduce((left, right) -> left + "," + right)
                                    .orElseThrow());
                    placements.put(random, new Entry(id, structures));
                }
            }
        }

        // Without a world, the scope gets a private cache that is not shared with anything.
        SiteCache cache = world == null ? new SiteCache()
                : CACHES.computeIfAbsent(world, ignored -> new SiteCache());
        return new ProgressionStructureDensity(
                new Context(world, state, generator, templates, placements, cache));
    }

    public static boolean active(Object registered) {
        Context context = ACTIVE.get();
        return context != null && context.placements.containsKey(registered);
    }

    /**
     * Listed sets get fixed spacings. Others take 40% of the original, rounded, with a floor of 9.
     * For example, 32 becomes 13, and 20 becomes 8, which is raised to 9.
     */
    public static int spacing(Object registered, int original) {
        Context context = ACTIVE.get();
        Entry entry = context == null ? null : context.placements.get(registered);
        if (entry == null) {
            return original;
        }

        return switch (entry.id) {
            case "jujutsucraft:graveyard_1",
                    "jujutsucraft:graveyard_2",
                    "jujutsucraft:gate_1",
                    "jujutsucraft:wooden_temple" -> 27;
            case "jujutsucraft:temple_tower" -> 32;
            case "jujutsucraft:house_zenin",
                    "jujutsucraft:school_1" -> 36;
            default -> Math.max(9, (int) Math.round(original * 0.4D));
        };
    }

    /**
     * Never exceeds a third of the tightened spacing. For a graveyard set with spacing 27 and
     * original separation 8, this is min(9, 3) = 3.
     */
    public static int separation(Object registered, int original, int originalSpacing) {
        return Math.min(spacing(registered, originalSpacing) / 3,
                (int) Math.round(original * 0.4D));
    }

    private record Candidate(
            RandomSpreadStructurePlacement placement,
            int x,
            int z,
            long priority,
            int tier,
            String id) {
    }

    /**
     * The tier is the low two bits of priority, 0 to 3. A lower tier outranks a higher one.
     */
    private static Candidate candidate(RandomSpreadStructurePlacement placement,
                                       long seed, int x, int z, String id) {
        long priority = priority(seed, x, z, id);
        return new Candidate(placement, x, z, priority, (int) (priority & 3L), id);
    }

    /**
     * Untracked placements and threads without a scope are always cleared. Each call starts a
     * fresh memo.
     */
    public static boolean hasClearance(RandomSpreadStructurePlacement placement,
                                       long seed, int x, int z) {
        Context context = ACTIVE.get();
        if (context == null || !context.placements.containsKey(placement)) {
            return true;
        }
        return admitted(candidate(placement, seed, x, z,
                        context.placements.get(placement).id),
                context, new HashMap<>());
    }

    // A candidate is rejected when a higher-ranked nearby site overlaps it within the landscape gap.
    private static boolean admitted(Candidate current, Context context,
                                    Map<Candidate, Boolean> memo) {
        // The memo holds verdicts for one query, so candidates reached through several neighbours
        // are judged only once.
        Boolean cached = memo.get(current);
        if (cached != null) {
            return cached;
        }

        Site site = site(current, context);
        // A chunk where nothing can actually start is never admitted.
        if (!site.valid()) {
            memo.put(current, false);
            return false;
        }

        long seed = context.state.m_254887_();
        for (Map.Entry<RandomSpreadStructurePlacement, Entry> neighbors
                : context.placements.entrySet()) {
            RandomSpreadStructurePlacement placement = neighbors.getKey();
            int spacing = placement.m_205003_();
            // Region indices covering the search window. With x = 50 and spacing 27, floorDiv(30,
            // 27) = 1 and floorDiv(70, 27) = 2, so regions 1 and 2 are scanned.
            int minX = Math.floorDiv(current.x - SEARCH_CHUNKS, spacing);
            int maxX = Math.floorDiv(current.x + SEARCH_CHUNKS, spacing);
            int minZ = Math.floorDiv(current.z - SEARCH_CHUNKS, spacing);
            int maxZ = Math.floorDiv(current.z + SEARCH_CHUNKS, spacing);
            for (int regionX = minX; regionX <= maxX; regionX++) {
                for (int regionZ = minZ; regionZ <= maxZ; regionZ++) {
                    // Asks the neighbouring placement for its candidate chunk in the region whose
                    // corner is regionX * spacing, regionZ * spacing.
                    ChunkPos pos = placement.m_227008_(seed, regionX * spacing,
                            regionZ * spacing);
                    // Skips the current candidate itself.
                    if (placement == current.placement
                            && pos.f_45578_ == current.x && pos.f_45579_ == current.z) {
                        continue;
                    }
                    // Widening to long keeps the subtraction from overflowing near the integer
                    // limits.
                    if (Math.abs((long) pos.f_45578_ - current.x) > SEARCH_CHUNKS
                            || Math.abs((long) pos.f_45579_ - current.z) > SEARCH_CHUNKS) {
                        continue;
                    }

                    Candidate neighbor = candidate(placement, seed, pos.f_45578_,
                            pos.f_45579_, neighbors.getValue().id);
                    // A neighbour in a higher tier can never block this candidate.
                    if (neighbor.tier > current.tier) {
                        continue;
                    }
                    // Tie-break order is unsigned priority, then id, then x, then z.
                    int rank = Long.compareUnsigned(neighbor.priority, current.priority);
                    if (rank == 0) {
                        rank = neighbor.id.compareTo(current.id);
                    }
                    if (rank == 0) {
                        rank = Integer.compare(pos.f_45578_, current.x);
                    }
                    if (rank == 0) {
                        rank = Integer.compare(pos.f_45579_, current.z);
                    }
                    // Within one tier, only neighbours ranking strictly lower are considered. Of
                    // two overlapping same-tier sites, the one with the higher priority yields.
                    if (neighbor.tier == current.tier && rank >= 0) {
                        continue;
                    }

                    Site nearby = site(neighbor, context);
                    // A same-tier neighbour blocks directly. A lower-tier neighbour blocks only if
                    // it is itself admitted, so a rejected site does not suppress others. The
                    // recursion always moves to a strictly lower tier, so it is at most three
                    // levels deep.
                    if (nearby.valid()
                            && conflicts(site.bounds, nearby.bounds)
                            && (neighbor.tier == current.tier
                            || admitted(neighbor, context, memo))) {
                        memo.put(current, false);
                        return false;
                    }
                }
            }
        }

        memo.put(current, true);
        return true;
    }

    private static boolean conflicts(BoundingBox left, BoundingBox right) {
        // Only two axes are compared, each widened by LANDSCAPE_GAP, and long arithmetic avoids
        // overflow. One box ending at 100 conflicts with another starting at 140, but not with one
        // starting at 141.
        return left.m_162395_() - (long) LANDSCAPE_GAP <= right.m_162399_()
                && left.m_162399_() + (long) LANDSCAPE_GAP >= right.m_162395_()
                && left.m_162398_() - (long) LANDSCAPE_GAP <= right.m_162401_()
                && left.m_162401_() + (long) LANDSCAPE_GAP >= right.m_162398_();
    }

    private static Site site(Candidate candidate, Context context) {
        SiteKey key = new SiteKey(context.generator, context.state.m_254887_(),
                candidate.placement, candidate.x, candidate.z);
        CompletableFuture<Site> pending;
        boolean owner = false;
        // The first thread to miss on a key inserts a future and becomes its owner. Later threads
        // find that future and wait on it.
        synchronized (context.cache) {
            pending = context.cache.get(key);
            if (pending == null) {
                pending = new CompletableFuture<>();
                context.cache.put(key, pending);
                owner = true;
            }
        }
        if (!owner) {
            // Blocks until the owner finishes. If the owner failed, join throws.
            return pending.join();
        }

        try {
            Site result = buildSite(candidate, context);
            pending.complete(result);
            return result;
        } catch (RuntimeException | Error failure) {
            // Waiters see the failure, and the entry is removed so a later call retries. Using
            // remove with the future leaves any newer entry alone.
            pending.completeExceptionally(failure);
            synchronized (context.cache) {
                context.cache.remove(key, pending);
            }
            throw failure;
        }
    }

    private static Site buildSite(Candidate candidate, Context context) {
        ServerLevel world = context.world;
        // Marks this thread as generating for the world during the build, then restores the
        // previous marker in finally.
        ServerLevel previous = StructureTerrain.GENERATING.get();
        StructureTerrain.GENERATING.set(world);
        Site result = INVALID;

        try {
            // Exposes only the world's height range to the structure builder.
            LevelHeightAccessor heights = new LevelHeightAccessor() {
                @Override
                public int m_141937_() {
                    return world.m_141937_();
                }

                @Override
                public int m_141928_() {
                    return world.m_141928_();
                }
            };

            // The site box is the union of the boxes of every structure in the set that yields a
            // valid start. If none does, it stays INVALID.
            for (Structure structure : context.placements.get(candidate.placement).structures) {
                StructureStart start = structure.m_226596_(
                        world.m_9598_(),
                        context.generator,
                        context.generator.m_62218_(),
                        context.state.m_255046_(),
                        context.templates,
                        context.state.m_254887_(),
                        new ChunkPos(candidate.x, candidate.z),
                        0,
                        heights,
                        structure.m_226559_()::m_203333_);
                if (!start.m_73603_()) {
                    continue;
                }

                BoundingBox bounds = start.m_73601_();
                if (result.valid()) {
                    BoundingBox previousBounds = result.bounds;
                    bounds = new BoundingBox(
                            Math.min(previousBounds.m_162395_(), bounds.m_162395_()),
                            Math.min(previousBounds.m_162396_(), bounds.m_162396_()),
                            Math.min(previousBounds.m_162398_(), bounds.m_162398_()),
                            Math.max(previousBounds.m_162399_(), bounds.m_162399_()),
                            Math.max(previousBounds.m_162400_(), bounds.m_162400_()),
                            Math.max(previousBounds.m_162401_(), bounds.m_162401_()));
                }
                result = new Site(bounds);
            }
        } finally {
            if (previous == null) {
                StructureTerrain.GENERATING.remove();
            } else {
                StructureTerrain.GENERATING.set(previous);
            }
        }
        return result;
    }

    /**
     * Mixes seed, chunk coordinates and the id's hash, then applies the SplitMix64 finaliser. The
     * same inputs always rank the same on any thread or run.
     */
    private static long priority(long seed, int x, int z, String id) {
        long value = seed
                ^ x * 341873128712L
                ^ z * 132897987541L
                ^ id.hashCode();
        value = (value ^ (value >>> 30)) * 0xbf58_476d_1ce4_e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d0_49bb_1331_11ebL;
        return value ^ (value >>> 31);
    }

    @Override
    public void close() {
        if (before == null) {
            ACTIVE.remove();
        } else {
            ACTIVE.set(before);
        }
    }
}

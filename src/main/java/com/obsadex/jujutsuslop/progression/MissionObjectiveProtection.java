/*
 * Protects blocks written while building a mission instance and restores them over time. build
 * puts a capture on the current thread, and every position that blocksChange sees during the
 * action is collected. Afterwards, each collected position's final block state and block-entity
 * tag are saved into a per-plot Site, grouped per level in SITES. Later, blocksChange refuses
 * differing writes to saved positions, and the explosion and break handlers drop or cancel them
 * through protectedAt. At each level tick's end, repair rewrites drifted blocks. The repair and
 * domain-edit thread flags let their own writes pass every check.
 */
package com.obsadex.jujutsuslop.progression;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;

import net.mcreator.jujutsucraft.entity.DomainExpansionEntityEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Keeps blocks placed while building a mission instance from being changed by explosions,
 *  breaking or other level writes, and restores them over time.
 *
 *  Every placement made inside {@link #build} is captured; the resulting block state and
 *  block-entity data are recorded and checked against later candidate state changes.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class MissionObjectiveProtection {
    /**
     * BlockState is compared by reference here and in repair, which works because Minecraft shares
     * one instance per distinct state. blockEntity is null when the position had no block entity
     * at capture time.
     */
    private record Saved(BlockState state, CompoundTag blockEntity) {}

    /** Protected blocks grouped by plot, repaired round-robin from a cursor. */
    private static final class Site {
        final Long2ObjectOpenHashMap<Saved> blocks = new Long2ObjectOpenHashMap<>();
        /**
         * positions is a snapshot of the blocks keys, rebuilt by build. cursor is the next index
         * repair visits, and it wraps to 0.
         */
        long[] positions = new long[0];
        int cursor;
    }

    /**
     * The outer map is keyed by level identity, and the inner map by the plot value from
     * MissionInstances.partition.
     */
    private static final Map<ServerLevel, Long2ObjectOpenHashMap<Site>> SITES = new IdentityHashMap<>();

    private static Site site(final ServerLevel level, final long packed) {
        final var plots = SITES.get(level);
        // Returns null when the level or the plot holding this packed position has nothing
        // recorded.
        return plots == null ? null : plots.get(MissionInstances.partition(BlockPos.m_122022_(packed)));
    }

    private record Capture(ServerLevel level, LongOpenHashSet positions) {}
    private static final ThreadLocal<Capture> CAPTURE = new ThreadLocal<>();
    /**
     * REPAIR is true only inside the private repair, so its own restoring writes are not refused.
     */
    private static final ThreadLocal<Boolean> REPAIR = ThreadLocal.withInitial(() -> false);

    /** While positive, block edits on this thread come from domain systems and bypass
     *  protection. */
    private static final ThreadLocal<Integer> DOMAIN_EDIT = ThreadLocal.withInitial(() -> 0);

    public static void enterDomainEdit() { DOMAIN_EDIT.set(DOMAIN_EDIT.get() + 1); }

    /**
     * Nested enter calls need as many leave calls. Once the depth falls to zero or below, the
     * thread-local is cleared, so an extra leave cannot make it negative.
     */
    public static void leaveDomainEdit() {
        final int depth = DOMAIN_EDIT.get() - 1;
        if (depth <= 0) DOMAIN_EDIT.remove();
        else DOMAIN_EDIT.set(depth);
    }

    /** True while a domain entity, or any entity under the domain expansion effect, is present.
     *  Repairs wait meanwhile. */
    private static boolean domainOccupies(final ServerLevel level) {
        for (final var entity : level.m_8583_()) {
            // Removed entities are skipped so that a despawned domain entity does not keep
            // blocking repairs.
            if (entity.m_213877_()) continue;
            if (entity instanceof DomainExpansionEntityEntity) return true;
            if (entity instanceof LivingEntity living && living.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) return true;
        }
        return false;
    }

    public static boolean blocksChange(final Level level, final BlockPos pos, final BlockState next) {
        if (!(level instanceof ServerLevel server) || REPAIR.get() || DOMAIN_EDIT.get() > 0) return false;
        final var capture = CAPTURE.get();
        // During a capture on this same level, each write is recorded and allowed. A capture for
        // another level falls through to the normal check.
        if (capture != null && capture.level() == server) { capture.positions().add(pos.m_121878_()); return false; }
        final var site = site(server, pos.m_121878_());
        final var expected = site == null ? null : site.blocks.get(pos.m_121878_());
        // A write is refused only when the position is saved and the new state differs. Rewriting
        // the saved state, or writing anywhere unsaved, is allowed.
        return expected != null && expected.state() != next;
    }

    public static boolean protectedAt(final Level level, final BlockPos pos) {
        // Unlike blocksChange, an active capture on any level turns protection off here.
        if (!(level instanceof ServerLevel server) || REPAIR.get() || DOMAIN_EDIT.get() > 0 || CAPTURE.get() != null) return false;
        final var site = site(server, pos.m_121878_());
        return site != null && site.blocks.containsKey(pos.m_121878_());
    }

    public static void build(final ServerLevel level, final Runnable action) {
        // In levels that are not mission instances, the action runs and nothing is recorded.
        if (!MissionInstances.isInstance(level.m_46472_())) { action.run(); return; }
        final var previous = CAPTURE.get();
        // A nested build for the same level joins the outer capture, and the outer finally records
        // everything.
        if (previous != null && previous.level() == level) { action.run(); return; }
        final var capture = new Capture(level, new LongOpenHashSet());
        CAPTURE.set(capture);
        try { action.run(); }
        finally {
            // The finally block runs even if the action throws, so positions written before the
            // failure are still saved.
            if (previous == null) CAPTURE.remove(); else CAPTURE.set(previous);
            final var plots = SITES.computeIfAbsent(level, l -> new Long2ObjectOpenHashMap<>());
            final var touched = new HashSet<Site>();
            for (final long packed : capture.positions()) {
                final BlockPos pos = BlockPos.m_122022_(packed);
                final var be = level.m_7702_(pos);
                final var site = plots.computeIfAbsent(MissionInstances.partition(pos), k -> new Site());
                touched.add(site);
                // The state is read after the whole action, so a position written several times
                // keeps its last state. Building the same position again overwrites its record.
                site.blocks.put(packed, new Saved(level.m_8055_(pos), be == null ? null : be.m_187480_()));
            }
            // Only the touched sites get a fresh snapshot and a cursor reset to 0.
            for (final var site : touched) { site.positions = site.blocks.keySet().toLongArray(); site.cursor = 0; }
        }
    }

    /** Restores up to {@code budget} recorded blocks and their block-entity data per site,
     *  unless a domain is active in the level. */
    public static void repair(final ServerLevel level, final int budget) {
        final var plots = SITES.get(level);
        if (plots == null || plots.isEmpty()) return;
        if (domainOccupies(level)) return;
        for (final var site : plots.values()) repair(level, site, budget);
    }

    private static void repair(final ServerLevel level, final Site site, final int budget) {
        if (site.positions.length == 0) return;
        REPAIR.set(true);
        try {
            // The count is capped at the snapshot length, so a position is visited at most once
            // per call. For example, 3000 positions with a budget of 1024 take three ticks per
            // full cycle: 1024, 1024, then the last 952 plus 72 after wrapping.
            for (int n = 0; n < Math.min(budget, site.positions.length); n++) {
                final long key = site.positions[site.cursor++];
                if (site.cursor == site.positions.length) site.cursor = 0;
                final BlockPos pos = BlockPos.m_122022_(key);
                // An unloaded position is skipped but still uses up budget.
                if (!level.m_46805_(pos)) continue;
                final var expected = site.blocks.get(key);
                // Flag 2 sends the change to clients.
                if (level.m_8055_(pos) != expected.state()) level.m_7731_(pos, expected.state(), 2);
                if (expected.blockEntity() != null) {
                    final var be = level.m_7702_(pos);
                    // A fresh save is compared with the stored tag, and a copy is loaded so that
                    // the block entity never holds the saved tag itself.
                    if (be != null && !be.m_187480_().equals(expected.blockEntity())) {
                        be.m_142466_(expected.blockEntity().m_6426_());
                        be.m_6596_();
                        level.m_7260_(pos, expected.state(), expected.state(), 2);
                    }
                }
            }
        } finally { REPAIR.remove(); }
    }

    @SubscribeEvent
    public static void explosion(final ExplosionEvent.Detonate event) {
        // Protected positions are taken out of the explosion's list, so the rest of the blast
        // still goes ahead.
        event.getAffectedBlocks().removeIf(pos -> protectedAt(event.getLevel(), pos));
    }

    @SubscribeEvent
    public static void breakBlock(final BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof Level level && protectedAt(level, event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void tick(final TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        // Runs once per server level, at the end phase only.
        repair(level, 1024);
    }

    @SubscribeEvent
    public static void unload(final LevelEvent.Unload event) { SITES.remove(event.getLevel()); }

    @SubscribeEvent
    public static void stop(final ServerStoppedEvent event) { SITES.clear(); }

    /**
     * Forgets every site of the level, for example when an instance is torn down.
     */
    public static void release(final ServerLevel level) { SITES.remove(level); }

    /** Forgets the protected blocks of one plot, so it is no longer repaired. */
    public static void release(final ServerLevel level, final long plot) {
        final var plots = SITES.get(level);
        if (plots != null) plots.remove(plot);
    }

    private MissionObjectiveProtection() {}
}

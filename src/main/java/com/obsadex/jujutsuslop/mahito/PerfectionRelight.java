/*
 * Client-tick queue of packed block positions. On each tick's END phase, up to 512 of them are
 * passed to the level's m_7260_ with flag 8, using the block's current state as both old and new.
 * Scheduling for a different level drops anything still queued for the previous one. The level
 * reference is cleared once the queue drains, so ticks do no work until the next schedule.
 */
package com.obsadex.jujutsuslop.mahito;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * After a Perfection scene ends, the blocks it covered are re-sent to the renderer in batches so
 * their lighting and meshes come back without a stall.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class PerfectionRelight {
    private static final int PER_TICK = 512;
    private static final LongArrayFIFOQueue PENDING = new LongArrayFIFOQueue();
    private static Level level;

    public static void schedule(Level target, long[] positions) {
        // This is a reference comparison: a different Level object, even for the same dimension,
        // discards the pending positions.
        if (target != level) PENDING.clear();
        level = target;
        for (long p : positions) PENDING.enqueue(p);
    }

    public static void clear() {
        PENDING.clear();
        level = null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || level == null) return;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // For example, 1300 queued positions take three ticks: 512, then 512, then 276.
        for (int i = 0; i < PER_TICK && !PENDING.isEmpty(); i++) {
            cursor.m_122188_(PENDING.dequeueLong());
            BlockState state = level.m_8055_(cursor);
            level.m_7260_(cursor, state, state, 8);
        }
        // Clearing the level here also makes the next schedule call keep nothing stale from this
        // batch.
        if (PENDING.isEmpty()) level = null;
    }

    private PerfectionRelight() {}
}

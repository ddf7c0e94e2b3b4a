package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketSyncRefinementData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/**
 * Persistent store for domain refinement progression stats.
 *
 * refinement_points_available – refinement points banked but not yet spent
 * domain_refinement           – total levels spent so far; caps at MAX_REFINEMENT
 *
 * Granting flow:
 *   1. A source calls grantRefinementPoints().
 *   2. Server adds the amount to the available points.
 *   3. trySpendPoint() is called to spend one.
 *   4. If available > 0 and domain_refinement < MAX_REFINEMENT, one point is
 *      consumed: available−1, domain_refinement+1, both synced to client.
 */
public class RefinementPoints {

    // ── NBT keys ──────────────────────────────────────────────────────────────
    public static final String KEY_AVAILABLE = "refinement_points_available";
    public static final String KEY_SPENT     = "domain_refinement";

    /** Upper bound on how many points can be banked. */
    public static final int MAX_AVAILABLE = Integer.MAX_VALUE;

    /** Hard ceiling on total domain refinement levels. */
    public static final int MAX_REFINEMENT = 50;

    // ── Mutations ─────────────────────────────────────────────────────────────

    /**
     * Grant {@code amount} refinement points to the player, notify them and
     * sync the new total to the client.
     */
    public static void grantRefinementPoints(ServerPlayer player, int amount) {
        CompoundTag data = player.getPersistentData();
        // Counts are stored as doubles and cast back to int when read.
        int current = (int) data.m_128459_(KEY_AVAILABLE);
        int newTotal = current + amount;
        data.m_128347_(KEY_AVAILABLE, (double) newTotal);
        player.m_5661_(Component.m_237110_(
                "message.jujutsuslop.point_earned", newTotal), true);
        JujutsuSlop.LOGGER.debug("Granted {} point(s) to {}. Available: {}",
                amount, player.m_7755_().getString(), newTotal);
        // Syncs after every grant, even when the amount is zero.
        sync(player);
    }

    /**
     * Spend one point if the player has any available and is not already at
     * MAX_REFINEMENT.
     *
     * The domain_refinement value is incremented by 1 on success.
     * Syncs to the client only when a point was actually spent.
     */
    public static void trySpendPoint(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        int available  = (int) data.m_128459_(KEY_AVAILABLE);
        int refinement = (int) data.m_128459_(KEY_SPENT);

        // With no banked point, nothing is written and nothing is synced.
        if (available < 1) return;

        // At the cap the point stays banked instead of being consumed.
        if (refinement >= MAX_REFINEMENT) {
            JujutsuSlop.LOGGER.debug("{} is at the refinement cap ({}) — point not spent.",
                    player.m_7755_().getString(), MAX_REFINEMENT);
            return;
        }

        // Both values are written before the sync below, so the client receives the pair from the
        // same state.
        data.m_128347_(KEY_AVAILABLE,  (double)(available - 1));
        data.m_128347_(KEY_SPENT,      (double)(refinement + 1));

        JujutsuSlop.LOGGER.debug("{} spent a point. Refinement: {}/{}, Available: {}",
                player.m_7755_().getString(),
                refinement + 1, MAX_REFINEMENT, available - 1);

        sync(player);
    }

    // ── Network sync ──────────────────────────────────────────────────────────

    public static void sync(ServerPlayer player) {
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncRefinementData(
                        getAvailable(player),
                        getRefinement(player)
                ));
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    /** Points banked but not yet spent. */
    public static int getAvailable(Player player) {
        // The cast drops any fractional part of the stored double.
        return (int) player.getPersistentData().m_128459_(KEY_AVAILABLE);
    }

    /** Total domain refinement levels spent so far. */
    public static int getRefinement(Player player) {
        return (int) player.getPersistentData().m_128459_(KEY_SPENT);
    }
}

package com.obsadex.jujutsuslop;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Shared currency-exchange rule: {@link #RATE} points of one exchangeable
 * currency produce 1 point of another.
 */
public final class PointExchange {
    private PointExchange() {}

    // --- Exchangeable currencies --------------------------------------------
    public static final int AJP = 0;
    public static final int RCT = 1;
    public static final int BF = 2;
    public static final int REFINEMENT = 3;
    /**
     * Upper bound for valid currency indices; exchange rejects anything at or above it.
     */
    public static final int COUNT = 4;

    /** 2 exchangeable points per 1 target point, every direction. */
    public static final int RATE = 2;

    /** Server-side safety bound per request. */
    public static final int MAX_PER_EXCHANGE = 100_000;

    public static final String[] NAMES = {
            "Advanced Jujutsu Points",
            "RCT Experience",
            "BF Experience",
            "Refinement Points",
    };

    public static final String[] SHORT = {"AJP", "RCT EXP", "BF EXP", "REFINEMENT"};

    /** Current balance of the given currency on this player. */
    public static long balance(ServerPlayer player, int currency) {
        CompoundTag t = player.getPersistentData();
        return switch (currency) {
            // AJP and refinement are stored as doubles and truncated here, while RCT and BF are
            // stored as ints.
            case AJP -> (long) t.m_128459_("advtech_points_available");
            case RCT -> t.m_128451_("rct_exp");
            case BF -> t.m_128451_("bf_exp");
            case REFINEMENT -> (long) t.m_128459_("refinement_points_available");
            default -> 0L;
        };
    }

    /**
     * Overwrite a currency balance (clamped into int range) and push the
     * matching sync packet.
     */
    private static void set(ServerPlayer player, int currency, long value) {
        CompoundTag t = player.getPersistentData();
        // Stored balances are ints, so the long result is pinned to 0..Integer.MAX_VALUE before
        // writing; a negative value becomes 0.
        int clamped = (int) Math.max(0, Math.min(Integer.MAX_VALUE, value));
        switch (currency) {
            case AJP -> {
                // AJP and refinement are written back as doubles to match how they are read.
                t.m_128347_("advtech_points_available", clamped);
                AdvTechPoints.sync(player);
            }
            case RCT -> {
                t.m_128405_("rct_exp", clamped);
                RctPoints.sync(player);
            }
            case BF -> {
                t.m_128405_("bf_exp", clamped);
                BlackFlashPoints.sync(player);
            }
            case REFINEMENT -> {
                t.m_128347_("refinement_points_available", clamped);
                RefinementPoints.sync(player);
            }
        }
    }

    /**
     * Perform an exchange. Returns the amount of {@code to} actually granted
     * (0 on any rejection). Rejections: invalid or equal currencies, amount
     * outside [1, {@link #MAX_PER_EXCHANGE}], insufficient {@code from}
     * balance, or no room left below int max in {@code to}.
     */
    public static int exchange(ServerPlayer player, int from, int to, int amount) {
        if (from < 0 || from >= COUNT || to < 0 || to >= COUNT || from == to) return 0;
        if (amount < 1 || amount > MAX_PER_EXCHANGE) return 0;

        // Computed in long so amount × RATE cannot overflow; at most 100,000 × 2 = 200,000.
        long cost = (long) amount * RATE;
        long have = balance(player, from);
        if (have < cost) return 0;

        // Headroom below int max in the target; granting more than this would be clamped and lose
        // points.
        long room = (long) Integer.MAX_VALUE - balance(player, to);
        if (room < amount) return 0;

        set(player, from, have - cost);
        set(player, to, balance(player, to) + amount);
        JujutsuSlop.LOGGER.debug("{} exchanged {} {} for {} {}.",
                player.m_7755_().getString(), cost, SHORT[from], amount, SHORT[to]);
        // Returns the requested amount; with RATE 2, exchanging 10 costs 20 of the source.
        return amount;
    }
}

package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketSyncRctData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * Reverse Cursed Technique progression, stored on player persistent data.
 *
 * <p>Key layout:
 * <ul>
 *   <li>{@code rct_exp}: accumulated RCT experience points.</li>
 *   <li>{@code rct_exp_accumulator}: restored health not yet converted;
 *       every {@link #HEALING_PER_EXP} restored health commits one exp point
 *       and the remainder is kept.</li>
 *   <li>{@code rct_output_tier}: 0..MAX_OUTPUT_TIER.</li>
 *   <li>{@code rct_proficiency_tier}: 0..MAX_PROFICIENCY_TIER.</li>
 *   <li>{@code rct_auto_unlocked}: true when the auto-trigger upgrade
 *       has been purchased.</li>
 *   <li>{@code rct_burnout_unlocked}: true when burnout-recovery has
 *       been purchased.</li>
 *   <li>{@code rct_auto_enabled}: toggle that turns auto-RCT on/off.</li>
 * </ul>
 */
public class RctPoints {

    // --- NBT keys ---------------------------------------------------------
    public static final String KEY_EXP = "rct_exp";
    /**
     * Holds the fractional health below HEALING_PER_EXP between heals.
     */
    public static final String KEY_EXP_ACCUMULATOR = "rct_exp_accumulator";
    public static final String KEY_OUTPUT_TIER = "rct_output_tier";
    public static final String KEY_PROFICIENCY_TIER = "rct_proficiency_tier";
    public static final String KEY_AUTO_RCT_UNLOCKED = "rct_auto_unlocked";
    public static final String KEY_BURNOUT_RECOVERY_UNLOCKED = "rct_burnout_unlocked";
    public static final String KEY_AUTO_RCT_ENABLED = "rct_auto_enabled";

    // --- Burnout recovery machinery ----------------------------------------
    // RCT uses counted within a rolling window.
    public static final String KEY_BURNOUT_USE_COUNT = "rct_burnout_uses";
    public static final String KEY_BURNOUT_WINDOW_START = "rct_burnout_window_start";
    /**
     * 6,000 ticks at 20 per second is 5 minutes.
     */
    public static final long BURNOUT_WINDOW_TICKS = 6_000L;  // 5 min rolling window
    // Post-lock state (active recovery)
    public static final String KEY_BURNOUT_RECOVERING = "rct_burnout_recovering";
    public static final String KEY_BURNOUT_RECOVER_AT = "rct_burnout_recover_at";
    /** 12-second channel. */
    public static final int BURNOUT_CHANNEL_TICKS = 240;

    // --- Balance constants ------------------------------------------------
    public static final int MAX_OUTPUT_TIER = 5;
    public static final int MAX_PROFICIENCY_TIER = 4;
    /**
     * Tier purchases cost 5 exp each, so maxing both lines costs (5 + 4) × 5 = 45.
     */
    public static final int TIER_COST = 5;        // each Output / Proficiency level
    /**
     * Both capstones together cost 40 exp.
     */
    public static final int CAPSTONE_COST = 20;   // each Auto RCT / Burnout unlock

    /** Health restored per RCT exp point. */
    public static final float HEALING_PER_EXP = 125.0f;

    // Convenience reads; missing keys read as zero / false.

    public static int getExp(ServerPlayer player) {
        return player.getPersistentData().m_128451_(KEY_EXP);
    }

    public static float getExpAccumulator(ServerPlayer player) {
        return player.getPersistentData().m_128457_(KEY_EXP_ACCUMULATOR);
    }

    public static int getOutputTier(ServerPlayer player) {
        return player.getPersistentData().m_128451_(KEY_OUTPUT_TIER);
    }

    public static int getProficiencyTier(ServerPlayer player) {
        return player.getPersistentData().m_128451_(KEY_PROFICIENCY_TIER);
    }

    public static boolean isAutoRctUnlocked(ServerPlayer player) {
        return player.getPersistentData().m_128471_(KEY_AUTO_RCT_UNLOCKED);
    }

    public static boolean isBurnoutRecoveryUnlocked(ServerPlayer player) {
        return player.getPersistentData().m_128471_(KEY_BURNOUT_RECOVERY_UNLOCKED);
    }

    public static boolean isAutoRctEnabled(ServerPlayer player) {
        return player.getPersistentData().m_128471_(KEY_AUTO_RCT_ENABLED);
    }

    // --- Tier-derived factors ----------------------------------------------

    /**
     * Output-to-heal multiplier. Each refinement level adds +5% to the RCT
     * heal (applied in {@link RctEventHandler}):
     *   level 0 → 1.0 (+0%), ..., level 5 → 1.25 (+25%). See {@link RctBalance}.
     */
    public static float getOutputMultiplier(ServerPlayer player) {
        // Goes through RctBalance, so tiers outside the range are clamped.
        return (float) RctBalance.output(getOutputTier(player));
    }

    /**
     * Proficiency divisor, used by the fatigue reduction in
     * {@link RctEventHandler}. See {@link RctBalance}.
     */
    public static float getProficiencyDivisor(ServerPlayer player) {
        return (float) RctBalance.proficiency(getProficiencyTier(player));
    }

    // --- Accrual + spending -----------------------------------------------

    /**
     * Called when the player receives healing. Adds {@code restoredHp} to the
     * accumulator and converts every {@link #HEALING_PER_EXP} into one exp
     * point, keeping the remainder.
     *
     * @return true if an exp point was newly granted
     */
    public static boolean onHeal(ServerPlayer player, float restoredHp) {
        CompoundTag tag = player.getPersistentData();
        float accumulator = tag.m_128457_(KEY_EXP_ACCUMULATOR) + restoredHp;
        // Float division truncated toward zero; a heal of 300 into an empty accumulator gives 2
        // exp and keeps 50.
        int gained = (int) (accumulator / HEALING_PER_EXP);
        // Keeps only the remainder, so large heals never leave the accumulator at 125 or above.
        accumulator = accumulator % HEALING_PER_EXP;
        tag.m_128350_(KEY_EXP_ACCUMULATOR, accumulator);

        if (gained > 0) {
            // Adds to the existing exp; the accumulator is already saved even when no exp is
            // gained.
            tag.m_128405_(KEY_EXP, tag.m_128451_(KEY_EXP) + gained);
            return true;
        }
        return false;
    }

    /**
     * Purchase helpers. Each returns true on success; false if the player
     * can't afford it or the tier is already capped.
     */
    public static boolean purchaseOutputTier(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        int tier = tag.m_128451_(KEY_OUTPUT_TIER);
        int exp = tag.m_128451_(KEY_EXP);
        // A capped tier is rejected before cost is checked; exp is only deducted on success.
        if (tier >= MAX_OUTPUT_TIER || exp < TIER_COST) return false;
        tag.m_128405_(KEY_OUTPUT_TIER, tier + 1);
        tag.m_128405_(KEY_EXP, exp - TIER_COST);
        return true;
    }

    public static boolean purchaseProficiencyTier(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        int tier = tag.m_128451_(KEY_PROFICIENCY_TIER);
        int exp = tag.m_128451_(KEY_EXP);
        // Proficiency caps at MAX_PROFICIENCY_TIER (4), one below the output cap.
        if (tier >= MAX_PROFICIENCY_TIER || exp < TIER_COST) return false;
        tag.m_128405_(KEY_PROFICIENCY_TIER, tier + 1);
        tag.m_128405_(KEY_EXP, exp - TIER_COST);
        return true;
    }

    public static boolean purchaseAutoRct(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        // A repeat purchase returns false without charging.
        if (tag.m_128471_(KEY_AUTO_RCT_UNLOCKED)) return false;
        int exp = tag.m_128451_(KEY_EXP);
        if (exp < CAPSTONE_COST) return false;
        tag.m_128379_(KEY_AUTO_RCT_UNLOCKED, true);
        tag.m_128405_(KEY_EXP, exp - CAPSTONE_COST);
        return true;
    }

    public static boolean purchaseBurnoutRecovery(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        // Like auto-RCT, a repeat purchase is rejected before cost.
        if (tag.m_128471_(KEY_BURNOUT_RECOVERY_UNLOCKED)) return false;
        int exp = tag.m_128451_(KEY_EXP);
        if (exp < CAPSTONE_COST) return false;
        tag.m_128379_(KEY_BURNOUT_RECOVERY_UNLOCKED, true);
        tag.m_128405_(KEY_EXP, exp - CAPSTONE_COST);
        return true;
    }

    /** Toggle auto-RCT on/off (only valid if auto-RCT has been unlocked). */
    public static void toggleAutoRct(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        // Does nothing while locked, so the enabled flag can only change after purchase.
        if (!tag.m_128471_(KEY_AUTO_RCT_UNLOCKED)) return;
        tag.m_128379_(KEY_AUTO_RCT_ENABLED, !tag.m_128471_(KEY_AUTO_RCT_ENABLED));
    }

    /**
     * Push current state to the client. Missing keys are sent as their
     * defaults (0, 0.0f, false).
     */
    public static void sync(ServerPlayer player) {
        // Values are sent as stored; tiers are not clamped here.
        CompoundTag tag = player.getPersistentData();
        ModNetwork.CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> player),
            new PacketSyncRctData(
                tag.m_128451_(KEY_EXP),
                tag.m_128457_(KEY_EXP_ACCUMULATOR),
                tag.m_128451_(KEY_OUTPUT_TIER),
                tag.m_128451_(KEY_PROFICIENCY_TIER),
                tag.m_128471_(KEY_AUTO_RCT_UNLOCKED),
                tag.m_128471_(KEY_BURNOUT_RECOVERY_UNLOCKED),
                tag.m_128471_(KEY_AUTO_RCT_ENABLED)
            )
        );
    }

    // --- Client-side cache -------------------------------------------------
    // Populated from PacketSyncRctData; defaults until the first packet.

    private static int clientExp = 0;
    /**
     * These statics are only written by setClientData and hold a single player's view.
     */
    private static float clientExpAccumulator = 0.0f;
    private static int clientOutputTier = 0;
    private static int clientProficiencyTier = 0;
    private static boolean clientAutoUnlocked = false;
    private static boolean clientBurnoutUnlocked = false;
    private static boolean clientAutoEnabled = false;

    public static void setClientData(int exp, float acc, int outTier, int profTier,
                                      boolean autoUnlocked, boolean burnoutUnlocked,
                                      boolean autoEnabled) {
        clientExp = exp;
        clientExpAccumulator = acc;
        clientOutputTier = outTier;
        clientProficiencyTier = profTier;
        clientAutoUnlocked = autoUnlocked;
        clientBurnoutUnlocked = burnoutUnlocked;
        clientAutoEnabled = autoEnabled;
    }

    public static int getClientExp() { return clientExp; }
    public static float getClientExpAccumulator() { return clientExpAccumulator; }
    public static int getClientOutputTier() { return clientOutputTier; }
    public static int getClientProficiencyTier() { return clientProficiencyTier; }
    public static boolean isClientAutoUnlocked() { return clientAutoUnlocked; }
    public static boolean isClientBurnoutUnlocked() { return clientBurnoutUnlocked; }
    public static boolean isClientAutoEnabled() { return clientAutoEnabled; }

    /** Client-side output multiplier. Mirrors {@link #getOutputMultiplier}
     *  but reads from the cached client tier. */
    public static float getClientOutputMultiplier() {
        // Uses the same clamping as the server path, so client and server agree on the factor.
        return (float) RctBalance.output(clientOutputTier);
    }

    /** Client-side proficiency divisor — see {@link #getProficiencyDivisor}. */
    public static float getClientProficiencyDivisor() {
        return (float) RctBalance.proficiency(clientProficiencyTier);
    }
}

/*
 * Keeps each player's Black Flash progression in the player's persistent NBT: an EXP counter
 * earned per Black Flash, four upgrade tiers bought with EXP, and an At-Will capstone with a
 * charge flag and an absolute cooldown-end tick. Server code reads the tiers to derive bonus
 * rolls, bonus energy and reductions to the jujutsucraft fatigue and brain-damage effects. The
 * award, purchase and At-Will methods change the tag directly. sync clamps the chance tier and
 * then sends every value to that player's client in one packet. On the client, setClientData
 * stores the values in a single set of static fields, so the mirror holds one player's values at a
 * time.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketSyncBlackFlashData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

public class BlackFlashPoints {

    /**
     * NBT keys shared by the getters, the purchase methods and sync; data saved under a key is not
     * read if that key is renamed.
     */
    public static final String KEY_EXP                   = "bf_exp";
    public static final String KEY_CHANCE_TIER           = "bf_chance_tier";
    public static final String KEY_FATIGUE_TIER          = "bf_fatigue_tier";
    public static final String KEY_ENERGY_TIER           = "bf_energy_tier";
    public static final String KEY_BRAIN_TIER            = "bf_brain_tier";
    public static final String KEY_AT_WILL_UNLOCKED      = "bf_at_will_unlocked";
    public static final String KEY_AT_WILL_CHARGED       = "bf_at_will_charged";
    public static final String KEY_AT_WILL_COOLDOWN_END  = "bf_at_will_cooldown_end";

    /**
     * Upper tier limits. MAX_CHANCE_TIER is also applied directly by getBonusRolls and by the
     * refund in sync.
     */
    public static final int  MAX_CHANCE_TIER      = 3;
    public static final int  MAX_FATIGUE_TIER     = 4;
    public static final int  MAX_ENERGY_TIER      = 3;
    public static final int  MAX_BRAIN_TIER       = 3;
    /**
     * TIER_COST is the EXP price of each tier step and also the refund per excess chance tier in
     * sync; CAPSTONE_COST is the one-time price of At-Will.
     */
    public static final int  TIER_COST            = 5;
    public static final int  CAPSTONE_COST        = 20;
    /**
     * Cooldown in game ticks, added to the level's game time when a charge is consumed; at 20
     * ticks per second this is 20 minutes.
     */
    public static final long AT_WILL_COOLDOWN     = 24_000L;

    // ── Server-side getters ───────────────────────────────────────────────────

    public static int getExp(ServerPlayer player) {
        // A missing key reads as 0, so a player with no saved data starts with 0 EXP and every
        // tier at 0.
        return player.getPersistentData().m_128451_(KEY_EXP);
    }

    public static int getChanceTier(ServerPlayer player) {
        return player.getPersistentData().m_128451_(KEY_CHANCE_TIER);
    }

    public static int getFatigueTier(ServerPlayer player) {
        return player.getPersistentData().m_128451_(KEY_FATIGUE_TIER);
    }

    public static int getEnergyTier(ServerPlayer player) {
        return player.getPersistentData().m_128451_(KEY_ENERGY_TIER);
    }

    public static int getBrainTier(ServerPlayer player) {
        return player.getPersistentData().m_128451_(KEY_BRAIN_TIER);
    }

    public static boolean isAtWillUnlocked(ServerPlayer player) {
        // Both At-Will flags read as false until they are first written.
        return player.getPersistentData().m_128471_(KEY_AT_WILL_UNLOCKED);
    }

    public static boolean isAtWillCharged(ServerPlayer player) {
        return player.getPersistentData().m_128471_(KEY_AT_WILL_CHARGED);
    }

    public static long getAtWillCooldownEnd(ServerPlayer player) {
        // An absolute game-time tick, not a duration; it reads 0 when never set, so the cooldown
        // never blocks the first activation.
        return player.getPersistentData().m_128454_(KEY_AT_WILL_COOLDOWN_END);
    }

    // ── Derived stats ────────────────────────────────────────────────────────

    /** Bonus extra rolls (0–3). */
    public static int getBonusRolls(ServerPlayer player) {
        // Read-side clamp in case the stored tier is above the cap before sync has refunded it;
        // for example, a stored 5 still gives 3 rolls.
        return Math.min(getChanceTier(player), MAX_CHANCE_TIER);
    }

    /** Bonus energy: 150 per energy tier. */
    public static int getBonusEnergy(ServerPlayer player) {
        // Linear in the stored tier with no clamp here: tier 3 gives 450.
        return getEnergyTier(player) * 150;
    }

    /** Fatigue ticks removed by the fatigue investment. */
    public static int getBonusFatigueTicks(ServerPlayer player) {
        // The maximum tier 4 removes 4 × 600 = 2400 ticks, two minutes at 20 ticks per second.
        return getFatigueTier(player) * 600;
    }

    /** Brain Damage ticks removed by the brain investment. */
    public static int getBonusBrainTicks(ServerPlayer player) {
        // Steps double instead of growing linearly; tier 0, or any stored value outside 1–3, gives
        // 0.
        return switch (getBrainTier(player)) {
            case 1 -> 300;
            case 2 -> 600;
            case 3 -> 1200;
            default -> 0;
        };
    }

    // ── EXP ──────────────────────────────────────────────────────────────────

    /** Award 1 EXP on Black Flash. */
    public static void onBlackFlash(ServerPlayer player) {
        // Read-then-write increment with no upper bound on EXP.
        player.getPersistentData().m_128405_(KEY_EXP, getExp(player) + 1);
    }

    // ── Black Flash consequence reduction ────────────────────────────────────

    /** Reduces Fatigue and Brain Damage according to the invested tiers. */
    public static void applyFatigueBrainBonus(ServerPlayer player) {
        int fatBonus   = getBonusFatigueTicks(player);
        int brainBonus = getBonusBrainTicks(player);

        // A zero bonus skips the registry lookup and leaves the effect untouched.
        if (fatBonus > 0)
            reduceEffect(player, "fatigue", fatBonus);
        if (brainBonus > 0)
            reduceEffect(player, "brain_damage", brainBonus);
    }

    /**
     * Shortens an active jujutsucraft effect by removing it and re-adding a copy with the lower
     * duration, keeping its amplifier and both display flags; for example, 3000 ticks left minus
     * 600 is re-added at 2400.
     */
    private static void reduceEffect(ServerPlayer player, String id, int ticks) {
        MobEffect fx = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", id));
        // Returns quietly when the id is not registered or the player does not have the effect.
        if (fx == null || !player.m_21023_(fx)) return;
        MobEffectInstance inst = player.m_21124_(fx);
        if (inst == null) return;
        // Clamped at 0 so a bonus larger than the time left cannot go negative; at 0 the effect is
        // only removed.
        int newDur = Math.max(0, inst.m_19557_() - ticks);
        // Removal must come first, because adding a shorter instance of the same effect at the
        // same amplifier does not replace a longer active one.
        player.m_21195_(fx);
        if (newDur > 0)
            player.m_7292_(new MobEffectInstance(fx, newDur, inst.m_19564_(),
                    inst.m_19571_(), inst.m_19572_()));
    }

    // ── At-Will ───────────────────────────────────────────────────────────────

    /** Whether the player can currently activate At-Will (owns it, not charged, cooldown over). */
    public static boolean canActivateAtWill(ServerPlayer player) {
        // Checks in order: the player owns At-Will, holds no charge already, and the current level
        // game time has reached the stored end tick.
        if (!isAtWillUnlocked(player)) return false;
        if (isAtWillCharged(player))   return false;
        long now = player.m_9236_().m_46467_();
        return now >= getAtWillCooldownEnd(player);
    }

    /** Sets At-Will to charged. */
    public static boolean activateAtWill(ServerPlayer player) {
        // Only sets the flag; the cooldown starts in consumeAtWillCharge, so the charge stays
        // until that is called.
        if (!canActivateAtWill(player)) return false;
        player.getPersistentData().m_128379_(KEY_AT_WILL_CHARGED, true);
        return true;
    }

    /** Consumes the charge and starts the At-Will cooldown. */
    public static void consumeAtWillCharge(ServerPlayer player) {
        // Does not check that a charge was held. For example, at game time 100000 the cooldown
        // ends at 124000.
        player.getPersistentData().m_128379_(KEY_AT_WILL_CHARGED, false);
        player.getPersistentData().m_128356_(KEY_AT_WILL_COOLDOWN_END,
                player.m_9236_().m_46467_() + AT_WILL_COOLDOWN);
    }

    // ── Purchase ──────────────────────────────────────────────────────────────

    public static boolean purchaseTier(ServerPlayer player, String key, int maxTier) {
        // Works for any tier key with the cap the caller passes. The cap is checked before the
        // cost, so a maxed tier spends nothing; for example, tier 2 with 12 EXP and cap 3 becomes
        // tier 3 with 7 EXP left.
        CompoundTag data = player.getPersistentData();
        int tier = data.m_128451_(key);
        int exp  = data.m_128451_(KEY_EXP);
        if (tier >= maxTier || exp < TIER_COST) return false;
        data.m_128405_(key, tier + 1);
        data.m_128405_(KEY_EXP, exp - TIER_COST);
        return true;
    }

    public static boolean purchaseAtWill(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // One-time purchase: once unlocked, further calls return false without spending EXP.
        if (data.m_128471_(KEY_AT_WILL_UNLOCKED)) return false;
        int exp = data.m_128451_(KEY_EXP);
        if (exp < CAPSTONE_COST) return false;
        data.m_128379_(KEY_AT_WILL_UNLOCKED, true);
        data.m_128405_(KEY_EXP, exp - CAPSTONE_COST);
        return true;
    }

    // ── Network sync ──────────────────────────────────────────────────────────

    public static void sync(ServerPlayer player) {
        // Corrects the stored data before sending, so the client receives the refunded values.
        CompoundTag data = player.getPersistentData();

        // Refund chance tiers above the current cap.
        int excessTiers = data.m_128451_(KEY_CHANCE_TIER) - MAX_CHANCE_TIER;
        // For example, a stored chance tier of 5 against cap 3 gives 2 excess tiers; the tier is
        // set to 3 and 10 EXP is added back.
        if (excessTiers > 0) {
            data.m_128405_(KEY_CHANCE_TIER, MAX_CHANCE_TIER);
            data.m_128405_(KEY_EXP, data.m_128451_(KEY_EXP) + excessTiers * TIER_COST);
        }

        // Sent only to this player; the positional arguments must stay in the order the packet's
        // constructor expects.
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncBlackFlashData(
                        data.m_128451_(KEY_EXP),
                        data.m_128451_(KEY_CHANCE_TIER),
                        data.m_128451_(KEY_FATIGUE_TIER),
                        data.m_128451_(KEY_ENERGY_TIER),
                        data.m_128451_(KEY_BRAIN_TIER),
                        data.m_128471_(KEY_AT_WILL_UNLOCKED),
                        data.m_128471_(KEY_AT_WILL_CHARGED),
                        data.m_128454_(KEY_AT_WILL_COOLDOWN_END)
                )
        );
    }

    // ── Client-side state ─────────────────────────────────────────────────────

    private static int     clientExp              = 0;
    /**
     * Client mirror fields, left at 0/false until the first packet arrives.
     */
    private static int     clientChanceTier       = 0;
    private static int     clientFatigueTier      = 0;
    private static int     clientEnergyTier       = 0;
    private static int     clientBrainTier        = 0;
    private static boolean clientAtWillUnlocked   = false;
    private static boolean clientAtWillCharged    = false;
    private static long    clientAtWillCooldownEnd = 0L;

    /**
     * Replaces all eight values at once without validation, so the client shows exactly what the
     * server sent.
     */
    public static void setClientData(int exp, int chanceTier, int fatigueTier, int energyTier,
                                     int brainTier, boolean atWillUnlocked, boolean atWillCharged,
                                     long atWillCooldownEnd) {
        clientExp               = exp;
        clientChanceTier        = chanceTier;
        clientFatigueTier       = fatigueTier;
        clientEnergyTier        = energyTier;
        clientBrainTier         = brainTier;
        clientAtWillUnlocked    = atWillUnlocked;
        clientAtWillCharged     = atWillCharged;
        clientAtWillCooldownEnd = atWillCooldownEnd;
    }

    /**
     * Client getters read only the mirror and never the NBT, so they return the defaults before
     * any sync.
     */
    public static int     getClientExp()               { return clientExp; }
    public static int     getClientChanceTier()        { return clientChanceTier; }
    public static int     getClientFatigueTier()       { return clientFatigueTier; }
    public static int     getClientEnergyTier()        { return clientEnergyTier; }
    public static int     getClientBrainTier()         { return clientBrainTier; }
    public static boolean isClientAtWillUnlocked()     { return clientAtWillUnlocked; }
    public static boolean isClientAtWillCharged()      { return clientAtWillCharged; }
    public static long    getClientAtWillCooldownEnd() { return clientAtWillCooldownEnd; }
}

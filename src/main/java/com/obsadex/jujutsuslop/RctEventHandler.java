package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.csm.CsmRosterStabilizer;
import com.obsadex.jujutsuslop.network.CsmSync;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Reverse Cursed Technique event-side effects (see {@link RctPoints} for the
 * data model).
 *
 * <ul>
 *   <li>{@link LivingDamageEvent} — auto-RCT trigger on damage.</li>
 *   <li>{@link TickEvent.PlayerTickEvent} — auto-trigger, burnout recovery
 *       lifecycle, heal-to-experience accrual, output healing boost, and
 *       fatigue-reduction logic.</li>
 * </ul>
 *
 * <p>Implementation notes:
 * <ul>
 *   <li>Health restored is computed by the tick handler from the health
 *       delta while the RCT effect is active, then folded into the accrual
 *       math via {@link RctPoints#onHeal}.</li>
 *   <li>Auto-trigger fires JujutsuCraft's own RCT keypress procedure by
 *       reflection.</li>
 *   <li>Proficiency is applied via {@link RctBalance#proficiency}.</li>
 *   <li>Output multiplier is applied by topping up
 *       {@code baseHeal × (outputMultiplier − 1)} per tick, where
 *       {@code baseHeal = (maxHp/160) × (12.5 + 7.5×|amp|) × 0.1}, reduced
 *       further while fatigued.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class RctEventHandler {

    /** Last-known health per player, used by the tick handler to compute healing delta. */
    private static final Map<UUID, Float> prevHealth = new ConcurrentHashMap<>();

    // ----- Login / respawn hygiene -------------------------------------

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Deduplicate spirit slot names; resend the roster if anything changed.
            if (CsmSpiritSlotFixer.deduplicateSlotNames(sp)) {
                // The roster is only resent when deduplication reported a change.
                CsmSync.sendRoster(sp);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clean up the prevHealth map so it doesn't grow unboundedly.
        prevHealth.remove(event.getEntity().m_20148_());
    }

    /**
     * Hands burnout-recovery state from the original player to the clone.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClone(PlayerEvent.Clone event) {
        // Both players must be server players before burnout state is handed over; otherwise
        // nothing is copied.
        if (!(event.getOriginal() instanceof ServerPlayer original)) return;
        if (!(event.getEntity() instanceof ServerPlayer replacement)) return;

        // Runs at LOWEST, after PlayerTravelPersistence has copied non-death data at HIGHEST.
        BurnoutRecovery.clone(original, replacement, event.isWasDeath());
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Reset the prevHealth cache so the first tick after respawn isn't
        // measured against a pre-death value.
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Seeded with the respawn health so the next tick delta starts from zero.
            prevHealth.put(sp.m_20148_(), sp.m_21223_());
        }
    }

    // ----- Damage-triggered auto RCT -----------------------------------

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!RctPoints.isAutoRctEnabled(sp)) return;

        // Skip during burnout recovery.
        if (sp.getPersistentData().m_128471_(RctPoints.KEY_BURNOUT_RECOVERING)) return;

        // Skip if already in RCT.
        MobEffect rct = ForgeRegistries.MOB_EFFECTS
                .getValue(new ResourceLocation("jujutsucraft", "reverse_cursed_technique"));
        // A null lookup means the effect is not registered; the trigger still runs in that case.
        if (rct != null && sp.m_21023_(rct)) return;

        // Fire JujutsuCraft's own keypress procedure server-side.
        try {
            // The procedure is looked up by name at call time, so any lookup or invocation failure
            // is only logged and the damage proceeds.
            Class<?> proc = Class.forName(
                    "net.mcreator.jujutsucraft.procedures.KeyReverseCursedTechniqueOnKeyPressedProcedure");
            proc.getMethod("execute", Entity.class)
                .invoke(null, sp);
        } catch (Exception e) {
            JujutsuSlop.LOGGER.warn("[JSlop] Auto RCT trigger failed: {}", e.getMessage());
        }
    }

    // ----- Per-tick: accrual, burnout lifecycle, fatigue reduction -----

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase of server ticks is handled, so each player is processed once per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;

        MobEffect rct = ForgeRegistries.MOB_EFFECTS
                .getValue(new ResourceLocation("jujutsucraft", "reverse_cursed_technique"));
        MobEffect fatigueFx = ForgeRegistries.MOB_EFFECTS
                .getValue(new ResourceLocation("jujutsucraft", "fatigue"));

        // Burnout-recovery lifecycle; while it reports active, skip the rest.
        if (BurnoutRecovery.tick(sp)) return;

        // ----- Auto-trigger RCT keypress -----
        // Only when below max HP and not already in RCT.
        if (RctPoints.isAutoRctEnabled(sp)
                && sp.m_6084_()
                && sp.m_21223_() < sp.m_21233_()
                && (rct == null || !sp.m_21023_(rct))) {
            try {
                Class<?> proc = Class.forName(
                        "net.mcreator.jujutsucraft.procedures.KeyReverseCursedTechniqueOnKeyPressedProcedure");
                proc.getMethod("execute", Entity.class)
                    .invoke(null, sp);
            } catch (Exception e) {
                JujutsuSlop.LOGGER.warn("[JSlop] Auto RCT tick trigger failed: {}", e.getMessage());
            }
        }

        // ----- Healing-as-XP accrual -----
        float curr = sp.m_21223_();
        // With no stored value the first tick compares health with itself, so nothing is credited.
        float prev = prevHealth.getOrDefault(sp.m_20148_(), curr);
        // Only count positive deltas while the RCT effect is active.
        if (rct != null && sp.m_21023_(rct)) {
            if (curr > prev) {
                // Health gained from any source while RCT is active counts; example: 40 restored
                // with 100 accumulated commits 1 exp and keeps 15.
                RctPoints.onHeal(sp, curr - prev);
                RctPoints.sync(sp);
            }
        }
        // Stored every tick, even outside RCT, so the next delta never spans an inactive period.
        prevHealth.put(sp.m_20148_(), curr);

        // ----- Output multiplier -----
        // Heal boost scales with the potion's current amplifier.
        if (rct != null && sp.m_21023_(rct)) {
            float outMult = RctPoints.getOutputMultiplier(sp);
            if (outMult > 1.0f && sp.m_6084_() && sp.m_21223_() < sp.m_21233_()) {
                MobEffectInstance rctInst = sp.m_21124_(rct);
                int amp = rctInst != null ? rctInst.m_19564_() : 0;

                float degree = 12.5f + Math.abs(amp) * 7.5f;
                // Example: 20 max HP at amp 0 gives 20/160 × 12.5 × 0.1 ≈ 0.156 per tick.
                float baseHealPerTick = (sp.m_21233_() / 160f) * degree * 0.1f;

                // Fatigue shrinks the base heal, up to 10 × 600 ticks' worth.
                if (fatigueFx != null && sp.m_21023_(fatigueFx)) {
                    MobEffectInstance fatigueInst = sp.m_21124_(fatigueFx);
                    if (fatigueInst != null) {
                        int fatigueTicks = fatigueInst.m_19557_();
                        // Each 600 ticks of fatigue adds 0.4 to the divisor, capped at 10 steps,
                        // giving at most 5.0.
                        double ratio = 1.0 + Math.min(Math.max(fatigueTicks, 0) / 600.0, 10.0) * 0.4;
                        baseHealPerTick /= (float) ratio;
                    }
                }

                // At output tier 5 the bonus is 25% of the base; tier 0 skips this block.
                float bonusHeal = baseHealPerTick * (outMult - 1.0f);
                sp.m_5634_(bonusHeal);
            }
        }

        // ----- Fatigue reduction ------
        // While RCT is active, fatigued and below max HP, shorten the fatigue
        // effect each tick by (1 - 1/divisor) × 20 ticks, keeping its other
        // properties.
        float divisor = RctPoints.getProficiencyDivisor(sp);
        // Tier 0 gives divisor 1.0 and nothing to reduce.
        if (divisor <= 1.0f) return;

        if (rct != null && sp.m_21023_(rct)) {
            if (fatigueFx != null && sp.m_21023_(fatigueFx)) {
                if (sp.m_21223_() >= sp.m_21233_()) return;
                MobEffectInstance inst = sp.m_21124_(fatigueFx);
                if (inst == null) return;
                // Example: divisor 2.0 gives round(0.5 × 20) = 10 ticks removed each tick.
                int reduction = Math.round((divisor - 1.0f) / divisor * 20.0f);
                if (reduction <= 0) return;
                int shorter = inst.m_19557_() - reduction;
                // The effect is removed and re-added with a shorter duration, keeping amplifier
                // and the two flags; when the time runs out it is simply not re-added.
                sp.m_21195_(fatigueFx);
                if (shorter > 0) {
                    sp.m_7292_(new MobEffectInstance(
                            fatigueFx,
                            shorter,
                            inst.m_19564_(),
                            inst.m_19571_(),
                            inst.m_19572_()));
                }
            }
        }
    }

    /**
     * Re-enforces the CSM roster once per second on the server, and pushes
     * the stabilized roster to the client when anything changed.
     */
    @SubscribeEvent
    public static void onCsmSlotReconcile(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        // Game time modulo 20 limits this to once per second.
        if (sp.m_9236_().m_46467_() % 20 != 0) return; // once per second
        if (CsmRosterStabilizer.stabilize(sp)) {
            CsmSync.sendRoster(sp);
        }
    }
}

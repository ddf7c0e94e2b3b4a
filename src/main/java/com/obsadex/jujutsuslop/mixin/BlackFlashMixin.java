package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.BlackFlashPoints;
import com.obsadex.jujutsuslop.JujutsuSlop;

import java.lang.reflect.Field;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.capabilities.Capability;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Black Flash / Fatigue Brain mixin.
 *
 * Wraps the mod's RangeAttackProcedure:
 *   - Adds the player's bonus rolls to every Math.round() result
 *   - Returns 1.0 from Math.random() while the at-will charge is active
 *   - Tracks whether a Black Flash was confirmed so the tail applies the fatigue brain bonus
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.RangeAttackProcedure", remap = false)
public class BlackFlashMixin {

    /**
     * All per-call state is thread-local. The HEAD hook sets it and the TAIL hook resets it, so
     * values never leak from one execute() call to the next on the same thread.
     */
    private static final ThreadLocal<Boolean>   AT_WILL_ACTIVE = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Integer>   BONUS_ROLLS    = ThreadLocal.withInitial(() -> 0);
    private static final ThreadLocal<Boolean>   BF_FIRED       = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Entity>    BF_ENTITY      = ThreadLocal.withInitial(() -> null);

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void onHead(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // The flags are reset here as well as at TAIL, because an exception inside execute() can
        // skip the TAIL hook and leave stale values behind.
        AT_WILL_ACTIVE.set(false);
        BF_FIRED.set(false);
        BF_ENTITY.set(null);
        if (entity instanceof ServerPlayer player) {
            BONUS_ROLLS.set(BlackFlashPoints.getBonusRolls(player));
            AT_WILL_ACTIVE.set(BlackFlashPoints.isAtWillCharged(player));
        } else {
            BONUS_ROLLS.set(0);
        }
    }

    /**
     * Add our bonus rolls to the value every time Math.round() is called in execute().
     */
    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Ljava/lang/Math;round(D)J"), remap = false)
    private static long onRollCount(double value) {
        // The bonus is added before rounding. For example, with 2 bonus rolls, round(1.4 + 2)
        // gives 3 where round(1.4) alone gives 1.
        return Math.round(value + BONUS_ROLLS.get());
    }

    /**
     * Return 1.0 while the at-will charge is active;
     * otherwise return a real random value.
     */
    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Ljava/lang/Math;random()D"), remap = false)
    private static double onRandom() {
        // A fixed 1.0 sits above every value Math.random() can return, since that range is 0.0
        // inclusive to 1.0 exclusive. Every random check in execute() therefore takes the same
        // branch while the charge is active.
        return AT_WILL_ACTIVE.get() ? 1.0 : Math.random();
    }

    /**
     * Runs at the syncPlayerVariables call, treated as a confirmed Black Flash.
     * Adds bonus energy and consumes the at-will charge.
     */
    @Inject(method = "execute", at = @At(
            value = "INVOKE",
            target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$PlayerVariables;syncPlayerVariables(Lnet/minecraft/world/entity/Entity;)V"
    ), remap = false)
    private static void onBlackFlashConfirmed(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Non-player entities get no points, no energy bonus and no charge consumption, and
        // BF_FIRED stays false for them.
        if (!(entity instanceof ServerPlayer player)) return;
        BlackFlashPoints.onBlackFlash(player);
        BF_FIRED.set(true);
        // The entity is saved here so that TAIL applies the bonus to the player who actually
        // fired.
        BF_ENTITY.set(entity);

        // Add bonus energy directly to PlayerExperience
        int bonusEnergy = BlackFlashPoints.getBonusEnergy(player);
        if (bonusEnergy > 0) {
            try {
                Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
                Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
                capField.setAccessible(true);
                @SuppressWarnings("unchecked")
                Capability<Object> cap = (Capability<Object>) capField.get(null);
                Object pVars = entity.getCapability(cap, null).orElse(null);
                if (pVars != null) {
                    Field expField = pVars.getClass().getDeclaredField("PlayerExperience");
                    expField.setAccessible(true);
                    // This unboxes the field to a double. If its type does not match, the cast
                    // throws and the catch below handles it, so the bonus is skipped instead of
                    // crashing the procedure.
                    expField.set(pVars, (double) expField.get(pVars) + bonusEnergy);
                }
            } catch (Exception e) {
                JujutsuSlop.LOGGER.warn("[JSlop] BF energy bonus failed: {}", e.getMessage());
            }
        }

        // The charge is consumed only once a Black Flash is confirmed. Calls that never reach the
        // sync leave the charge in place for the next attack.
        if (AT_WILL_ACTIVE.get()) BlackFlashPoints.consumeAtWillCharge(player);
    }

    /**
     * Apply fatigue brain bonus if BF fired, then clear all ThreadLocals.
     */
    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void onTail(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        try {
            if (BF_FIRED.get() && BF_ENTITY.get() instanceof ServerPlayer player) {
                BlackFlashPoints.applyFatigueBrainBonus(player);
                BlackFlashPoints.sync(player);
            }
        } finally {
            // The reset sits in finally, so the state is cleared even if the bonus or the sync
            // throws.
            AT_WILL_ACTIVE.set(false);
            BONUS_ROLLS.set(0);
            BF_FIRED.set(false);
            BF_ENTITY.set(null);
        }
    }
}

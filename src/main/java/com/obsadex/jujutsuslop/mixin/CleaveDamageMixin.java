/*
 * Wraps calls inside the range attack procedure. Each Entity.hurt call runs unchanged, but health
 * plus absorption and velocity are sampled before it so that the cleave, shrine and dismantle
 * visual hooks and the dismantle drag can compare before with after. Two sound calls are wrapped
 * with one shared test on the caster, which is read from the procedure's own arguments captured
 * after the Operation parameter.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.obsadex.jujutsuslop.cleave.CleaveVisuals;
import com.obsadex.jujutsuslop.cleave.ShrineHitVisuals;
import com.obsadex.jujutsuslop.dismantle.DismantleMotion;
import com.obsadex.jujutsuslop.dismantle.DismantleVisuals;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/// Confirmed-hit boundary for the range attack cuts: the ordinary damage takes effect
/// unchanged, then the visual consequences and the dismantle hit drag run.
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.RangeAttackProcedure", remap = false)
public class CleaveDamageMixin {

    @WrapOperation(
            method = "execute",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
                    remap = true))
    private static boolean jslop$confirmedContact(
            Entity target, DamageSource source, float amount,
            Operation<Boolean> original) {
        // Absorption is counted so that a hit which only removes absorption still reads as a loss;
        // non-living targets record 0 and never reach the drag.
        float hpBefore = target instanceof LivingEntity living
                ? living.m_21223_() + living.m_6103_() : 0.0F;
        // Sampled before the original call so the drag receives the motion from before the hit,
        // not after it.
        Vec3 velocityBefore = target.m_20184_();
        // The visual hooks below run whatever hurt returns, and that result is returned unchanged.
        boolean hurt = original.call(target, source, amount);
        CleaveVisuals.damaged(target, source, hpBefore);
        ShrineHitVisuals.damaged(target, source, hpBefore);
        DismantleVisuals.damaged(target, source, hpBefore);
        // Drag applies only for sources DismantleMotion accepts and only on a real drop: 20 health
        // plus 4 absorption before and 18 plus 0 after gives 18 < 24, while a fully blocked hit
        // stays at 24 and gets no drag.
        if (DismantleMotion.handles(source.m_7640_())
                && target instanceof LivingEntity victim
                && victim.m_21223_() + victim.m_6103_() < hpBefore) {
            DismantleMotion.applyHitDrag(victim, source.m_7640_(), velocityBefore);
        }
        return hurt;
    }

    /// Suppresses the native sound while the caster has an active cleave visual, skill 106,
    /// or the dismantle visual flag. Other casters keep their own sound.
    @WrapOperation(
            method = "execute",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;playSound(Lnet/minecraft/world/entity/player/Player;"
                            + "Lnet/minecraft/core/BlockPos;Lnet/minecraft/sounds/SoundEvent;"
                            + "Lnet/minecraft/sounds/SoundSource;FF)V",
                    remap = true))
    private static void jslop$noNativeSound(
            Level level, Player except, BlockPos pos, SoundEvent sound,
            SoundSource category, float volume, float pitch,
            Operation<Void> original, LevelAccessor world,
            double x, double y, double z, Entity sourceentity) {
        // A null caster always keeps the sound; skill is compared as a double that must equal 106
        // exactly.
        if (sourceentity != null
                && (CleaveVisuals.active(sourceentity)
                        || sourceentity.getPersistentData().m_128459_("skill") == 106.0
                        || sourceentity.getPersistentData().m_128471_(
                                "jslop_dismantle_visual"))) {
            return;
        }
        original.call(level, except, pos, sound, category, volume, pitch);
    }

    /**
     * The local sound call gets the same three-way test as playSound above; the two checks must
     * stay identical or one path would still play the native sound.
     */
    @WrapOperation(
            method = "execute",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;playLocalSound(DDDLnet/minecraft/sounds/SoundEvent;"
                            + "Lnet/minecraft/sounds/SoundSource;FFZ)V",
                    remap = true))
    private static void jslop$noLocalNativeSound(
            Level level, double px, double py, double pz, SoundEvent sound,
            SoundSource category, float volume, float pitch, boolean distanceDelay,
            Operation<Void> original, LevelAccessor world,
            double x, double y, double z, Entity sourceentity) {
        if (sourceentity != null
                && (CleaveVisuals.active(sourceentity)
                        || sourceentity.getPersistentData().m_128459_("skill") == 106.0
                        || sourceentity.getPersistentData().m_128471_(
                                "jslop_dismantle_visual"))) {
            return;
        }
        original.call(level, px, py, pz, sound, category, volume, pitch, distanceDelay);
    }
}

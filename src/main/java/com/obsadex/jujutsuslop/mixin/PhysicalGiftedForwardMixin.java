package com.obsadex.jujutsuslop.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a small forward nudge when PhysicalGiftedProcedure runs while the entity is
 * nearly still horizontally and the one-shot "jslop_fwd_inject" flag is set.
 * The nudge (0.2 in the facing direction) keeps the current vertical velocity.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.PhysicalGiftedProcedure", remap = false)
public abstract class PhysicalGiftedForwardMixin {

    /**
     * Never cancels; the nudge is applied and PhysicalGiftedProcedure still runs afterwards.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void injectForwardVelocity(LevelAccessor world, double x, double y, double z,
                                               Entity entity, CallbackInfo ci) {
        if (entity == null) return;
        // One-shot flag: consume it before applying the nudge.
        if (!entity.getPersistentData().m_128471_("jslop_fwd_inject")) return;
        // The flag is cleared even when the speed check below skips the nudge, so it never carries
        // over to a later call.
        entity.getPersistentData().m_128379_("jslop_fwd_inject", false);

        Vec3 cur = entity.m_20184_();
        // Uses the sum of absolute X and Z speeds; e.g. 0.06 plus 0.05 makes 0.11, which counts as
        // already moving.
        if (Math.abs(cur.f_82479_) + Math.abs(cur.f_82481_) >= 0.1) return;

        double yawRad = Math.toRadians(entity.m_146908_());
        final double FWD_SPEED = 0.2;
        // Yaw 0 gives (0, 0.2) and yaw 90 gives (-0.2, 0), matching the game's facing convention.
        double fwdX = -Math.sin(yawRad) * FWD_SPEED;
        double fwdZ =  Math.cos(yawRad) * FWD_SPEED;
        // Overwrites horizontal velocity and keeps the vertical part so jumps and falls are not
        // disturbed.
        entity.m_20334_(fwdX, cur.f_82480_, fwdZ);
    }
}

/*
 * Redirects explosions on server levels through portals. When a coordinate redirect exists for the
 * explosion point, the same explode overload runs on the target level at the mapped position. Its
 * Explosion is returned in place of the original. A thread-local flag marks that redirected call,
 * so its own entry into this hook passes straight through.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.domain.spatial.JjcPortalAudit;
import com.obsadex.jujutsuslop.domain.spatial.JjcPortalCompatibility;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class JjcExplosionPortalMixin {

    @Unique
    private static final ThreadLocal<Boolean> JSLOP_EXPLOSION_RUNNING = ThreadLocal.withInitial(() -> false);

    @Inject(method =
            "explode(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/damagesource/DamageSource;"
                    + "Lnet/minecraft/world/level/ExplosionDamageCalculator;DDDFZ"
                    + "Lnet/minecraft/world/level/Level$ExplosionInteraction;Z)"
                    + "Lnet/minecraft/world/level/Explosion;",
            at = @At("HEAD"), cancellable = true)
    private void jslop$routeExplosion(Entity sourceEntity, DamageSource damageSource,
                                      ExplosionDamageCalculator calculator, double x, double y,
                                      double z, float radius, boolean fire,
                                      Level.ExplosionInteraction interaction,
                                      boolean spawnParticles,
                                      CallbackInfoReturnable<Explosion> cir) {
        // Client levels are skipped, as is the nested call made below; both run the explosion
        // unchanged.
        if (JSLOP_EXPLOSION_RUNNING.get() || !((Object) this instanceof ServerLevel source)) return;
        JjcPortalCompatibility.VirtualRedirect redirect =
                JjcPortalCompatibility.redirectCoordinateEffect(source, new Vec3(x, y, z));
        // A null redirect leaves the explosion at its original coordinates.
        if (redirect == null) return;
        JSLOP_EXPLOSION_RUNNING.set(true);
        try {
            JjcPortalCompatibility.auditCoordinatePrimitive(
                    sourceEntity, redirect.level(), JjcPortalAudit.Primitive.EXPLOSION,
                    "explosion_crossed");
            // All arguments except level and position pass through unchanged, so radius, fire,
            // interaction mode and particles match the original request.
            cir.setReturnValue(redirect.level().m_255278_(sourceEntity, damageSource, calculator,
                    redirect.position().f_82479_, redirect.position().f_82480_,
                    redirect.position().f_82481_, radius, fire, interaction, spawnParticles));
        } finally {
            // Removing the flag in finally resets it to false even if the explosion throws, so
            // later explosions on this thread can still be redirected.
            JSLOP_EXPLOSION_RUNNING.remove();
        }
    }
}

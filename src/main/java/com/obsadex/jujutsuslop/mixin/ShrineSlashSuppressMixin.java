package com.obsadex.jujutsuslop.mixin;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Suppresses native Sukuna slashes whose source is under Domain Expansion.
 *
 * <p>Target: {@code CanSeeSukunaSlashProcedure.execute}. At RETURN the result
 * is forced to {@code false} when the slash source is a living entity with
 * the {@code jujutsucraft:domain_expansion} effect; otherwise the native
 * result stands.
 */
@Mixin(
    targets = "net.mcreator.jujutsucraft.procedures.CanSeeSukunaSlashProcedure",
    remap = false
)
public class ShrineSlashSuppressMixin {

    /**
     * Runs at RETURN so the native visibility result is computed first and only overridden to
     * false.
     */
    @Inject(method = "execute", at = @At("RETURN"), cancellable = true, remap = false)
    private static void suppressNativeSlashes(LevelAccessor world, Entity slashSource, Entity viewer,
                                              CallbackInfoReturnable<Boolean> cir) {
        // Suppress for sources holding the domain_expansion effect.
        if (!(slashSource instanceof LivingEntity le)) return;
        MobEffect domainFx =
            ForgeRegistries.MOB_EFFECTS.getValue(
                new ResourceLocation("jujutsucraft", "domain_expansion"));
        // If the effect is not registered, nothing is suppressed.
        if (domainFx == null || !le.m_21023_(domainFx)) return;
        cir.setReturnValue(false);
    }
}

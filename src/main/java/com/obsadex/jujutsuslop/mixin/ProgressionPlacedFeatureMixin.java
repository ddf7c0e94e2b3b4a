/*
 * Substitutes another placed feature when progression worldgen is enabled for the level being
 * generated. At the head of placeWithContext it reads the level's placed-feature registry and asks
 * ProgressionWorldgen for a replacement of this feature. If one is returned, the replacement's own
 * shadowed placement runs with the same context, random and position, and its result is returned
 * instead of the original's.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.progression.ProgressionWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlacedFeature.class)
public abstract class ProgressionPlacedFeatureMixin
{
    /**
     * Shadowed so the replacement, cast to this mixin type, can run its own placement routine on a
     * different PlacedFeature instance.
     */
    @Shadow
    protected abstract boolean m_226368_(PlacementContext context, RandomSource random, BlockPos pos);

    @Inject(method = "placeWithContext", at = @At("HEAD"), cancellable = true)
    private void jslop$restoreLakes(PlacementContext context, RandomSource random, BlockPos pos, CallbackInfoReturnable<Boolean> cir)
    {
        WorldGenLevel world = context.m_191831_();
        if (!ProgressionWorldgen.enabled(world))
            return;

        // The registry comes from the level's registry access, so lookups follow whatever placed
        // features that world has loaded.
        Registry<PlacedFeature> features = world.m_9598_().m_175515_(Registries.f_256988_);
        PlacedFeature replacement = ProgressionWorldgen.replacement(features, (PlacedFeature) (Object) this);
        // A null replacement leaves the original placement to run unchanged; setting the return
        // value cancels the original body.
        if (replacement != null)
            cir.setReturnValue(((ProgressionPlacedFeatureMixin) (Object) replacement).m_226368_(context, random, pos));
    }
}

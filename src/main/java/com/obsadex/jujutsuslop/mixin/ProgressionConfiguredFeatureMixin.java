/*
 * Intercepts every ConfiguredFeature placement in two stages. Inside mission instance dimensions,
 * three specific Feature types are refused outright, whether or not progression worldgen is on.
 * Otherwise, when worldgen is enabled, the feature is swapped for the replacement
 * ProgressionWorldgen finds for it in the registry, and that replacement is placed with the same
 * arguments.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.progression.MissionInstances;
import com.obsadex.jujutsuslop.progression.ProgressionWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips a few features inside mission instances and, when progression worldgen is
 * enabled, places the restored replacement of a configured feature instead.
 */
@Mixin(ConfiguredFeature.class)
public abstract class ProgressionConfiguredFeatureMixin {
    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void jslop$restoreGeodes(WorldGenLevel world, ChunkGenerator generator,
        RandomSource random, BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // The mission check runs before the worldgen check, so these features are skipped in
        // instances even when progression worldgen is disabled.
        if (MissionInstances.isInstance(world.m_6018_().m_46472_())) {
            Feature<?> feature = ((ConfiguredFeature<?, ?>) (Object) this).f_65377_();
            if (feature == Feature.f_65777_ || feature == Feature.f_65769_
                || feature == Feature.f_65770_) {
                // Returning false reports that nothing was placed, and the original placement
                // never runs.
                cir.setReturnValue(false);
                return;
            }
        }
        if (!ProgressionWorldgen.enabled(world)) return;

        // The replacement is chosen by ProgressionWorldgen from the level's configured feature
        // registry and this feature.
        ConfiguredFeature<?, ? extends Feature<?>> replacement =
            ProgressionWorldgen.replacement(world.m_9598_()
                .m_175515_(Registries.f_256911_), (ConfiguredFeature<?, ?>) (Object) this);
        if (replacement != null) {
            // The replacement's own result becomes this placement's result; a null replacement
            // lets the original feature place normally.
            cir.setReturnValue(replacement.m_224953_(world, generator, random, pos));
        }
    }
}

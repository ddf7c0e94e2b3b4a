// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> f_191775_) {
    /**
     * Skips placement modifiers here, placing straight at pos, unlike Minecraft.
     */
    public boolean m_226368_(PlacementContext context, RandomSource random, BlockPos pos) { return f_191775_.m_203334_().m_224953_(context.m_191831_(), context.m_191833_(), random, pos); }
}

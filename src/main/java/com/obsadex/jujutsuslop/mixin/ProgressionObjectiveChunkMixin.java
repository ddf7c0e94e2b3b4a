package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.progression.MissionObjectiveProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Guards mission objective blocks at the chunk's block setter, so any change that
 * goes through {@link LevelChunk} is rejected when the protection forbids it.
 */
@Mixin(LevelChunk.class)
public abstract class ProgressionObjectiveChunkMixin {
    @Shadow @Final private Level f_62776_;

    @Inject(method = "setBlockState", at = @At("HEAD"), cancellable = true)
    private void jslop$preserve(BlockPos pos, BlockState next, boolean moving,
        CallbackInfoReturnable<BlockState> cir) {
        // Returning null reports that no change happened, and the block keeps its state. This
        // covers every change routed through the chunk, not only player edits.
        if (MissionObjectiveProtection.blocksChange(this.f_62776_, pos, next)) cir.setReturnValue(null);
    }
}

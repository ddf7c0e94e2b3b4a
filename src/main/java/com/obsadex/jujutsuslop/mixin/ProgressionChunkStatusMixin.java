package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Generates every chunk status step with the generator currently reported by the
 * level's chunk source instead of the one passed in.
 */
@Mixin(ChunkStatus.class)
public abstract class ProgressionChunkStatusMixin {
    /**
     * Every status step uses the chunk source's generator, so the restored generator from the
     * chunk map also reaches steps that were given the original one.
     */
    @ModifyVariable(method = "generate", at = @At("HEAD"), argsOnly = true)
    private ChunkGenerator jslop$selectGenerator(ChunkGenerator original,
        @Local(argsOnly = true) ServerLevel level) {
        return level.m_7726_().m_8481_();
    }
}

/*
 * Gives every Structure a slot for a server and a restored biome set, filled by
 * ProgressionChunkMapMixin through the RestoredMineshaft interface. Structure.biomes returns the
 * stored set instead of the structure's own biomes while a server is bound and the
 * OVERHAULED_PROGRESSION game rule is on. Structures that were never bound keep their own biomes.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.progression.RestoredMineshaft;

import net.minecraft.core.HolderSet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Structure.class)
public abstract class ProgressionMineshaftMixin implements RestoredMineshaft {
    /**
     * Stays null until jslop$bindRestoredBiomes is called, and a null server keeps the original
     * biomes.
     */
    @Unique private MinecraftServer jslop$server;
    @Unique private HolderSet<Biome> jslop$restoredBiomes;

    /**
     * Rebinding overwrites both fields, so the most recent call wins.
     */
    @Override public void jslop$bindRestoredBiomes(MinecraftServer server, HolderSet<Biome> biomes) {
        this.jslop$server = server;
        this.jslop$restoredBiomes = biomes;
    }

    @Inject(method = "biomes", at = @At("HEAD"), cancellable = true)
    private void jslop$restoreMineshafts(CallbackInfoReturnable<HolderSet<Biome>> cir) {
        // The game rule is read on every call, so toggling it switches between the stored and the
        // original biomes without rebinding.
        if (this.jslop$server != null && this.jslop$server.m_129910_().m_5470_()
            .m_46207_(JslopGamerules.OVERHAULED_PROGRESSION)) cir.setReturnValue(this.jslop$restoredBiomes);
    }
}

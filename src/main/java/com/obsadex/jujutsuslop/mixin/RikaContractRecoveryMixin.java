package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.rika.RikaContract;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps Jujutsucraft's {@code DieRikaProcedure} on the server side so the Rika contract can be
 * prepared before it runs and recovered after it. {@code @Pseudo} since the target is resolved by name.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.DieRikaProcedure", remap = false)
public class RikaContractRecoveryMixin {
    /**
     * Runs first, so the contract is prepared before the stock procedure changes anything.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jslop$before(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // Client-side levels are skipped, so contract state changes only on the server.
        if (entity != null && !entity.m_9236_().m_5776_()) RikaContract.beforeRecovery(entity);
    }

    /**
     * At RETURN the stock death handling has finished, so recovery sees its result.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jslop$recover(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity != null && !entity.m_9236_().m_5776_()) RikaContract.recover(entity);
    }
}
